/*
 * Gives callers a two-step login for either the CPK or the CA scheme. loginInit makes sure key
 * material exists on the device, and requestLogin then signs a server-issued random value and
 * returns the signature with the UID in a LoginView. The Boolean flag picks the scheme: true means
 * CPK. Both calls should get the same flag, because requestLogin reads the key files that
 * loginInit left behind. Every path reads the IMSI through TelephonyManager, finds per-IMSI key
 * files in the SD card directory, reads config.properties from the class path, and reaches the
 * server at the instance's ip and port.
 */
package com.renlelio.phone;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

/***
 * 统一接口实现
 *
 */
public class CCITSC {
	/**
	 * Set only by the constructor and read by every init and login path below; ip and port go
	 * unchanged into the server calls made by the component and Util helpers.
	 */
	Context context = null;
	String ip = null;
	String port = null;
	
	/**
	 * Rejects a null context, ip or port before any work starts; an empty ip or port string is
	 * still accepted.
	 */
	public CCITSC(Context context, String ip, String port) throws Exception {
		if(context == null || context.equals("")) {
			throw new Exception("Context is null.");
		}
		if(ip == null || port == null) {
			throw new Exception("IP or PORT is null.");
		}
		this.context = context;
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Returns normally both when keys were already present and when they were just obtained, and
	 * throws on any failed step.
	 */
	public void loginInit(Boolean cpkORca) throws Exception {
		if(cpkORca) {
			loginInitForCPK();
		}
		else {
			loginInitForCA();
		}
	}

	/**
	 * Expects loginInit to have succeeded with the same flag, since each branch fails when its key
	 * file is absent from the SD card.
	 */
	public LoginView requestLogin(Boolean cpkORca) throws Exception {
		LoginView loginView = null;
		
		if(cpkORca) {
			loginView = requestLoginForCPK();
		}
		else {
			loginView = requestLoginForCA();
		}
		
		return loginView;
	}
	
	/**
	 * CPK参数初始化
	 * @throws Exception 
	 */
	private void loginInitForCPK() throws Exception {
		String imsi = null;
		
		CpkComponents cpkComponents = new CpkComponents();
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		imsi = mTelephonyMgr.getSubscriberId();
		if(imsi == null || imsi.equals("")) {
			throw new Exception("IMSI is null.");
		}

		// 检查用户是否已经申请了CPK私钥
		String checkCpkPrikeyRes = cpkComponents.checkCpkPrikey(imsi);
		if (checkCpkPrikeyRes != null && checkCpkPrikeyRes.equals("0")) {// 本地已经存在私钥和CPK参数
			return;
		}
		// 用户未申请CPK私钥，就向服务器申请
		String checkCpkUserIsRegRes = cpkComponents.checkCpkUserIsRegister(context, ip, port, imsi);
		// A "0" here also ends initialisation, while any other value, null included, falls through
		// to registration and then to the key request.
		if (checkCpkUserIsRegRes != null && checkCpkUserIsRegRes.equals("0")) {
			return;
		}
		// 开始注册CPK私钥
		String smsNum = null;
		// A failed config read is only logged, so smsNum stays null and is passed as null to
		// cpkUserRegister.
		try {
			InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("config.properties");
			Properties pro = new Properties();
			pro.load(inputStream);
			inputStream.close();
			smsNum = pro.getProperty("zw_sp_sms_no");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.v("CCITSC", "Read configer file is failed!");
		}
		// Only null counts as a failed registration, and any non-null string moves on to the key
		// request.
		String cpkUserRegRes = cpkComponents.cpkUserRegister(context, ip, port, imsi, smsNum);
		if (cpkUserRegRes == null) {// 注册失败
			Log.v("CCITSC", "CPK user registration failure!");
			throw new Exception("CPK user registration failure!");
		}
		// 开始申请私钥
		String getCpkPrikeyRes = cpkComponents.getCpkPrikey(context, ip, port, imsi);
		if (getCpkPrikeyRes != null && getCpkPrikeyRes.equals("0")) {// 申请私钥成功
			return;
		} else {// 申请私钥失败
			Log.v("CCITSC", "CPK private key request fails!");
			throw new Exception("CPK private key request fails!");
		}
	}
	
	/**
	 * CA参数初始化
	 * @throws Exception 
	 */
	private void loginInitForCA() throws Exception {
		String sourceid = null, imsi = null, imei = null, userPhone = null;
		String resCheckUserStatus = null, caPrikeyFilePath = null;
		
		CaComponents caComponents = new CaComponents();
		// 获取sourceid
		try {
			InputStream inputStream = this.getClass().getClassLoader()
					.getResourceAsStream("config.properties");
			Properties pro = new Properties();
			pro.load(inputStream);
			inputStream.close();
			// If the config read failed, sourceid stays null and is still sent to the server in
			// the status and certificate requests.
			sourceid = pro.getProperty("sourceID");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.v("CCITSC", "Read configer file is failed!");
		}
		// 获取IMSI
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = mTelephonyMgr.getSubscriberId();
		if(imsi == null || imsi.equals("")) {
			throw new Exception("IMSI is null.");
		}
		// 获取IMEI
		imei = mTelephonyMgr.getDeviceId();
		if(imei == null || imei.equals("")) {
			throw new Exception("IMEI is null.");
		}
		// 获取用户手机号码，若获取不到则从服务器上获取
		userPhone = caComponents.getUserPhone(context, ip, port);
		if(userPhone == null || userPhone.equals("")) {
			throw new Exception("userPhone is null.");
		}
		// 检查用户状态
		String sdCardDir = Util.checkSDCardIsUseable();
		if (sdCardDir != null) {
			// 获取卡内私钥文件路径
			caPrikeyFilePath = sdCardDir + "." + imsi + ".keystore";
			Log.v("CaComponents", "caPrikeyFilePath = " + caPrikeyFilePath);
		} else {
			throw new Exception("The Sdcard is not useable!");
		}
		// Gives "1", "11" or "12", or null when no response arrives; any other server code throws
		// inside the call.
		resCheckUserStatus = caComponents.checkUserStatus(context, ip, port,
				imsi, imei, userPhone, sourceid);

		// 检查登录卡上是否有证书和私钥
		File caPrikeyFile = new File(caPrikeyFilePath);
		// Status "1" requests a certificate only when the keystore file is missing. "11" or "12"
		// deletes the file and always requests again. A null status falls through without any
		// action or exception.
		if (resCheckUserStatus != null && resCheckUserStatus.equals("1")) {
			// 用户之前申请过证书并已经下载到卡内，验证文件是否存在，如果存在直接返回，不存在则请求证书并下载到登录卡。
			if (caPrikeyFile.exists()) {
				return;
			} else {// 卡内证书和私钥不存在
				// 用户申请证书
				if (caComponents.requestUIDAndCertificate(context, ip, port, imsi,
						imei, userPhone, sourceid) == null) {
					throw new Exception("Request UID and certificate failed!");
				}
			}
		} else if (((resCheckUserStatus != null) && resCheckUserStatus
				.equals("11"))
				|| ((resCheckUserStatus != null) && (resCheckUserStatus
						.equals("12")))) {
			// 证书被撤销，在登录卡上删除证书私钥，重新申请证书
			caPrikeyFile.delete();
			// 用户申请证书
			if (caComponents.requestUIDAndCertificate(context, ip, port, imsi,
					imei, userPhone, sourceid) == null) {
				throw new Exception("Request UID and certificate failed!");
			}
		}
	}
	
	/**
	 * Reads the UserInfo that requestUIDAndCertificate stored, fetches a random value for its UID,
	 * and signs "random;uid" with SHA1withRSA using the decrypted private key.
	 */
	private LoginView requestLoginForCA() throws Exception {
		String caPrikeyFilePath = null;
		// 获取IMSI
		String imsi = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = mTelephonyMgr.getSubscriberId();
		if(imsi == null || imsi.equals("")) {
			throw new Exception("IMSI is null.");
		}
		String uid = null;
		String random = null;
		// 获取卡内私钥文件路径
		String sdCardDir = Util.checkSDCardIsUseable();
		if (sdCardDir != null) {
			// 获取卡内私钥文件路径
			caPrikeyFilePath = sdCardDir + "." + imsi + ".keystore";
			Log.v("CCITSC", "caPrikeyFilePath = " + caPrikeyFilePath);
		} else {
			throw new Exception("The Sdcard is not useable!");
		}
		try {
			File caPrikeyFile = new File(caPrikeyFilePath);
			UserInfo userInfo = (UserInfo) Util.CY_ReadObject(caPrikeyFile);
			uid = userInfo.getUID();
			// 连接服务器并请求随机数
			random = Util.requestRandom(context, ip, port, uid);
			// 组明文签名数据
			String strSrcData = random + ";" + uid;
			// 获得用户私钥
			byte[] pbSecretKey = new byte[24];
			// The 24-byte DESede key is the 16 bytes of CCIT_SECRETKEY followed by the first 8
			// IMSI bytes. It must match the key used when encrypting, and an IMSI shorter than 8
			// bytes makes arraycopy throw.
			System.arraycopy(CaComponents.CCIT_SECRETKEY, 0, pbSecretKey, 0, 16);
			System.arraycopy(imsi.getBytes(), 0, pbSecretKey, 16, 8);
			byte[] pbPriKey = Util.CY_DESedeDecrypt(CaComponents.Algorithm,
					pbSecretKey, userInfo.getPbPriKey());
			// 私钥签名
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(pbPriKey);
			PrivateKey privKey = keyFactory.generatePrivate(privSpec);
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(privKey);
			// getBytes uses the platform default charset, so the server must hash the same bytes
			// to verify.
			rsa.update(strSrcData.getBytes());
			byte[] sign = rsa.sign();
			Log.v("CCITSC",
					"userSignatureForCA(base64) = "
							+ new String(Base64.encode(sign)));
			// Holds the raw signature bytes, while the CPK path stores the bytes of a returned
			// signature string.
			LoginView login = new LoginView(sign, uid);
			return login;
		} catch (Exception e) {
			Log.v("CCITSC", e.toString());
			// Every failure, including a missing file or a bad cast, is rethrown as a plain
			// Exception with only the message, so the original type is lost.
			throw new Exception(e.getMessage());
		}
	}
	
	private LoginView requestLoginForCPK() throws Exception {
		LoginView loginView = null;
		
		String imsi = null;
		String uid = null;
		String cpkPrikeyPath = null;
		String message = null;
		String cpk_prikey_password = null;
		
		CpkComponents cpkComponents = new CpkComponents();

		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = mTelephonyMgr.getSubscriberId();

		// 获取存储卡路径
		String sdCardDir = Util.checkSDCardIsUseable();
		if (sdCardDir == null) {
			Log.v("CCITSC", "The Sdcard is not useable!");
			throw new Exception("The Sdcard is not useable!");
		}

		// 获取私钥文件
		File sdCardDirFile = new File(sdCardDir);
		File[] fileList = sdCardDirFile
				.listFiles(new FileFilter(imsi));
		// Exactly one file must match the filter; zero matches and several matches both end in the
		// not-found exception.
		if (fileList.length == 1) {// 证明只存在一个私钥文件
			String cpkPrikeyFileName = fileList[0].getName();
			if (cpkPrikeyFileName != null) {
				String[] cpkPrikeyNameArr = cpkPrikeyFileName.split("_");
				// The UID is the second underscore-separated part of the file name. For example,
				// "k_12345_x" gives "12345", and a name without an underscore makes this index
				// throw.
				uid = cpkPrikeyNameArr[1];
			}
			cpkPrikeyPath = fileList[0].getPath();
		} else {
			Log.v("CCITSC", "The cpk prikey is not found!");
			throw new Exception("The cpk prikey is not found!");
		}

		// 连接服务器并获取随机报文
		try {
			message = Util.requestRandom(context, ip, port, uid);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("CCITSC", "Request random failed!");
			throw new Exception("Request random failed!");
		}
		// Null and "1" are the only rejected replies; any other string is signed as the random
		// message.
		if (message == null) {// 随机数请求失败
			Log.v("CCITSC", "Request random failed!");
			throw new Exception("Request random failed!");
		} else if (message.equals("1")) {// 证明服务器上不存在此用户的信息
			Log.v("CCITSC", "User is not exist!");
			throw new Exception("User is not exist!");
		}
		// 获取cpk私钥保护口令信息
		try {
			InputStream inputStream = this.getClass().getClassLoader()
					.getResourceAsStream("config.properties");
			Properties pro = new Properties();
			pro.load(inputStream);
			inputStream.close();
			cpk_prikey_password = pro.getProperty("cpk_prikey_password");
			// The password is the IMSI followed by the configured value; if the read fails, it
			// stays null and is passed as null.
			cpk_prikey_password = imsi + cpk_prikey_password;// 加上IMSI
		} catch (IOException e1) {
			Log.v("CCITSC", "从配置文件中读取请求cpk私钥保护口令信息失败！");
		}
		// 进行签名
		String cpkSignValue = cpkComponents.cpkSignText(uid, cpkPrikeyPath,
				cpk_prikey_password, message);
		// cpkSignText reports errors as null or the codes "1", "2" and "3"; anything else is
		// treated as the signature text.
		if (cpkSignValue == null
				|| (cpkSignValue.equals("1") || cpkSignValue.equals("2") || cpkSignValue
						.equals("3"))) {
			Log.v("CCITSC", "Cpk signature failure!");
			throw new Exception("Cpk signature failure!");
		} else {// 签名成功，返回签名值
			loginView = new LoginView(cpkSignValue.getBytes(), uid);
		}
		
		return loginView;
		
	}
}
