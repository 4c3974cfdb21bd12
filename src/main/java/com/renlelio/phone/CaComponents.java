/*
 * Prepares the CA side of login. It finds the user's phone number, asks the server for the
 * certificate status, and obtains a certificate for a freshly generated RSA key pair. Server calls
 * are HttpUtil GETs to /authcloud paths, and replies are &-separated key=value fields that begin
 * with retCode. The private key is DESede-encrypted with a key built from CCIT_SECRETKEY and the
 * IMSI. It is then written, together with the UID, phone and DER certificate, as a UserInfo object
 * to the per-IMSI keystore file that CCITSC reads back.
 */
package com.renlelio.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Base64;

/***
 * CA相关的逻辑处理类 
 * 
 */
public class CaComponents {
	/**
	 * Cipher name passed to Util's DESede helpers both here and in CCITSC, so both sides use the
	 * same transformation.
	 */
	public static final String Algorithm = "DESede"; // 定义加密算法

	/**
	 * Supplies the first 16 of the 24 DESede key bytes; the remaining 8 come from the IMSI.
	 */
	public static final byte CCIT_SECRETKEY[] = { 0x01, 0x02, 0x03, 0x04,
			0x05, 0x06, 0x07, 0x08, 0x09, 0x0A,
			0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10 };

	/***
	 * 功能描述：获取用户手机号码 获取手机号码若不成功则从本地文件、服务器上获取，再则通过发送短信后从服务器上获取
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getUserPhone(Context context, String ip, String port)
			throws Exception {
		String userPhone = null, imsi = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = mTelephonyMgr.getSubscriberId();
		if(imsi == null || imsi.equals("")) {
			throw new Exception("IMSI is null.");
		}
		// The SIM line number wins when it is non-empty, and the local file and server are then
		// never consulted.
		userPhone = mTelephonyMgr.getLine1Number();
		if (userPhone == null || userPhone.equals("")) {
			// 获取sdcard路径
			String sdCardDir = Util.checkSDCardIsUseable();
			if (sdCardDir != null) {
				String caPrikeyFilePath = sdCardDir + "." + imsi
						+ ".keystore";
				Log.v("CaComponents", "caPrikeyFilePath = "
						+ caPrikeyFilePath);
				userPhone = Util.getUserPhoneFromLocalFile(caPrikeyFilePath);
			}
			// Only null triggers the server lookup. An empty string from the local file skips it
			// and goes straight to the SMS rounds below.
			if (userPhone == null) {
				// 手机本地卡上没有存储用户手机号码，则从服务器上获取
				userPhone = Util.getUserPhoneFromServer(context, ip, port, imsi);
			}
			if (userPhone == null || userPhone.equals("")) {
				// 服务器上获取不到用户手机号码，则发送短信后再从服务器上获取
				String smsNum = null;
				try {
					InputStream inputStream = this.getClass()
							.getClassLoader()
							.getResourceAsStream("config.properties");
					Properties pro = new Properties();
					pro.load(inputStream);
					inputStream.close();
					smsNum = pro.getProperty("zw_sp_sms_no");
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.v("CaComponents", e1.toString());
					// Returning null here makes loginInitForCA throw "userPhone is null."
					return null;
				}
				// Runs at most three rounds. Each round texts the IMSI to the configured number,
				// sleeps 6 seconds and asks the server again, stopping at the first non-empty
				// reply. The calling thread can block about 18 seconds.
				for (int i = 0; i < 3
						&& (userPhone == null || userPhone.equals("")); i++) {
					SmsManager sms = SmsManager.getDefault();
					PendingIntent pi = PendingIntent.getActivity(context, 0,
							new Intent(), PendingIntent.FLAG_IMMUTABLE);
					sms.sendTextMessage(smsNum, null, imsi, pi, null);
					Thread.sleep(6000);
					userPhone = Util
							.getUserPhoneFromServer(context, ip, port, imsi);
				}
			}
		}
		return userPhone;
	}

	/***
	 * 功能描述：查询用户申请的证书状态
	 * 
	 * @param userPhone
	 * @return
	 * @throws Exception
	 */
	public String checkUserStatus(Context context, String ip, String port, String imsi,
			String imei, String userPhone, String sourceid) throws Exception {
		String strReponse = null, strRepArray[], retResult = null;

		String checkUserStatusURL = null;
		checkUserStatusURL = "http://" + ip + ":" + port
				+ "/authcloud" + "/checkUserStatus";
		Log.v("CaComponents", "checkUserStatusURL= " + checkUserStatusURL);
		Map<String, String> map = new HashMap<String, String>();
		map.put("IMSI", imsi);
		map.put("IMEI", imei);
		map.put("userPhone", userPhone);
		map.put("SOURCEID", sourceid);

		strReponse = HttpUtil.sendGet(context, checkUserStatusURL, map);
		Log.v("CaComponents", "CheckUserStatus response: " + strReponse);
		if (strReponse == null) {
			Log.v("CaComponents",
					"CheckUserStatus response is null**********************");
			return retResult;
		}
		Log.v("CaComponents", "strReponse=" + strReponse);

		// A limit of 2 keeps everything after the first "&" in one piece. For example,
		// "retCode=0&errMsg=a&b" gives "retCode=0" and "errMsg=a&b".
		strRepArray = strReponse.split("&", 2);
		if ("retCode=1".equals(strRepArray[0])) {
			retResult = "1";
		} else if ("retCode=11".equals(strRepArray[0])) {
			retResult = "11";
		} else if ("retCode=12".equals(strRepArray[0])) {
			retResult = "12";
		} else {
			// The second field minus its first 7 characters becomes the message, so
			// "errMsg=timeout" gives "timeout". A reply without "&" makes index 1 throw.
			throw new Exception(strRepArray[1].substring(7));
		}

		return retResult;
	}

	/***
	 * 功能描述：服务器端为用户颁发证书
	 * @param context
	 * 
	 * @param ip
	 * 
	 * @param port
	 * 
	 * @param userphone
	 * 
	 * @param sourceid
	 * @return
	 * @throws Exception
	 */
	public String requestUIDAndCertificate(Context context, String ip, String port, String imsi,
			String imei, String userphone, String sourceid) throws Exception {
		String strReponse = null, strRepArray[], retResult = null;
		String strUID, strCert, userPhone;
		UserInfo userInfo = null;
		String requestUidAndCertUrl = null;

		try {
			byte[] pbPubKey = null;
			byte[] pbPriKey = null;
			ByteArrayInputStream bIn = null;
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",
					"BC");
			SecureRandom secureRandom = new SecureRandom();
			// Generates a new 1024-bit pair through the BC provider on every call, so each
			// certificate request replaces any earlier key.
			generator.initialize(1024, secureRandom);
			KeyPair pair = generator.generateKeyPair();
			PublicKey pubKey = pair.getPublic();

			PrivateKey privKey = pair.getPrivate();
			pbPubKey = pubKey.getEncoded();
			pbPriKey = privKey.getEncoded();

			// 获取公钥的数据部分
			bIn = new ByteArrayInputStream(pbPubKey);
			ASN1InputStream ais = new ASN1InputStream(bIn);
			DERObject dobj = ais.readObject();
			DERSequence ass = (DERSequence) dobj;

			bIn.close();
			bIn = null;

			// The encoded public key is an X.509 SubjectPublicKeyInfo sequence. Element 1 is the
			// bit string holding the bare RSA key, and only that part is sent to the server.
			DERBitString pubOct = DERBitString.getInstance(ass.getObjectAt(1));
			pbPubKey = pubOct.getBytes();

			requestUidAndCertUrl = "http://" + ip + ":" + port
					+ "/authcloud" + "/requestUIDAndCertificate";
			Log.v("CaComponents", "requestUidAndCertUrl= "
					+ requestUidAndCertUrl);

			String strBase64PubKey = new String(Base64.encode(pbPubKey));// 进行BASE64编码处理
			// Base64 output can contain "+", "/" and "=", which are percent-encoded so they
			// survive as a query value.
			String strUrlPubKey = Uri.encode(strBase64PubKey);// 进行URL编码处理

			Map<String, String> map = new HashMap<String, String>();
			map.put("IMSI", imsi);
			map.put("IMEI", imei);
			map.put("userPhone", userphone);
			map.put("userPubKey", strUrlPubKey);
			map.put("SOURCEID", sourceid);

			strReponse = HttpUtil.sendGet(context, requestUidAndCertUrl, map);

			Log.v("CaComponents", "requestUIDAndCertificate response: "
					+ strReponse);
			if (strReponse == null) {
				Log.v("CaComponents",
						"requestUIDAndCertificate response is null**********************");
				return retResult;
			}
			// A limit of 5 yields the retCode, message, UID, certificate and phone fields in that
			// order. Prefix lengths 4, 12 and 10 strip their key names, so "UID=abc" gives "abc".
			strRepArray = strReponse.split("&", 5);

			if (("retCode=1").compareTo(strRepArray[0]) != 0) {
				throw new Exception(strRepArray[1].substring(7));
			}

			// 获取UID、证书和用户手机号码
			strUID = strRepArray[2].substring(4);
			strCert = strRepArray[3].substring(12);
			userPhone = strRepArray[4].substring(10);
			// RSA密钥对验证
			byte[] pbDerCert = Base64.decode(strCert);
			bIn = new ByteArrayInputStream(pbDerCert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cac = cf.generateCertificate(bIn);
			bIn.close();
			bIn = null;

			pubKey = cac.getPublicKey();
			// Encrypting a fixed string with the certificate's key and decrypting it with the
			// local private key confirms the certificate covers this pair. Any mismatch or crypto
			// error becomes the same exception.
			String testData = "1234567890";
			try {
				byte[] pbCiphertext = Util.CY_RSAEncrypt(pubKey,
						testData.getBytes());
				byte[] pbPlaintext = Util.CY_RSADecrypt(privKey, pbCiphertext);
				if (new String(pbPlaintext).equals(testData)) {
					// 可用，保存相应的信息到本地文件中
				} else {
					throw new Exception("RSA key pair to be mismatched.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("RSA key pair to be mismatched.");
			}
			// 进行DESede加密并且存储
			byte[] pbSecretKey = new byte[24];
			// This must match the key that requestLoginForCA rebuilds for decryption; otherwise
			// the stored private key cannot be recovered.
			System.arraycopy(CaComponents.CCIT_SECRETKEY, 0, pbSecretKey, 0, 16);
			System.arraycopy(imsi.getBytes(), 0, pbSecretKey, 16, 8);
			byte[] pbEncPriKey = Util.CY_DESedeEncrypt(CaComponents.Algorithm,
					pbSecretKey, pbPriKey);

			userInfo = new UserInfo(strUID, userPhone, pbDerCert, pbEncPriKey);

			// 在手机SD卡上存储密钥文件
			String sdCardDir = Util.checkSDCardIsUseable();
			String caPrikeyFilePath = null;
			if (sdCardDir != null) {
				caPrikeyFilePath = sdCardDir + "." + imsi + ".keystore";
				Log.v("CaComponents", "caPrikeyFilePath = " + caPrikeyFilePath);
				Util.CY_WriteObject(userInfo, caPrikeyFilePath);
			} else {
				throw new Exception("The Sdcard is not useable!");
			}
			File caPrikeyFile = new File(caPrikeyFilePath);
			// Returns "0" only when the file exists after writing; otherwise the result is null,
			// which loginInitForCA treats as failure.
			if (caPrikeyFile.exists()) {
				retResult = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Wraps every failure, including the server's own retCode message, in a plain
			// Exception carrying only that message.
			throw new Exception(e.getMessage());
		}
		return retResult;
	}
}
