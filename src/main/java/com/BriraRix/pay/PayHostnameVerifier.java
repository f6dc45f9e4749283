/*
 * Hostname verifier whose verify returns whatever the verifier captured in the constructor
 * decides. The owner field keeps the client passed in, but verify never reads it.
 */
package com.BriraRix.pay;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PayHostnameVerifier implements HostnameVerifier {
	PayHostnameVerifier(HttpsClient client) {
		this.owner = client;
		// 保存创建时的默认校验器，避免自身被设为默认后递归调用
		this.fallback = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		return fallback.verify(hostname, session);
	}

	final HttpsClient owner;
	private final HostnameVerifier fallback;
}
