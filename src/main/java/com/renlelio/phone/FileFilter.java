/*
 * Accepts only regular files named imsi_uid_cpk.pem whose first part is the IMSI given to the
 * constructor and whose middle part is not empty.
 */
package com.renlelio.phone;

import java.io.File;

/**
 * 过滤出用户的CPK私钥文件：imsi_uid_cpk.pem
 */
class FileFilter implements java.io.FileFilter {
	private String imsi;

	public FileFilter(String imsi) {
		this.imsi = imsi;
	}

	public boolean accept(File file) {
		// The split must give exactly three parts, so a middle part that holds "_" makes four
		// parts and is rejected.
		String[] nameArr = file.getName().split("_");
		return file.isFile() && nameArr.length == 3 && nameArr[0].equals(imsi)
				&& !nameArr[1].equals("") && nameArr[2].equals("cpk.pem");
	}
}
