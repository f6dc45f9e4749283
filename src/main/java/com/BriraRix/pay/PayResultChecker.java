/*
 * Checks a payment result string and returns a three-way code. It reads the result entry and
 * strips that value's first and last characters. It then splits the value on '&' to get sign_type
 * and sign. For RSA it verifies the text before &sign_type= against a fixed Base64 public key
 * through RsaUtil. Any exception gives 0.
 */
package com.BriraRix.pay;

import org.json.JSONObject;

public final class PayResultChecker
{
	String payResult;
	
	public PayResultChecker(String _payResult)
	{
		payResult = _payResult;
	}
	
	// 返回值：0-解析异常，1-RSA验签失败，2-验签通过或非RSA签名
	public final int check()
	{
		int result = 1;
		
		try {
			JSONObject json = enhance.parse(payResult, ";");
			
			String resultStr = json.getString("result");
			resultStr = resultStr.substring(1, resultStr.length() - 1);
			
			// Signed text is everything before the sign_type pair, e.g.
			// a=1&b=2&sign_type="RSA"&sign="x" gives a=1&b=2. If the marker is absent, indexOf
			// returns -1, substring throws, and the result is 0.
			String signSrc = resultStr.substring(0, resultStr.indexOf("&sign_type="));
			json = enhance.parse(resultStr, "&");
			
			String signType = json.getString("sign_type");
			signType = signType.replace("\"", "");
			
			String sign = json.getString("sign");
			sign = sign.replace("\"", "");
			
			// Sign types other than RSA skip verification entirely and fall through to 2.
			if ((signType.equalsIgnoreCase("RSA")) && 
					(!RsaUtil.verify(signSrc, sign,
							"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChTjyXgkOrNN9Rigg+1Ire43f+maAag8KvnVhnox6szfjPkEySZV1FghBpe+DlQs1DrA+AI4ml341NeOHgmhT+mzoQQXW8O0erFdoAFy5+AQW/b1qfd9rvZ7iNgG/MOiwCQYz13I/vCiF+xbfxEwlm+b5t3fiQ2fgmHJyR8wkyEQIDAQAB")))
			{
				return result;
			}
			
			result = 2;
		} catch (Exception e) {
			e.printStackTrace();
			
			result = 0;
		}
		
		return result;
	}
}
