/*
 * Signs and verifies text with SHA1withRSA, carrying keys and signatures as Base64 text through
 * Base64Codec. sign expects a PKCS#8 encoded private key and returns the Base64 signature, or null
 * when anything fails. verify expects an X.509 encoded public key and returns false on any
 * exception as well as on a mismatch. A caller therefore cannot tell a bad signature apart from a
 * malformed key or signature.
 */
package com.BriraRix.pay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA签名、验签类
 */
public final class RsaUtil
{
	
	/*
	 * 使用私钥对字符串进行签名。
	 */
	public static String sign(String content, String privateKey)
	{
		String result = null;
		
		try
		{
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64Codec.decode(privateKey));
			KeyFactory keyF = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyF.generatePrivate(priPKCS8);
			
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initSign(priKey);
			// Both sides hash the UTF-8 bytes of the text, so the signer and the verifier must use
			// the same string and encoding.
			sig.update(content.getBytes("utf-8"));
			
			byte[] signature = sig.sign();
			result = Base64Codec.encode(signature);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/*
	 * 使用公钥验证签名。
	 */
	public static boolean verify(String content, String sign, String publicKey)
	{
		boolean flag = false;
		
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64Codec.decode(publicKey);
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
			
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(pubKey);
			signature.update(content.getBytes("utf-8"));
			
			// A sign value that is not valid Base64 ends up in the catch block and yields false.
			byte[] sinStr = Base64Codec.decode(sign);
			flag = signature.verify(sinStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return flag;
	}
}
