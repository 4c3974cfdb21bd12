/*
 * Checks the CPK path of CCITSC, which these tests take by passing true. Registration texts the
 * IMSI to the service number and saves the server's encrypted EC key as <IMSI>_<UID>_cpk.pem.
 * requestLogin then signs the server's random with that key. The tests read the key file back with
 * Bouncy Castle, check that the key text never reaches the log, and cover recovery of a lost file
 * and two kinds of refusal.
 */
package com.renlelio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import authcloud.AuthCloudServer;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CpkLoginTest extends PhoneTest {

	File keyFile() {
		// Exactly one key file may match the IMSI, so a leftover or missing file fails the test
		// here.
		File[] keyFiles = new File(sdCardDir).listFiles(new FileFilter(IMSI));
		assertEquals(1, keyFiles.length);
		return keyFiles[0];
	}

	void register(AuthCloudServer server) throws Exception {
		// The gateway must start before loginInit. forwardNextSms clears the last sent SMS, so
		// calling it afterwards would erase the one that registration sends.
		forwardNextSms(server, PHONE);
		ccitsc(server).loginInit(true);
	}

	void assertKeyNotLogged() throws Exception {
		// The whole PEM text of the key file must not appear inside any captured log message.
		String key = new String(Files.readAllBytes(keyFile().toPath()));
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg.contains(key));
		}
	}

	@Test
	public void registrationTextsImsiAndSavesKeyFile() throws Exception {
		register(server);

		assertEquals(IMSI, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The middle part is the UID in lower-case hex, for example
		// "460001234567890_0a1b2c3d_cpk.pem".
		assertTrue(keyFile().getName().matches(IMSI + "_[0-9a-f]+_cpk\\.pem"));
		assertKeyNotLogged();
	}

	@Test
	public void registeredPhoneKeepsOrRecoversKeyWithoutSms() throws Exception {
		register(server);
		String keyFileName = keyFile().getName();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

		// A server stopped right after creation is unreachable, so init must leave the existing
		// key file under the same name.
		AuthCloudServer down = new AuthCloudServer(config.getProperty("sourceID"), "");
		down.stop();
		ccitsc(down).loginInit(true);
		assertEquals(keyFileName, keyFile().getName());

		// With the file gone, init against the server that holds the key must restore it under the
		// same UID without sending a new SMS, as the null last message shows.
		keyFile().delete();
		ccitsc(server).loginInit(true);
		assertEquals(keyFileName, keyFile().getName());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertKeyNotLogged();
	}

	@Test
	public void loginSignsServersRandomWithKeyFile() throws Exception {
		register(server);
		LoginView login = ccitsc(server).requestLogin(true);

		assertEquals(keyFile().getName().split("_")[1], login.getUID());
		// The PEM password is the IMSI followed by cpk_prikey_password, which must match what the
		// server encrypted with.
		String password = IMSI + config.getProperty("cpk_prikey_password");
		KeyPair key = (KeyPair) new PEMReader(new FileReader(keyFile()), password::toCharArray).readObject();
		Signature verifier = Signature.getInstance("SHA256withECDSA", "BC");
		verifier.initVerify(key.getPublic());
		// Unlike the certificate path, only the random is signed, without ";UID", and the
		// signature arrives as Base64 text.
		verifier.update(server.lastRandom(login.getUID()).getBytes());
		assertTrue(verifier.verify(Base64.decode(login.getSignature())));
	}

	@Test
	public void loginFailsForKeyOfAnotherPasswordOrUnknownUser() throws Exception {
		// The server encrypts with a password the phone does not know, so signing fails. Then a
		// fresh server is asked about a UID it never issued.
		AuthCloudServer otherPassword = newServer(config.getProperty("sourceID"), "another password");
		register(otherPassword);
		assertLoginFails(otherPassword, "Cpk signature failure!");

		assertLoginFails(newServer(config.getProperty("sourceID"), config.getProperty("cpk_prikey_password")),
				"User is not exist!");
	}

	void assertLoginFails(AuthCloudServer server, String message) throws Exception {
		try {
			ccitsc(server).requestLogin(true);
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
