/*
 * Covers connection setup and teardown on the loopback address: a full handshake and orderly
 * close, and connector shutdown started from a network thread. It also covers connecting where
 * nobody listens, binding a taken port, the server dropping peers whose NEGOTIATE it refuses, and
 * NEGOTIATE and CONNECT arriving in one write. Each test starts the server itself when it needs
 * one, and tearDown closes whatever is left.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireFutureListener;
import com._1c.v8.swp.ServiceWireBindException;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFormat;
import com._1c.v8.swp.codec.ServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecFactory;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessage;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class HandshakeTest {

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final Loopback loopback;

	public HandshakeTest() throws Exception {
		loopback = new Loopback();
	}

	@After
	public void tearDown() throws Exception {
		loopback.close();
	}

	@Test
	public void clientCompletesHandshakeWithServer() throws Exception {
		loopback.serve();
		IServiceWireConnection connection = loopback.connect();
		assertEquals(loopback.address, connection.getAddress());

		IServiceWireFuture closed = Loopback.await(connection.close());
		// close returns the connection's own close future, not a new one.
		assertSame(connection.getCloseFuture(), closed);
		assertTrue(closed.isSuccess());
		assertTrue(Loopback.await(loopback.connector.shutdown()).isSuccess());
		// Everything is shut down here by hand, and the fields are nulled so that tearDown has
		// nothing left to close.
		loopback.server.shutdown();
		loopback.connector = null;
		loopback.server = null;
	}

	@Test
	public void shutdownOnNetworkThreadReleasesExecutor() throws Exception {
		loopback.serve();
		ExecutorService executor = Executors.newCachedThreadPool();
		// The connector has its own executor so the test can watch it finish. Shutting down the
		// server closes the connection, and the close listener then calls connector.shutdown on a
		// network thread. awaitTermination passes only if that shutdown also stops this executor
		// and its threads end.
		final IServiceWireConnector connector = new ConnectorFactory(new ServiceWireCodecFactory(), null)
				.createConnector(executor, null, new Properties());
		Loopback.await(connector.connect(loopback.address)).getConnection().getCloseFuture()
				.addListener(new IServiceWireFutureListener() {
					@Override
					public void operationComplete(IServiceWireFuture future) {
						connector.shutdown();
					}
				});
		loopback.server.shutdown();
		loopback.server = null;
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}

	@Test
	public void connectToPortNobodyListensOnFailsAtOnce() throws Exception {
		// No server is bound, so the port is free. The future is already complete when connect
		// returns, and it has failed with ServiceWireConnectionException.
		IServiceWireFuture future = loopback.connector(null, new Properties(), null).connect(loopback.address);
		assertTrue(future.await(0, java.util.concurrent.TimeUnit.SECONDS));
		assertFalse(future.isSuccess());
		assertTrue(future.getCause() instanceof ServiceWireConnectionException);
	}

	@Test
	public void bindToPortInUseThrows() throws Exception {
		loopback.serve();
		try {
			// serve has already bound this address, so a second bind must throw.
			loopback.server.bind(loopback.address);
			fail("bound twice");
		} catch (ServiceWireBindException e) {
			// expected
		}
	}

	@Test
	public void serverClosesPeerWithWrongMagicOrVersion() throws Exception {
		loopback.serve();
		// Each NEGOTIATE differs from the expected one in one field: an explicit first value, the
		// format version plus one, or the codec version plus one. Each one goes over a new socket,
		// and the server must close that socket within five seconds.
		NegotiateMessage[] refused = { new NegotiateMessage(0x1C535751, ServiceWireFormat.VERSION, ServiceWireCodec.VERSION),
				new NegotiateMessage(ServiceWireFormat.VERSION + 1, ServiceWireCodec.VERSION),
				new NegotiateMessage(ServiceWireFormat.VERSION, ServiceWireCodec.VERSION + 1) };
		for (NegotiateMessage negotiate : refused) {
			Loopback.RawPeer peer = Loopback.RawPeer.connect(loopback.address);
			peer.write(negotiate);
			assertTrue(negotiate.toString(), peer.closedWithin(5000));
		}
	}

	@Test
	public void negotiateAndConnectInOneWriteAreAnswered() throws Exception {
		loopback.serve();
		// rawClient writes NEGOTIATE and CONNECT in a single write, and the server must still
		// answer with CONNECT_ACK.
		assertEquals(MessageType.CONNECT_ACK, loopback.rawClient().ack.getType());
	}
}
