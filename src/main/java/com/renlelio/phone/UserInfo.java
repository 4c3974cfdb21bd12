/*
 * Serializable record of a user's UID, phone number, certificate bytes and private-key bytes.
 * Util.getUserPhoneFromLocalFile reads one back from a file through Java object deserialization
 * and takes only the phone number.
 */
package com.renlelio.phone;

import java.io.Serializable;

public class UserInfo implements Serializable{
    /**
     * Fixed so that objects written with CY_WriteObject still deserialize after compatible
     * changes. Changing it makes existing files fail in CY_ReadObject.
     */
    private static final long serialVersionUID = 1L;
	String UID=null;
	String userPhone=null;
	byte[] pbCert=null;
	byte[] pbPriKey=null;
	
	public UserInfo(){		
	}
	
	public UserInfo(String UID, String userPhone,byte[] Cert, byte[] PriKey) {
		this.UID = UID;
		this.userPhone = userPhone;
		pbCert = Cert;
		pbPriKey = PriKey;
	}
	
	/**
	 * @return the uID
	 */
	public String getUID() {
		return UID;
	}
	/**
	 * @param uID the uID to set
	 */
	public void setUID(String uID) {
		UID = uID;
	}
	/**
	 * @return the userPhone
	 */
	public String getUserPhone() {
		return userPhone;
	}
	/**
	 * @param userPhone the userPhone to set
	 */
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	/**
	 * @return the pbCert
	 */
	public byte[] getPbCert() {
		return pbCert;
	}
	/**
	 * @param pbCert the pbCert to set
	 */
	public void setPbCert(byte[] pbCert) {
		this.pbCert = pbCert;
	}
	/**
	 * @return the pbPriKey
	 */
	public byte[] getPbPriKey() {
		return pbPriKey;
	}
	/**
	 * @param pbPriKey the pbPriKey to set
	 */
	public void setPbPriKey(byte[] pbPriKey) {
		this.pbPriKey = pbPriKey;
	}
	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
