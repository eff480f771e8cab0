/*
 * Tests the STARTTLS upgrade of a loopback service-wire connection, using a throwaway PKCS12 key
 * store that keytool generates once per class. The server's context presents that store's key and
 * uses default trust. A client that trusts the same store accepts the self-signed certificate, and
 * an endpoint round trip then runs over TLS. A client with only default trust rejects it, and the
 * connection closes. Each test instance has its own Loopback, which tearDown closes.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class StartTlsTest {

	/**
	 * One password serves both the store and the key: keytool sets it, load uses it, and
	 * KeyManagerFactory.init unlocks the key with it.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	/**
	 * Static so makeKeyStore fills it once for every test in the class.
	 */
	private static KeyStore keyStore;

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private final Loopback loopback;

	public StartTlsTest() throws Exception {
		loopback = new Loopback();
	}

	/**
	 * A throwaway key and self-signed certificate, made by the JDK's keytool.
	 */
	@BeforeClass
	public static void makeKeyStore() throws Exception {
		File file = new File(FOLDER.getRoot(), "server.p12");
		// Runs the keytool of the running JVM's java.home so no tool on the PATH is needed;
		// CN=localhost and a two-day validity are enough for a throwaway certificate.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
		// A nonzero exit means the store file was not written, so the class fails here instead of
		// at load.
		assertEquals(0, keytool.waitFor());
		keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		// The finally block closes the stream even when load throws on a bad file or password.
		try {
			keyStore.load(in, PASSWORD);
		} finally {
			in.close();
		}
	}

	@After
	public void tearDown() throws Exception {
		loopback.close();
	}

	@Test
	public void startTlsSwitchesConnectionAndEndpointsWorkOverIt() throws Exception {
		IServiceWireConnection connection = tlsServerConnection();
		// The client context has no key and trusts keyStore, which holds the self-signed
		// certificate, so the server's certificate verifies.
		IServiceWireFuture tls = Loopback.await(connection.startTls(context(null, keyStore)));
		assertTrue(String.valueOf(tls.getCause()), tls.isSuccess());
		IServiceWireEndpoint endpoint = loopback.open(connection, null);
		IServiceWireFuture reply = Loopback.await(connection.sendMessage(endpoint, new Loopback.Text("sealed")));
		assertEquals("sealed", ((Loopback.Text) reply.getResult()).text);
	}

	@Test
	public void untrustedServerCertificateFailsAndClosesConnection() throws Exception {
		IServiceWireConnection connection = tlsServerConnection();
		// The throwaway certificate is not in the JDK's default trust store, so the handshake
		// fails.
		assertFalse(Loopback.await(connection.startTls(context(null, null))).isSuccess());
		Loopback.await(connection.getCloseFuture());
	}

	private IServiceWireConnection tlsServerConnection() throws Exception {
		// Server side: presents the key from keyStore and keeps default trust.
		loopback.serve(null, context(keyStore, null), new Properties(), null);
		return loopback.connect();
	}

	/**
	 * @param keys the store whose key it presents, or null for none.
	 * @param trusted the store whose certificates it trusts, or null for the JDK's default trust.
	 */
	private static ISslContextFactory context(final KeyStore keys, final KeyStore trusted) {
		return new ISslContextFactory() {
			@Override
			public SSLContext createContext() throws GeneralSecurityException {
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null store here makes the factory fall back to the JDK default trust store.
				trust.init(trusted);
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, PASSWORD);
				SSLContext context = SSLContext.getInstance("TLS");
				// Key managers are passed only when a store was given; with null this side
				// presents no certificate. The null random source lets SSLContext pick its default
				// SecureRandom.
				context.init(keys != null ? keyManagers.getKeyManagers() : null, trust.getTrustManagers(), null);
				return context;
			}
		};
	}
}
