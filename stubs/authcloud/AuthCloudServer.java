/*
 * A plain stand-in for the "authcloud" sign-in service, which can't be had here; it is not that
 * service. It listens on 127.0.0.1 at a free port, keeps its users in memory and answers the GETs
 * that the library sends, in the forms that its callers parse. Its own CA key signs the
 * certificates that it issues; the CPK keys it hands out are plain P-256 EC keys.
 */
package authcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class AuthCloudServer {
	private final String sourceId;
	private final String cpkPrikeyPassword;
	private final SecureRandom random = new SecureRandom();
	private final KeyPair caKeyPair;
	private final HttpServer server;
	private final Map<String, String> phones = new HashMap<>(); // IMSI -> number, from its SMS
	private final Map<String, String> certUids = new HashMap<>(); // IMSI -> UID of its latest certificate
	private final Set<String> revoked = new HashSet<>();
	private final Map<String, String> randoms = new HashMap<>(); // issued UID -> last random handed out
	private final Map<String, String[]> cpkKeys = new HashMap<>(); // IMSI -> {UID, encrypted PEM key}

	public AuthCloudServer(String sourceId, String cpkPrikeyPassword) throws Exception {
		this.sourceId = sourceId;
		this.cpkPrikeyPassword = cpkPrikeyPassword;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(1024, random);
		caKeyPair = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/authcloud/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** What the operator's SMS gateway hands on: a phone texted its IMSI to the service's number. */
	public synchronized void smsReceived(String fromPhone, String text) {
		phones.put(text, fromPhone);
	}

	public synchronized void revoke(String uid) {
		revoked.add(uid);
	}

	/** The random last handed out to uid by RequestRandom, or null. */
	public synchronized String lastRandom(String uid) {
		return randoms.get(uid);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring("/authcloud/".length()),
					query(exchange.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized String answer(String path, Map<String, String> query) throws Exception {
		String imsi = query.get("IMSI");
		String uid;
		switch (path) {
		case "getUserPhone":
			return "retCode=1&retMsg=OK&userPhone=" + phones.getOrDefault(imsi, "");
		case "checkUserStatus":
			if (!sourceId.equals(query.get("SOURCEID"))) {
				return "retCode=2&retMsg=Unknown SOURCEID " + query.get("SOURCEID");
			}
			if (revoked.contains(certUids.get(imsi))) {
				return "retCode=11&retMsg=Certificate revoked";
			}
			return "retCode=1&retMsg=OK";
		case "requestUIDAndCertificate":
			uid = newUid();
			String certificate = certificate(uid, query.get("userPubKey"));
			certUids.put(imsi, uid);
			return "retCode=1&retMsg=OK&UID=" + uid + "&certificate=" + certificate
					+ "&userPhone=" + query.get("userPhone");
		case "RequestRandom":
			uid = query.get("UID");
			if (!randoms.containsKey(uid)) {
				return "retCode=8&retMsg=User is not exist";
			}
			String randomNumber = new BigInteger(128, random).toString(16);
			randoms.put(uid, randomNumber);
			return "retCode=1&retMsg=OK&randomNumber=" + randomNumber;
		case "checkUserForCPK":
			String[] cpkKey = cpkKeys.get(imsi);
			if (cpkKey == null) {
				return "retCode=1&retMsg=No CPK key for this IMSI";
			}
			return "retCode=0&retMsg=OK&UID=" + cpkKey[0] + "&encPriKey=" + cpkKey[1];
		case "reqCPKPriKey":
			if (!phones.containsKey(imsi)) {
				return "retCode=1&retMsg=Unknown IMSI";
			}
			cpkKey = new String[] { newUid(), cpkPrikey(imsi + cpkPrikeyPassword) };
			cpkKeys.put(imsi, cpkKey);
			return "retCode=0&retMsg=OK&encPriKey=" + cpkKey[1] + "&UID=" + cpkKey[0];
		default:
			return null;
		}
	}

	private String newUid() {
		String uid = String.format("%016x", random.nextLong());
		randoms.put(uid, null);
		return uid;
	}

	/** An X.509 certificate for the PKCS#1 RSA key in base64, signed with the CA key. */
	private String certificate(String uid, String userPubKey) throws Exception {
		RSAPublicKeyStructure rsa = RSAPublicKeyStructure.getInstance(ASN1Object.fromByteArray(Base64.decode(userPubKey)));
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(new BigInteger(64, random));
		generator.setIssuerDN(new X509Principal("CN=authcloud stand-in CA"));
		generator.setSubjectDN(new X509Principal("CN=" + uid));
		generator.setNotBefore(new Date());
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		generator.setPublicKey(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())));
		generator.setSignatureAlgorithm("SHA1withRSA");
		return new String(Base64.encode(generator.generate(caKeyPair.getPrivate(), "BC").getEncoded()));
	}

	/** A new P-256 EC private key as PEM, encrypted with password. */
	private String cpkPrikey(String password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", "BC");
		generator.initialize(new ECGenParameterSpec("prime256v1"), random);
		StringWriter pem = new StringWriter();
		PEMWriter writer = new PEMWriter(pem);
		writer.writeObject(generator.generateKeyPair().getPrivate(), "DES-EDE3-CBC", password.toCharArray(), random);
		writer.close();
		return pem.toString();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
