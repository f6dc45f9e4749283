package com.BriraRix.pay;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a payment result: key=value pairs split by a separator, into a JSONObject. */
public final class enhance
{
	public static JSONObject parse(String text, String separator) throws JSONException
	{
		JSONObject json = new JSONObject();
		for (String pair : text.split(java.util.regex.Pattern.quote(separator)))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				json.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return json;
	}
}
