package com.BriraRix.pay;

import android.content.Context;

/**
 * Stand-in for the phone's payment (billing) service, which is not rebuilt here. It always answers
 * that the order was not paid: resultStatus 6001, no signed result.
 */
public class PayService
{
	/** The service in use; only tests put another in its place. */
	public static PayService current = new PayService();

	public static String pay(Context context, int amount)
	{
		return current.order(context, amount);
	}

	/** Hands an order of amount (yuan) to the service; returns its result string. */
	protected String order(Context context, int amount)
	{
		return "resultStatus={6001};memo={unpaid};result={}";
	}
}
