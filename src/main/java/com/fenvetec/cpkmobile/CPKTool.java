/*
 * Loads the native library "cpktool" once, when the class is first initialized, and declares
 * instance methods whose bodies live in that library; they take file paths, passwords, identities
 * and texts and return int or String results.
 */
package com.fenvetec.cpkmobile;

public class CPKTool {
 static {
     // On Linux-based platforms the name resolves to libcpktool.so; if it cannot be loaded, the
     // UnsatisfiedLinkError aborts class initialization and later uses of the class fail.
     System.loadLibrary("cpktool");
 }
 // NATIVE METHOD DECLARATIONS
 public native int importParameters(String path);
 public native int setIdentity(String id);
 public native String getIdentity();
 public native int importSignKey(String path, String pwd);
 public native int importDecryptKey(String path, String pwd);
 public native int changeSignPassword(String pwdCurr, String pwdNew); 
 public native int changeDecryptPassword(String pwdCurr, String pwdNew);
 public native String signText(String text, String pwd); 
 public native int verifyText(String text, String signature, String id); 
 public native String signFile(String id, String pwd); 
 public native int verifyFile(String id, String sigFile, String plainFile); 
 public native String encryptText(String text, String id);
 public native String decryptText(String text, String pwd);
 public native int envelopeEncryptFile(String id, String text, String[] idArr);
 public native int developeDecryptFile(String id, String text, String pwd);
 public native int formatPreserveSignFile(String in, String out, String pwd);
 public native int formatPreserveVerifyFile(String in);
 public native int formatPreserveEncryptFile(String text, String id, String[] idArr);
 public native int formatPreserveDecryptFile(String text, String id, String pwd);
}
