/*
 * Gives each test a fresh phone before the test body runs: config is loaded, a server is started,
 * the SIM's IMSI, IMEI and line-1 number are set, and the SD card is mounted. Servers made through
 * newServer are stopped after each test. ccitsc points a new CCITSC at one server's loopback port,
 * and forwardNextSms relays the phone's outgoing SMS on a background thread.
 */
package com.renlelio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import authcloud.AuthCloudServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The phone for the tests: a SIM, an SD card, and the authcloud stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	/**
	 * Fifteen digits; CaLoginTest uses its first 8 bytes in the keystore key.
	 */
	static final String IMSI = "460001234567890";
	static final String PHONE = "13800000001";
	static final String IMEI = "860000000000001";

	/**
	 * Read from config.properties on the test classpath; the tests use sourceID,
	 * cpk_prikey_password and zw_sp_sms_no.
	 */
	final Properties config = new Properties();
	/**
	 * Every server from newServer is added here so stopServers can stop it. A server built with
	 * new directly must be stopped by its own test.
	 */
	final List<AuthCloudServer> servers = new ArrayList<>();
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowTelephonyManager telephony = shadowOf(
			(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	String sdCardDir;
	AuthCloudServer server;

	@Before
	public void setUpPhone() throws Exception {
		config.load(getClass().getClassLoader().getResourceAsStream("config.properties"));
		// The default server accepts the configured source ID and encrypts keys with the
		// configured password, so a registered phone can log in.
		server = newServer(config.getProperty("sourceID"), config.getProperty("cpk_prikey_password"));
		telephony.setSubscriberId(IMSI);
		telephony.setDeviceId(IMEI);
		telephony.setLine1Number(PHONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Ends in "/" so names are appended directly, as in sdCardDir + "." + IMSI + ".keystore".
		sdCardDir = Environment.getExternalStorageDirectory() + "/";
	}

	@After
	public void stopServers() {
		servers.forEach(AuthCloudServer::stop);
	}

	AuthCloudServer newServer(String sourceId, String cpkPrikeyPassword) throws Exception {
		AuthCloudServer newServer = new AuthCloudServer(sourceId, cpkPrikeyPassword);
		servers.add(newServer);
		return newServer;
	}

	CCITSC ccitsc(AuthCloudServer server) throws Exception {
		return new CCITSC(context, "127.0.0.1", String.valueOf(server.getPort()));
	}

	/** Does the operator's part: hands the next SMS that the phone sends to the service number on to server. */
	void forwardNextSms(AuthCloudServer server, String fromPhone) {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing first means only an SMS sent after this call is forwarded.
		sms.clearLastSentTextMessageParams();
		Thread gateway = new Thread(() -> {
			// Polls 200 times, 100 ms apart, for about 20 seconds, then gives up without
			// forwarding.
			for (int i = 0; i < 200; i++) {
				ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
				// An SMS to any other number is ignored and polling goes on.
				if (sent != null && sent.getDestinationAddress().equals(config.getProperty("zw_sp_sms_no"))) {
					// The server stores fromPhone under the SMS text, which the phone sends as its
					// IMSI.
					server.smsReceived(fromPhone, sent.getText());
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive if no SMS ever comes.
		gateway.setDaemon(true);
		gateway.start();
	}
}
