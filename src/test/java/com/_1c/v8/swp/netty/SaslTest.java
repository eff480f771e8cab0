/*
 * Tests SASL authentication on a loopback service-wire connection, against either a server
 * configured through SaslProperties or a raw peer whose messages the test reads and writes itself.
 * Each test instance builds its server and connection through its own Loopback, which tearDown
 * closes. serveSasl gives the server one mechanism and the same credentials handler the client
 * uses, so "secret" authenticates and any other password does not. Raw peers let tests check
 * message order directly: SASL_AUTH first, a challenge in reply, SASL_ABORT after a cancel.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SaslTest {

	/**
	 * The mechanism list a client requests by default, serveSasl's default mechanism, and the
	 * exact list a negotiate reply must equal.
	 */
	private static final String[] DIGEST = { "DIGEST-MD5" };

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final Loopback loopback;

	/**
	 * JUnit makes a new instance for each test method, so no Loopback is shared between tests.
	 */
	public SaslTest() throws Exception {
		loopback = new Loopback();
	}

	@After
	public void tearDown() throws Exception {
		loopback.close();
	}

	@Test
	public void digestMd5AuthenticatesAndEndpointsWorkAfter() throws Exception {
		IServiceWireConnection connection = saslServerConnection();
		IServiceWireFuture future = authenticate(connection, "secret");
		// Passing the cause as the message makes a failed assertion report why authentication
		// failed.
		assertTrue(String.valueOf(future.getCause()), future.isSuccess());
		// An endpoint round trip after authenticating shows the connection stays usable once the
		// exchange ends.
		IServiceWireEndpoint endpoint = loopback.open(connection, null);
		IServiceWireFuture reply = Loopback.await(connection.sendMessage(endpoint, new Loopback.Text("in")));
		assertEquals("in", ((Loopback.Text) reply.getResult()).text);
	}

	@Test
	public void wrongPasswordFailsAndClosesConnection() throws Exception {
		IServiceWireConnection connection = saslServerConnection();
		// The server's handler supplies "secret" for user "user", so "guess" cannot produce a
		// matching response.
		assertFalse(authenticate(connection, "guess").isSuccess());
		// The test only returns once the close future is awaited; if the connection stays open the
		// 30-second timeout rule fails it.
		Loopback.await(connection.getCloseFuture());
	}

	@Test
	public void openWithoutAuthenticationIsDenied() throws Exception {
		// openEndpoint is called without authenticating first, which the SASL-configured server
		// refuses.
		IServiceWireFuture open = Loopback.await(saslServerConnection().openEndpoint(Loopback.ECHO, null,
				new Loopback.TextFormatFactory()));
		assertFalse(open.isSuccess());
		assertEquals("access denied", open.getCause().getMessage());
	}

	@Test
	public void mechanismServerDoesNotOfferFails() throws Exception {
		// The server offers only DIGEST-MD5, so requesting CRAM-MD5 alone is refused with this
		// message.
		IServiceWireFuture future = Loopback.await(saslServerConnection().authenticate(new String[] { "CRAM-MD5" },
				null, null, credentials("secret")));
		assertFalse(future.isSuccess());
		assertEquals("unsupported SASL mechanism", future.getCause().getMessage());
	}

	@Test
	public void mechanismNoProviderSupportsFails() throws Exception {
		Loopback.RawPeer peer = loopback.rawServer(new Properties(), null, Collections.<String, Object> emptyMap());
		// No installed SASL provider implements this mechanism name, so the client side cannot
		// start an exchange.
		assertFalse(Loopback.await(peer.connection.authenticate(new String[] { "NO-SUCH-MECHANISM" }, null, null,
				credentials("secret"))).isSuccess());
	}

	@Test
	public void clientCompleteOnInitialResponseSucceedsOnServersSuccess() throws Exception {
		Loopback.RawPeer peer = loopback.rawServer(new Properties(), null, Collections.<String, Object> emptyMap());
		// A PLAIN client is complete after its initial response, so the peer replies with success
		// at once and sends no challenge; the client must accept that bare success.
		IServiceWireFuture future = peer.connection.authenticate(new String[] { "PLAIN" }, null, null, credentials("secret"));
		assertEquals("PLAIN", peer.<SaslAuthMessage> read().getMechanism());
		peer.write(new SaslSuccessMessage());
		assertTrue(String.valueOf(Loopback.await(future).getCause()), future.isSuccess());
	}

	@Test
	public void cramMd5SendsItsResponseAndEndpointsWorkAfter() throws Exception {
		// The server offers CRAM-MD5 here instead of DIGEST-MD5, and the client must answer its
		// challenge to succeed.
		serveSasl("CRAM-MD5");
		IServiceWireConnection connection = loopback.connect();
		IServiceWireFuture future = Loopback.await(connection.authenticate(new String[] { "CRAM-MD5" }, null, null,
				credentials("secret")));
		assertTrue(String.valueOf(future.getCause()), future.isSuccess());
		loopback.open(connection, null);
	}

	@Test
	public void saslNegotiateIsAnsweredWithOfferedMechanisms() throws Exception {
		serveSasl();
		Loopback.RawPeer peer = loopback.rawClient();
		// The negotiate request carries an empty list; the reply must list what the server offers,
		// not echo the request.
		peer.write(new SaslNegotiateMessage(new String[0]));
		assertArrayEquals(DIGEST, peer.<SaslNegotiateMessage> read().getMechanisms());
	}

	@Test
	public void cancelledAuthenticationSendsAbort() throws Exception {
		Loopback.RawPeer peer = loopback.rawServer(new Properties(), null, Collections.<String, Object> emptyMap());
		IServiceWireFuture future = peer.connection.authenticate(DIGEST, null, null, credentials("secret"));
		// Reading SASL_AUTH before cancelling ensures the exchange has started, so the cancel has
		// an exchange to abort.
		assertEquals(MessageType.SASL_AUTH, peer.read().getType());
		future.cancel();
		assertTrue(future.isCancelled());
		assertEquals(MessageType.SASL_ABORT, peer.read().getType());
	}

	@Test
	public void serverDropsExchangeOnAbort() throws Exception {
		serveSasl();
		Loopback.RawPeer peer = loopback.rawClient();
		peer.write(new SaslAuthMessage(DIGEST[0], new byte[0]));
		assertEquals(MessageType.SASL_CHALLENGE, peer.read().getType());
		// The abort and a stray challenge are written together; once the server drops the exchange
		// on the abort, the challenge has no exchange to belong to and draws a failure.
		peer.write(new SaslAbortMessage(), new SaslChallengeMessage(new byte[] { 1 }));
		assertEquals("unexpected challenge", peer.<SaslFailureMessage> read().getCause().getMessage());
	}

	private void serveSasl() throws Exception {
		serveSasl(DIGEST[0]);
	}

	private void serveSasl(String mechanism) throws Exception {
		// The server name given to SaslProperties is the canonical host name that the loopback
		// address resolves to.
		SaslProperties sasl = new SaslProperties(InetAddress.getByName("127.0.0.1").getCanonicalHostName());
		// The server uses the same handler as clients, so its expected password is "secret".
		sasl.addMechanism(mechanism, null, credentials("secret"));
		loopback.serve(sasl, null, new Properties(), null);
	}

	private IServiceWireConnection saslServerConnection() throws Exception {
		serveSasl();
		return loopback.connect();
	}

	private static IServiceWireFuture authenticate(IServiceWireConnection connection, String password)
			throws InterruptedException {
		return Loopback.await(connection.authenticate(DIGEST, null, null, credentials(password)));
	}

	/**
	 * Both sides' callbacks for user "user".
	 */
	private static CallbackHandler credentials(final String password) {
		// Each callback kind gets a fixed answer: realm keeps its default, and authorization is
		// always granted. Callback types not listed are skipped silently instead of raising
		// UnsupportedCallbackException.
		return new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback)
						((NameCallback) callback).setName("user");
					else if (callback instanceof PasswordCallback)
						((PasswordCallback) callback).setPassword(password.toCharArray());
					else if (callback instanceof RealmCallback)
						((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
					else if (callback instanceof AuthorizeCallback)
						((AuthorizeCallback) callback).setAuthorized(true);
				}
			}
		};
	}
}
