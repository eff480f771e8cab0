/*
 * Tests keep-alive timing and transport options. A server on a java.util.Timer returns the
 * configured timeout and drops a peer that goes quiet, and a client writes KEEP_ALIVE while idle.
 * JavaTimer forgets cancelled timeouts, and Utils copies prefixed protocol properties onto Netty
 * bootstraps.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.internal.netty.JavaTimer;
import com._1c.v8.swp.internal.netty.Utils;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.MessageType;

import java.util.Collections;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.util.TimerTask;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class KeepAliveTest {

	/**
	 * The waits below are sized for a keep-alive timeout value of "1".
	 */
	private static final String KEEP_ALIVE = ProtocolUtils.getConnectionParameterName("keep_alive.timeout");

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final Loopback loopback;
	/**
	 * The Timer is a daemon, so its thread cannot keep the JVM alive. tearDown cancels it after
	 * the loopback is closed.
	 */
	private final Timer timer = new Timer(true);

	public KeepAliveTest() throws Exception {
		loopback = new Loopback();
	}

	@After
	public void tearDown() throws Exception {
		loopback.close();
		timer.cancel();
	}

	@Test
	public void serverOnJavaTimerSendsTimeoutAndClosesIdleConnection() throws Exception {
		Properties properties = new Properties();
		properties.setProperty(KEEP_ALIVE, "1");
		loopback.serve(null, null, properties, timer);
		Loopback.RawPeer peer = loopback.rawClient();
		assertEquals("1", peer.ack.getParameters().get(KEEP_ALIVE));

		// Four keep-alives half a second apart, each followed by a check that the socket is still
		// open, span about two seconds, well past the timeout. The peer then stops writing, and
		// the server must close within three seconds.
		for (int i = 0; i < 4; i++) {
			peer.write(new KeepAliveMessage());
			assertFalse("closed while keeping alive", peer.closedWithin(500));
		}
		assertTrue(peer.closedWithin(3000));
	}

	@Test
	public void javaTimerForgetsCancelledTimeout() {
		// A timeout cancelled before it is due must not appear in the set that stop returns.
		JavaTimer javaTimer = new JavaTimer(timer);
		javaTimer.newTimeout(new TimerTask() {
			@Override
			public void run(org.jboss.netty.util.Timeout timeout) {
				// never due
			}
		}, 1, TimeUnit.HOURS).cancel();
		assertTrue(javaTimer.stop().isEmpty());
	}

	@Test
	public void clientWritesKeepAliveEachIdleTimeout() throws Exception {
		// The raw server acknowledges with a keep-alive of "1", so the idle client writes
		// KEEP_ALIVE messages. Two of them must take more than 1.5 s (1500000000 ns).
		Loopback.RawPeer peer = loopback.rawServer(new Properties(), null, Collections.singletonMap(KEEP_ALIVE, "1"));
		long start = System.nanoTime();
		for (int i = 0; i < 2; i++) {
			IServiceWireMessage message = peer.read();
			assertEquals(MessageType.KEEP_ALIVE, message.getType());
		}
		assertTrue(System.nanoTime() - start > 1500000000L);
	}

	@Test
	public void transportOptionsReachBootstrap() {
		Properties properties = new Properties();
		// Prefixed properties reach the client bootstrap under their bare name and the server
		// bootstrap under "child." plus that name, with the string values unchanged.
		properties.setProperty(ProtocolConstants.getProtocolParameterName("tcpNoDelay"), "true");
		properties.setProperty(ProtocolConstants.getProtocolParameterName("receiveBufferSize"), "65536");

		ClientBootstrap client = new ClientBootstrap();
		Utils.setupBootstrapProperties(client, properties);
		assertEquals("true", client.getOption("tcpNoDelay"));
		assertEquals("65536", client.getOption("receiveBufferSize"));

		ServerBootstrap server = new ServerBootstrap();
		Utils.setupBootstrapProperties(server, properties);
		assertEquals("true", server.getOption("child.tcpNoDelay"));
		assertEquals("65536", server.getOption("child.receiveBufferSize"));
	}
}
