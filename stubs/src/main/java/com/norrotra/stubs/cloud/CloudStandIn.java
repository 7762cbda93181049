package com.norrotra.stubs.cloud;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud services (Box and the others): one HTTPS server on 127.0.0.1:443 that
 * routes on the Host header to one handler a service. The JVM that runs the library reaches it
 * through -Djdk.net.hosts.file=stubs/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/target/standin.p12 (made at build time by keytool).
 *
 * System properties: standin.keystore, standin.keystore.password, standin.port.
 */
public class CloudStandIn {

	private static HttpsServer server;
	private static List<Service> services;
	private static final AtomicInteger retryAfterForNext = new AtomicInteger(-1);
	private static final AtomicInteger requestsBefore429 = new AtomicInteger(0);

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Cloud services stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/target/standin.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		services = List.of(new BoxService(), new EgnyteService(), new ShareFileService(), new GraphService(),
				new GoogleService());
		int port = Integer.getInteger("standin.port", 443);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", exchange -> new Exchange(exchange).dispatch());
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		server = https;
	}

	/** The next request, whatever it is, is answered 429 with this Retry-After (seconds). */
	public static void failNextWith429(int retryAfterSecs) {
		failWith429After(0, retryAfterSecs);
	}

	/** As failNextWith429, once this many requests have been answered as usual. */
	public static void failWith429After(int requests, int retryAfterSecs) {
		requestsBefore429.set(requests);
		retryAfterForNext.set(retryAfterSecs);
	}

	static int takeRetryAfter() {
		if (retryAfterForNext.get() >= 0 && requestsBefore429.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
			return -1;
		}
		return retryAfterForNext.getAndSet(-1);
	}

	static Service serviceFor(String host) {
		for (Service service : services) {
			if (service.handles(host)) {
				return service;
			}
		}
		return null;
	}
}
