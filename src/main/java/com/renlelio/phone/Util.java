/*
 * Static helpers for the client. They make HTTP GET calls to the authcloud service, whose text
 * replies are '&'-separated name=value fields checked by position. They also find the
 * external-storage root used as the base for key files, encrypt and decrypt with symmetric and RSA
 * ciphers through JCE, and write and read Java-serialized objects. Most failures are logged and
 * returned as null rather than thrown, so callers must check every result.
 */
package com.renlelio.phone;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class Util {

	/**
	 * method public
	 * 
	 * @Description: 从服务端中心获取用户手机号
	 * @param context
	 * @param ip
	 * @param port
	 * @param imsi
	 * @return
	 *         <ul>
	 *         <li>不为空 服务端已成功下发用户手机号</li>
	 *         <li>null 服务端下发用户手机号失败</li>
	 *         </ul>
	 */
	public static String getUserPhoneFromServer(Context context, String ip,
			String port, String imsi) throws Exception {
		String strReponse = null;
		String[] strRepArray = null;
		String URLGetUserPhone = null;

		URLGetUserPhone = "http://" + ip + ":" + port + "/authcloud/getUserPhone";
		Log.v("Util", "GetUserPhoneURL= " + URLGetUserPhone);

		/**
		 * 定义上传到服务器参数 parameters:
		 *    IMSI=XXX[请求参数名为IMSI ，请求参数值为XXX]
		 */
		Map<String, String> map = new HashMap<String, String>();
		map.put("IMSI", imsi);

		// 发送数据到服务端并接收服务端响应
		strReponse = HttpUtil.sendGet(context, URLGetUserPhone, map);
		if (null == strReponse) {
			Log.v("Util", "去服务端获取用户手机号，网络异常或服务端响应为空**********************");
			return null;
		} else {
			Log.v("Util", "strReponse=" + strReponse);

			// Limit 3 keeps any '&' in the third field intact. For example,
			// "retCode=1&a=b&userPhone=555" splits into three parts, the last being
			// "userPhone=555".
			strRepArray = strReponse.split("&", 3);

			// Only retCode=1 counts as success here, unlike the retCode=0 checks in CpkComponents.
			// Any other code falls through to null.
			if ("retCode=1".equals(strRepArray[0])) {
				// 保存服务端下发的手机号
				String strPhoneNo = strRepArray[2];
				if (strPhoneNo != null && (!strPhoneNo.equals("userPhone="))) {
					// Drops the ten-character "userPhone=" label, and the bare-label check above
					// ensures the result is non-empty.
					strPhoneNo = strPhoneNo.substring(10);
					// 返回手机号
					return strPhoneNo;
				}
			}
		}
		return null;
	}
	
	/** 
	 * method public
	 * @Description: 向服务请端请求随机数
	 * @param context
	 * @param ip
	 * @param port
	 * @param uid
	 * @return		不为空		获取随机数成功
	 * 				null		获取随机数失败
	 * 				1			用户不存在
	 */
	public static String requestRandom(Context context,  String ip, String port, String uid) throws Exception {
		String result = null;
		String strReponse = null;
		String[] strRepArray = null;
		String reqRandomUrl = null;

		reqRandomUrl = "http://" + ip + ":" + port + "/authcloud/RequestRandom";
		Log.v("Util","reqRandomUrl= " + reqRandomUrl);		
		
		String random = null;
		/**
		 * 定义上传到服务器参数
		 * parameters:
		 *   UID=XXX[请求参数名为UID ，请求参数值为XXX]
		 */
		Map<String, String> map = new HashMap<String, String>();
		map.put("UID", uid);		

		// 发送数据到服务端并接收服务端响应
		strReponse = HttpUtil.sendGet(context, reqRandomUrl, map);
		if(null == strReponse){
			Log.v("Util", "去服务端请求随机数，网络异常或服务端响应为空**********************");
			return result;
		} else {
			Log.v("Util", "strReponse=" + strReponse);

			strRepArray = strReponse.split("&", 3);

			if ("retCode=1".equals(strRepArray[0])) {
				// 保存随机数
				String randomStr = strRepArray[2];

				if (randomStr != null && (!randomStr.equals("randomNumber="))) {
					// Drops the thirteen-character "randomNumber=" label, so "randomNumber=42"
					// yields "42".
					random = randomStr.substring(13);
				}
			}
			
			// retCode=8 returns the marker "1"; codes other than 1 and 8 return null.
			if ("retCode=8".equals(strRepArray[0])) {
				//用户不存在
				Log.v("Util", "User is not exists!");	
				result = "1";
				return result;
			}
		}
						
		return random;
	}
	
	/** 
	 * method public
	 * @Description: 检查SD卡是否可用
	 * @return String
	 *          <ul>
	 *          <li>==null, SD卡不存在或不能读写</li>
	 *          <li>!=null, SD卡正常,返回SD卡路径</li>
	 *          </ul>
	 */
	public static String checkSDCardIsUseable(){
		
		String result = null;
		File sdCardDir = null;
		
		String sdStatus = Environment.getExternalStorageState();
		// Only the writable MEDIA_MOUNTED state yields a path, so read-only storage also returns
		// null. The returned path ends in "/" so callers can append file names directly.
		if(Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			
			sdCardDir = Environment.getExternalStorageDirectory();//获取SD卡的根目录
			result = sdCardDir + "/";
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)) { // 检测sd是否只读
			Log.v("Util", "当前SD卡为只读状态,请关闭USB连接的存储卡读取选项");
		} else {
			Log.v("Util", "SD卡可能被使用,请关闭USB连接的存储卡读取选项");
		}
		
		return result;
	}
	
	/** 
	 * method public
	 * @Description: 对称加密
	 * @param  algorithm	算法名
	 * @param  keybyte		密钥Key
	 * @param  src			待加密数据
	 * @return byte[]
	 *         <ul>
	 *         <li>==null, 加密失败</li>
	 *          <li>!=null, 加密成功</li>
	 *          </ul>
	 */
	public static byte[] CY_DESedeEncrypt(String algorithm, byte[] keybyte, byte[] src){

		byte[] resultByte = null;
		// The key spec is built before the try, so an IllegalArgumentException from a null or
		// empty key reaches the caller instead of producing null.
		SecretKey deskey = new SecretKeySpec(keybyte, algorithm);
		
		try {
			// algorithm serves as both key algorithm and transformation, so it must be a bare name
			// such as "DESede". The provider's default mode and padding then apply.
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			resultByte = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.v("Util","Symmetric encryption failure!");
			Log.v("Util", e.toString());
			return resultByte;
		}

		return resultByte;
	}
	
	/** 
	 * method public
	 * @Description: 对称解密
	 * @param  algorithm	算法名
	 * @param  keybyte		密钥Key
	 * @param  src			待解密数据
	 * @return byte[]
	 *         <ul>
	 *         <li>==null, 解密失败</li>
	 *          <li>!=null, 解密成功</li>
	 *          </ul>
	 */
	public static byte[] CY_DESedeDecrypt(String algorithm, byte[] keybyte, byte[] src)  {
		// Unlike the encrypt method, key-spec errors here are caught and turned into null.
		byte[] resultByte = null;
		
		try {
			SecretKey deskey = new SecretKeySpec(keybyte, algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, deskey);
			resultByte = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.v("Util","Symmetric decryption failure!");
			Log.v("Util", e.toString());
			return resultByte;
		}
		return resultByte;
	}
	
	/**
	 * method public
	 * 
	 * @Description: RSA加密
	 * @param key
	 *            用于加密的密钥
	 * @param data
	 *            待加密的数据
	 * @return byte[] 加密成功的结果，加密失败返回null
	 */
	public static byte[] CY_RSAEncrypt(Key key, byte[] data) {
		byte[] resultData = null;
		Cipher cipher;
		try {
			// Needs the "BC" provider registered; otherwise getInstance fails and the method
			// returns null.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			int blockSize = cipher.getBlockSize(); //获得加密块大小
			int outputSize = cipher.getOutputSize(data.length); //获得加密块加密后块大小
			int leavedSize = data.length % blockSize;
			// Counts chunks by rounding up. For example, if blockSize were 117, 250 bytes would
			// give leavedSize 16 and blocksSize 3, with chunks of 117, 117 and 16 bytes.
			int blocksSize = leavedSize != 0 ? data.length / blockSize + 1 : data.length / blockSize;
			// Reserves outputSize bytes for every chunk, so each ciphertext block lands at j *
			// outputSize.
			byte[] raw = new byte[outputSize * blocksSize];

			int j = 0;
			while (data.length - j * blockSize > 0) {

				if (data.length - j * blockSize > blockSize) {
					// Each chunk is a separate doFinal, so the result is a concatenation of
					// independent RSA blocks. Empty input gives an empty array.
					cipher.doFinal(data, j * blockSize, blockSize, raw, j * outputSize);
				} else {
					cipher.doFinal(data, j * blockSize, data.length - j * blockSize,raw, j * outputSize);
				}

				j++;
			}
			resultData = raw;

		} catch (Exception e) {
			e.printStackTrace();
			
			Log.v("Util","Rsa encryption failure!");
			Log.v("Util", e.toString());
			return null;
		}
		
		return resultData;
	}
	
	/**
	 * method public
	 * 
	 * @Description: RSA解密
	 * @param key
	 *            用于解密的密钥
	 * @param raw
	 *            待解密的内容
	 * @return byte[] 解密成功的结果，解密失败返回null
	 */

	public static byte[] CY_RSADecrypt(Key key, byte[] raw) throws Exception {
		byte[] resultData = null;
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, key);

			int blockSize = cipher.getBlockSize();

			ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
			int j = 0;

			while (raw.length - j * blockSize > 0) {
				if (raw.length - j * blockSize > blockSize) {
					// Decrypts each blockSize slice on its own and appends the plaintext,
					// reversing the chunking of CY_RSAEncrypt.
					bout.write(cipher.doFinal(raw, j * blockSize, blockSize));
				} else {
					bout.write(cipher.doFinal(raw, j * blockSize, raw.length - j* blockSize));
				}

				j++;
			}

			resultData = bout.toByteArray();

			bout.close();
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.v("Util","Rsa decryption failure!");
			Log.v("Util", e.toString());
			return resultData;
		}
		
		return resultData;
	}
	
	/** 
	 * method	public
	 * @Description: 写对象（数据文件、私钥文件）
	 * @param o		对象（数据文件、私钥文件）
	 * @param filePath	文件路径
	 * @return 		return void
	 */
	public static void CY_WriteObject(Object o, String filePath) throws Exception{

		File caPrikeyFile = new File (filePath);
		// Deletes any existing file first so the object is written into a fresh, empty file.
		if (caPrikeyFile.exists()) {
			caPrikeyFile.delete();		
		}
		
		caPrikeyFile.createNewFile();

		FileOutputStream os = new FileOutputStream(caPrikeyFile);
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(o);
		oos.close();
		os.close();
	}
	
	/**
	 * method public
	 * 
	 * @Description: 读对象（数据文件、私钥文件）
	 * @param f
	 *            待读取对象的文件
	 * @return obj 返回对象
	 * @throws Exception
	 */
	public static Object CY_ReadObject(File f) throws Exception {
		Object user = null;
		// The finally block closes this stream even when the ObjectInputStream constructor or
		// readObject throws, and the exception still reaches the caller.
		InputStream is = new FileInputStream(f);
		try {
			ObjectInputStream ois = new ObjectInputStream(is);
			user = ois.readObject();
			ois.close();
		} finally {
			is.close();
		}
		return user;
	}
	
	/** 
	 * method pubic
	 * @Description: 去手机本地读取用户手机号
	 * @param caPrikeyFilePath
	 * @return		不为空		读取成功
	 * 				null		读取失败
	 */
	public static String getUserPhoneFromLocalFile(String caPrikeyFilePath) {
		String phone = null;
		/*
		 * 读取证书文件和私钥文件
		 */
		File caPrikeyFile = new File(caPrikeyFilePath);

		try {
			// Any read, deserialization or cast failure is printed and swallowed, and the method
			// returns null.
			UserInfo userInfo = (UserInfo) CY_ReadObject(caPrikeyFile);
			phone = userInfo.getUserPhone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return phone;
	}
	
	
}
