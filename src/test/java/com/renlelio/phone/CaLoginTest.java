/*
 * Checks the certificate path of CCITSC, which these tests take by passing false. loginInit must
 * leave on the SD card a keystore holding the phone number, a certificate naming the UID and an
 * RSA key that matches it. requestLogin must sign the server's random, and refusals must surface
 * as exception messages. Each test reads the keystore file back and checks the key and certificate
 * with the platform's own crypto, apart from CCITSC.
 */
package com.renlelio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import authcloud.AuthCloudServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowEnvironment;

public class CaLoginTest extends PhoneTest {

	/**
	 * loginInit writes the keystore as the hidden file ".<IMSI>.keystore" in the SD card folder,
	 * so a test must register before calling this.
	 */
	UserInfo keyStore() throws Exception {
		return (UserInfo) Util.CY_ReadObject(new File(sdCardDir + "." + IMSI + ".keystore"));
	}

	X509Certificate certificate(UserInfo userInfo) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(userInfo.getPbCert()));
	}

	/** The key store's private key, decrypted as the code does, must sign what its certificate verifies. */
	void assertKeyStoreHoldsKeyOfCertificate(UserInfo userInfo) throws Exception {
		// The 24-byte key is the first 16 bytes of CaComponents.CCIT_SECRETKEY followed by the
		// first 8 bytes of the IMSI, here "46000123".
		byte[] secretKey = new byte[24];
		System.arraycopy(CaComponents.CCIT_SECRETKEY, 0, secretKey, 0, 16);
		System.arraycopy(IMSI.getBytes(), 0, secretKey, 16, 8);
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Util.CY_DESedeDecrypt(CaComponents.Algorithm, secretKey, userInfo.getPbPriKey())));
		// Signing "test" with the decrypted key and verifying with the certificate's public key
		// succeeds only if the two belong to one key pair.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(privateKey);
		signer.update("test".getBytes());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate(userInfo));
		verifier.update("test".getBytes());
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	public void registrationLeavesKeyStoreWithCertificateAndKey() throws Exception {
		ccitsc(server).loginInit(false);

		UserInfo userInfo = keyStore();
		assertEquals(PHONE, userInfo.getUserPhone());
		// The issued certificate must carry the UID in its subject name.
		assertTrue(certificate(userInfo).getSubjectDN().getName().contains(userInfo.getUID()));
		assertKeyStoreHoldsKeyOfCertificate(userInfo);
	}

	@Test
	public void loginSignsServersRandomWithUid() throws Exception {
		CCITSC ccitsc = ccitsc(server);
		ccitsc.loginInit(false);
		LoginView login = ccitsc.requestLogin(false);

		UserInfo userInfo = keyStore();
		assertEquals(userInfo.getUID(), login.getUID());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate(userInfo));
		// The signed text is the random last handed to this UID, then ";", then the UID. For
		// example, random "9f3c" and UID "0a1b" give "9f3c;0a1b".
		verifier.update((server.lastRandom(login.getUID()) + ";" + login.getUID()).getBytes());
		assertTrue(verifier.verify(login.getSignature()));
	}

	@Test
	public void withoutLine1NumberPhoneComesAfterSmsToService() throws Exception {
		// With no line-1 number, the phone has to learn its number through the SMS. So the
		// keystore must hold the number the gateway reports, not PHONE.
		telephony.setLine1Number(null);
		forwardNextSms(server, "13900000002");

		ccitsc(server).loginInit(false);

		assertEquals("13900000002", keyStore().getUserPhone());
	}

	@Test
	public void revokedCertificateIsReplacedOnNextInit() throws Exception {
		CCITSC ccitsc = ccitsc(server);
		ccitsc.loginInit(false);
		UserInfo first = keyStore();
		// A second init while the certificate is in good standing must keep the same UID rather
		// than register again.
		ccitsc.loginInit(false);
		assertEquals(first.getUID(), keyStore().getUID());

		// After revocation, the next init must get a new UID and certificate and store the key
		// that matches the new certificate.
		server.revoke(first.getUID());
		ccitsc.loginInit(false);

		UserInfo second = keyStore();
		assertNotEquals(first.getUID(), second.getUID());
		assertNotEquals(certificate(first), certificate(second));
		assertKeyStoreHoldsKeyOfCertificate(second);
	}

	@Test
	public void withoutSdCardInitLoginAndCertificateRequestSayWhy() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		assertSdCardNotUseable(() -> ccitsc(server).loginInit(false));
		assertSdCardNotUseable(() -> ccitsc(server).requestLogin(false));
		// Calls CaComponents directly with the loopback host, the server's port as a string, and
		// the SIM values from PhoneTest.
		assertSdCardNotUseable(() -> new CaComponents().requestUIDAndCertificate(context, "127.0.0.1",
				String.valueOf(server.getPort()), IMSI, IMEI, PHONE, config.getProperty("sourceID")));
	}

	void assertSdCardNotUseable(ThrowingRunnable job) {
		// Any Exception type passes the assertThrows check; only the message is compared, and it
		// must match exactly.
		assertEquals("The Sdcard is not useable!", assertThrows(Exception.class, job).getMessage());
	}

	@Test
	public void refusalOfCheckUserStatusIsThrownWithServersMessage() throws Exception {
		// A server expecting another source ID refuses checkUserStatus. loginInit must then throw
		// with the server's refusal text as its message.
		AuthCloudServer otherService = newServer("another source", "");
		try {
			ccitsc(otherService).loginInit(false);
			// fail() throws an AssertionError, which is an Error, so the catch of Exception below
			// does not swallow it.
			fail();
		} catch (Exception e) {
			assertEquals("Unknown SOURCEID " + config.getProperty("sourceID"), e.getMessage());
		}
	}
}
