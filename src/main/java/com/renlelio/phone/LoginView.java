/*
 * Holds a signature byte array and a user UID, set once in the constructor and read back through
 * getters.
 */
package com.renlelio.phone;

public class LoginView {
	private byte[] mSign;
	private String mUserUID;

	public LoginView(byte[] sign, String uid) {
		mSign = sign;
		mUserUID = uid;
	}

	public byte[] getSignature() {
		return mSign;
	}

	public String getUID() {
		return mUserUID;
	}
}
