package com.BriraRix.pay;

/** The HTTPS client of the payment service; PayHostnameVerifier keeps it as its owner. */
final class HttpsClient
{
}
