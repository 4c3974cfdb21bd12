/*
 * Runs the phone side of the CPK key lifecycle. It registers a user by SMS and then polls the
 * authcloud server for the phone number. It fetches the UID and encPriKey value over HTTP and
 * stores them as imsi_uid_cpk.pem in the external-storage root. It signs text with that key
 * through one CPKTool and asks the server to verify a signature. Each method reports its outcome
 * as a short numeric string or null, and the meaning of each code differs per method.
 * saveUIDandCpkprikey confirms a write by calling checkCpkPrikey, and signing needs the CPKTool
 * calls in a fixed order: parameters, identity, key, then sign.
 */
package com.renlelio.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import com.fenvetec.cpkmobile.CPKTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

class CpkComponents {
	
	/**
	 * cpkSignText configures this one object step by step (importParameters, setIdentity,
	 * importSignKey) before calling signText, so every signing call goes through the same
	 * instance.
	 */
	CPKTool cpkTool = new CPKTool();

	/** 
	 * method pubic
	 * @Description: 去SD卡根目录下检索用户CPK私钥
	 * @param imsi
	 * @return		0-SD卡存在且用户CPK私钥存在 
	 * 				1-SD卡存在且用户CPK私钥不存在
	 * 				2-没有SD卡或无法从SD卡中读取CPK私钥文件
	 */
	public String checkCpkPrikey(String imsi) {
		
		String result = null;
		String fileDir = null;
		// Returns the storage root with a trailing "/", or null when storage is not mounted
		// writable.
		fileDir = Util.checkSDCardIsUseable();
		if (null == fileDir) {
			Log.v("CpkComponents", "没有SD卡或无法从SD卡中读取cpk私钥文件");
			result = "2";
			return result;
		}
		
		File filePath = new File(fileDir);
		// Lists the files in the root that the FileFilter built from this IMSI accepts. Exactly
		// one match gives "0", so both zero and several matches give "1".
		File[] list = filePath.listFiles(new FileFilter(imsi));
		if (list.length == 1) {		
			result = "0";
		} else {
			result = "1";
		}
		
		return result;	
	}
	
	/** 
	 * method pubic
	 * @Description: cpk用户注册
	 * @param context
	 * @param ip
	 * @param port
	 * @param imsi
	 * @param smsNum	短信接收号码
	 * @return phone	不为空		CPK用户手机号已成功从中心取回
	 * 					null		CPK用户更新失败
	 */
	public String cpkUserRegister(Context context, String ip, String port, String imsi, String smsNum) throws Exception {
		String phone = null;
		
		int requestIndex = 0;
		int requestCount = 3;

		// Runs at most three rounds of SMS plus poll and stops early once a non-empty phone comes
		// back. The worst case blocks the calling thread for about 18 seconds, so it must not run
		// on the UI thread.
		while(requestIndex < requestCount){
			if ((phone != null) && !phone.equals("")){
				break;
			}
			
			Log.v("CpkComponents", "Send message!**********************");
			SmsManager sms = SmsManager.getDefault();
			PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE);
			// The IMSI itself is the message body sent to smsNum. No delivery intent is given, so
			// the only sign of success is the later server poll.
			sms.sendTextMessage(smsNum, null, imsi, pi, null);
			// Waits six seconds so the server can handle the SMS before it is asked for the phone
			// number.
			Thread.sleep(1000 * 6);
			
			phone = Util.getUserPhoneFromServer(context, ip, port, imsi);
			requestIndex++;
		}
	
		return phone;
	}
	
	/** 
	 * method pubic
	 * @Description: 向中心查询CPK证书状态并获取CPK私钥
	 * @param context
	 * @param ip
	 * @param port
	 * @param imsi
	 * @return		
	 * 	0 		成功,有证书，并已获取私钥保存到本地
	 * 	1 		本地保存CPK私钥失败或CPK用户未注册
	 * 	null	网络异常或服务端响应为空
	 */
	public String checkCpkUserIsRegister(Context context, String ip, String port, String imsi) throws Exception {
		String result = null;
		String strReponse = null;
		String[] strRepArray = null;
		String checkCpkUserIsRegUrl = null;

		checkCpkUserIsRegUrl = "http://" + ip + ":" + port
				+ "/authcloud/checkUserForCPK";
		Log.v("CpkComponents","checkCpkUserIsRegUrl= " + checkCpkUserIsRegUrl);		
		
		String cpkPrikey = null;
		String uid = null;
		/**
		 * 定义上传到服务器参数
		 * parameters:
		 *   IMSI=XXX[请求参数名为IMSI ，请求参数值为XXX]
		 */
		Map<String, String> map = new HashMap<String, String>();
		map.put("IMSI", imsi);		

		// 发送数据到服务端并接收服务端响应
		strReponse = HttpUtil.sendGet(context, checkCpkUserIsRegUrl, map);
		if(null == strReponse){
			Log.v("CpkComponents", "去服务端请求cpk私钥，网络异常或服务端响应为空**********************");
			return result;
		} else {
			// Limit 4 keeps any '&' inside the last field intact. When retCode is 0 the reply must
			// have at least four fields.
			strRepArray = strReponse.split("&", 4);
			Log.v("CpkComponents", "strReponse=" + strRepArray[0]);

			if ("retCode=0".equals(strRepArray[0])) {
				String cpkPrikeyStr = strRepArray[3];
                String uidStr = strRepArray[2];

                // A bare label means the server sent no value. uid and cpkPrikey then stay null,
                // so saveUIDandCpkprikey returns "1" and this method does too.
                if ((!cpkPrikeyStr.equals("encPriKey="))
                        && (!cpkPrikeyStr.equals("UID="))){
                    // substring(10) and substring(4) strip the ten-character "encPriKey=" and
                    // four-character "UID=" labels. For example, "retCode=0&a&UID=u7&encPriKey=K1"
                    // yields uid "u7" and key "K1".
                    cpkPrikey = cpkPrikeyStr.substring(10);
                    uid = uidStr.substring(4);
                }  
				
                result = saveUIDandCpkprikey(uid, cpkPrikey, imsi);
                if ((null != result) && result.equals("0")){
                	return result;
                }

				// Any save result other than "0" ("1", "2" or "3") collapses to "1" here.
				result = "1";
				
			} else {
				// Every non-zero retCode gives "1", while null is kept only for a missing
				// response.
				result = "1";
			}
		}
						
		return result;
	}
	
	/** 
	 * method pubic
	 * @Description: 请求并保存CPK私钥到本地
	 * @param context
	 * @param ip
	 * @param port
	 * @param imsi
	 * @return		
	 * 	0 		成功,有证书，并已获取私钥保存到本地
	 *  3		本地保存CPK私钥失败
	 *  null	网络异常、服务端响应为空或请求失败
	 */
	public String getCpkPrikey(Context context, String ip, String port, String imsi) throws Exception {
		String result = null;
		String strReponse = null;
		String[] strRepArray = null;
		String getCpkPrikeyUrl = null;

		getCpkPrikeyUrl = "http://" + ip + ":" + port
				+ "/authcloud/reqCPKPriKey";
		Log.v("CpkComponents","getCpkPrikeyUrl= " + getCpkPrikeyUrl);		
		
		String cpkPrikey = null;
		String uid = null;
		/**
		 * 定义上传到服务器参数
		 * parameters:
		 *   IMSI=XXX[请求参数名为IMSI ，请求参数值为XXX]
		 */
		Map<String, String> map = new HashMap<String, String>();
		map.put("IMSI", imsi);		

		// 发送数据到服务端并接收服务端响应
		strReponse = HttpUtil.sendGet(context, getCpkPrikeyUrl, map);
		if(null == strReponse){
			Log.v("CpkComponents", "去服务端请求cpk私钥，网络异常或服务端响应为空**********************");
			return result;
		} else {
			strRepArray = strReponse.split("&", 4);
			Log.v("CpkComponents", "strReponse=" + strRepArray[0]);

			if ("retCode=0".equals(strRepArray[0])) {
				// This reply reads the key from the third field and the UID from the fourth.
				String cpkPrikeyStr = strRepArray[2];
                String uidStr = strRepArray[3];

                if ((!cpkPrikeyStr.equals("encPriKey="))
                        && (!cpkPrikeyStr.equals("UID="))){
                    cpkPrikey = cpkPrikeyStr.substring(10);
                    uid = uidStr.substring(4);
                }  
				
                result = saveUIDandCpkprikey(uid, cpkPrikey, imsi);
                if ((null != result) && result.equals("0")){
                	return result;
                }

				// Any save failure becomes "3". A non-zero retCode skips this block and leaves
				// result null, the same as a network failure.
				result = "3";
				
			} 
		}
						
		return result;
	}
	
	/** 
	 * method public
	 * @Description: 使用CPK私钥对指定随机数进行签名
	 * @param uid	
	 * @param cpkPrikeyPath	cpk私钥路径
	 * @param password	cpk私钥保护密码
	 * @param message
	 * @return signValue	CPK签名值
	 * 					1		CPK签名失败
	 * 					2		SD卡不存在或不能用
	 * 					3		CPK私钥文件不存在
	 */
	public String cpkSignText(String uid, String cpkPrikeyPath, String password, String message) {
		String result = null;
		
		// 1.检查SD卡是否存在
		String sdCardDir = null;
		sdCardDir = Util.checkSDCardIsUseable();
		if (null == sdCardDir){
			Log.v("CpkComponents", "SD卡不存在或SD卡不能用"); 
			result = "2";
			return result;			
		}
		
		// The existence of the .cpk directory in the root decides whether the public parameters
		// must be copied and imported. The copy itself goes to public_params.der in the root.
		String cpkDir = sdCardDir + ".cpk";
		File cpkDirFile = new File(cpkDir);
		
		String cpkPubParamFile = sdCardDir + "public_params.der";
		
		// CPK目录不存在时，将内置的公共参数文件复制到SD卡并导入
		if(!cpkDirFile.exists()){			
			InputStream is = null;
			OutputStream os = null;
			
			try {
				is = getClass().getClassLoader().getResourceAsStream("public_params.der");
				os = new FileOutputStream(cpkPubParamFile);			
			
				int data;
				while((data = is.read()) != -1)
				{
					os.write(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("CpkComponents", e.toString());
			}finally {

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.v("CpkComponents", e.toString());
					}
				}

				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.v("CpkComponents", e.toString());
					}
				}
			}
			
	    	// Import runs only on the path where .cpk was absent, and a non-zero status is
	    	// reported as "1".
	    	int importParamRes = cpkTool.importParameters(cpkPubParamFile);
	    	if(0 != importParamRes){
	    		Log.v("CpkComponents", "importParameters failed!"); 
	    		result = "1";
	    	    return result;
	    	}
		}
		
    	// 4. 设置用户密码标识(身份标识)
    	int setIDRes = cpkTool.setIdentity(uid);
    	if(0 != setIDRes){
    		Log.v("CpkComponents", "setIdentity failed!"); 
    		result = "1";
    	    return result;
    	}
    	
    	// 5. 获取用户间密私钥文件
    	File cpkPrikeyFile = new File(cpkPrikeyPath);
		if(!cpkPrikeyFile.exists()){
    		Log.v("CpkComponents", "CPK prikey file is not exists!"); 
    		result = "3";
			return result;
		}
    	
    	// 6. 导入间密用户私钥
    	int importSignKeyRes = cpkTool.importSignKey(cpkPrikeyPath, password);
    	if(0 != importSignKeyRes){
    		Log.v("CpkComponents", "importSignKey failed!"); 
    		result = "1";
    	    return result;
    	}

    	// 7. CPK方式对指定消息签名
    	String signValue = cpkTool.signText(message, password);
    	if(null != signValue && signValue.equals("Failed!")){
    		Log.v("CpkComponents", "signText failed!"); 
    		result = "1";
    	    return result;
    	}
    	
    	Log.v("CpkComponents", "signValue = " + signValue); 
    	
		// A caller can tell a real signature from the codes "1", "2" and "3" only by its value.
		return signValue;
	}
	
	/** 
	 * method pubic
	 * @Description: CPK签名验证
	 * @param context
	 * @param ip
	 * @param port
	 * @param uid	用户唯一标识
	 * @param signature	CPK签名值
	 * @return		
	 * 	0 		验证成功
	 *  1 		验证失败
	 *  2		参数为空
	 */
	public String verifyCpkSign(Context context, String ip, String port, String uid, String signature) throws Exception {
		String result = null;
		String strReponse = null;
		String[] strRepArray = null;
		String verifyCpkSignUrl = null;
		
		// Checks context, uid and signature before any network use and returns "2" if any is null
		// or empty. ip and port are not checked.
		if((null == context) || (context.equals(""))
			|| (null == uid) || uid.equals("")
			|| (null == signature) || signature.equals("")
			){
			result = "2";
			Log.v("CpkComponents", "verifyCpkSign  param is null!");	
			return result;
		}

		verifyCpkSignUrl = "http://" + ip + ":" + port
				+ "/authcloud/verifySignForCPK";
		Log.v("CpkComponents","verifyCpkSignUrl= " + verifyCpkSignUrl);		
		Log.v("CpkComponents","cpkSignature= " + signature);
		
		// Uri.encode percent-escapes every character outside the unreserved set, so characters
		// such as '+', '/' or '=' in the signature reach the server as literal text.
		String signatureUri = Uri.encode(signature);
		Log.v("CpkComponents","cpkSignatureAfterUriEncode= " + signatureUri);
		/**
		 * 定义上传到服务器参数
		 * parameters:
		 *   UID=XXX[请求参数名为UID ，请求参数值为XXX]
		 */
		Map<String, String> map = new HashMap<String, String>();
		map.put("UID", uid);	
		map.put("signature", signatureUri);

		// 发送数据到服务端并接收服务端响应
		strReponse = HttpUtil.sendGet(context, verifyCpkSignUrl, map);
		if(null == strReponse){
			Log.v("CpkComponents", "去服务端请求验证cpk签名，网络异常或服务端响应为空**********************");
			return result;
		} else {
			Log.v("CpkComponents", "strReponse=" + strReponse);

			// With retCode 0, any text after "verifyResult=" in the third field gives "0". A bare
			// label leaves result null.
			strRepArray = strReponse.split("&", 3);

			if ("retCode=0".equals(strRepArray[0])) {
				String verifyResStr = strRepArray[2];

				if (verifyResStr != null && (!verifyResStr.equals("verifyResult="))) {
                    Log.v("CpkComponents", verifyResStr);
					result = "0";
				}  
			} else {
				// Any non-zero retCode is reported as "1".
				result = "1";
				Log.v("CpkComponents", "Verify cpk signature is failed!");	
			}
		}
			
		return result;
	}
	
	/** 
	 * method pubic
	 * @Description: 将CPK证书私钥保存到SD卡上
	 * @param uid 用户Uid
	 * @param cpkPrikey	CPK私钥
	 * @param imsi
	 * @return		
	 * 	0 		CPK私钥已保存成功
	 * 	1		保存CPK私钥文件时为空
	 * 	2		SD卡不存在或不可用
	 * 	3 		保存CPK私钥文件时失败
	 */
	public String saveUIDandCpkprikey(String uid, String cpkPrikey, String imsi) {
		String result = null;

		String sdCardDir = null;
		
		// A null or empty key, uid or imsi gives "1" before storage is touched.
		if ((null != cpkPrikey) && (!cpkPrikey.equals(""))) {	
			if ((null != uid) && (!uid.equals(""))) {
				if ((null != imsi) && (!imsi.equals(""))) {
					// 1.检查SD卡是否存在
					sdCardDir = Util.checkSDCardIsUseable();
					if (null == sdCardDir){
						Log.v("CpkComponents", "SD卡不存在或SD卡不可用"); 
						result = "2";
						return result;			
					}
					// 2.SD卡存在且可读
					String filePath = sdCardDir + imsi + "_" + uid + "_cpk.pem";

					File cpkPrikeyFile = new File(filePath);
					// Rejects names that resolve outside the storage root, such as uid "../x", and
					// returns "3" without writing.
					if (!isInsideDir(new File(sdCardDir), cpkPrikeyFile)) {
						Log.v("CpkComponents", "CPK prikey file path is invalid!");
						result = "3";
						return result;
					}
					
					FileWriter fw = null;
					try {
						fw = new FileWriter(cpkPrikeyFile);
						fw.write(cpkPrikey);  
				        fw.flush();  
					} catch (IOException e) {
						e.printStackTrace();
						Log.v("CpkComponents", e.toString());
						// Removes a partly written file after a write error, so the scan below
						// then reports "3".
						cpkPrikeyFile.delete();
					} finally {
						try {
							fw.close();
						} catch (Exception e) {
							e.printStackTrace();
							Log.v("CpkComponents", e.toString());
						} 
					}	
				
					// Success is judged by scanning the root again: exactly one file matching the
					// IMSI gives "0", and none or several give "3".
					if (null != checkCpkPrikey(imsi) && checkCpkPrikey(imsi).equals("0")){
						result = "0";
					} else {
						result = "3";
					}										
				} else {
					result = "1";
				}
			} else {
				result = "1";
			}
		} else {
			result = "1";
		}
		
		return result;
	}

	/**
	 * Compares canonical paths so that ".." and links are resolved before the prefix test. The
	 * separator is appended so that "/sdcard2/f" does not pass as inside "/sdcard", and an
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.v("CpkComponents", e.toString());
			return false;
		}
	}
}
