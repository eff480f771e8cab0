/*
 * Exercises endpoints over a real loopback connection against Loopback's echo service: opening,
 * request and reply, one-way messages, closing, deflate encoding and failures. Each test binds a
 * fresh server before it runs and shuts it down after, and the queues of Loopback's registry
 * factory report what the server-side registries saw. Two tests replace one side with a RawPeer so
 * they can inspect the frames. One checks that the server compresses only when "deflate" is
 * requested, and the other that the client compresses once the acknowledgement accepts deflate.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodec;
import com._1c.v8.swp.compression.DeflateCompressionSupport;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpoint;
import com._1c.v8.swp.internal.netty.EndpointMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class EndpointTest {

	/**
	 * This is the open parameter that requests deflate. When the server accepts it, it returns the
	 * same map in its acknowledgement.
	 */
	private static final Map<String, String> DEFLATE = Collections.singletonMap("endpoint.encoding", "deflate");

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final Loopback loopback;
	private final ServiceWireCodec codec = new ServiceWireCodec();
	private final DeflateCompressionSupport deflate = new DeflateCompressionSupport();

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own free address.
	 */
	public EndpointTest() throws Exception {
		loopback = new Loopback();
	}

	@Before
	public void setUp() throws Exception {
		loopback.serve();
	}

	@After
	public void tearDown() throws Exception {
		loopback.close();
	}

	@Test
	public void openGivesEndpointWithRegistrysId() throws Exception {
		IServiceWireEndpoint endpoint = loopback.open(loopback.connect(), null);
		// The registry factory's counter starts at 100, so the first id is 101. The opened queue
		// holds the id the server created, and the client endpoint must carry that same id.
		assertEquals(loopback.registries.opened.poll(), endpoint.getId());
		assertEquals(Loopback.ECHO, endpoint.getServiceId());
	}

	@Test
	public void sendMessageGetsReply() throws Exception {
		IServiceWireConnection connection = loopback.connect();
		assertEquals("hello", send(connection, loopback.open(connection, null), "hello"));
	}

	@Test
	public void oneWayMessageReachesRegistry() throws Exception {
		IServiceWireConnection connection = loopback.connect();
		IServiceWireEndpoint endpoint = loopback.open(connection, null);
		// A one-way message completes without a reply. The registry stores the "note:" text
		// instead of answering, and the poll waits because the dispatch runs on server threads.
		assertTrue(Loopback.await(connection.sendOneWayMessage(endpoint, new Loopback.Text("note:1"))).isSuccess());
		assertEquals("note:1", loopback.registries.notes.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void requestRightBehindOneWayMessageGetsReply() throws Exception {
		IServiceWireConnection connection = loopback.connect();
		IServiceWireEndpoint endpoint = loopback.open(connection, null);
		// Each round sends a one-way note and then, at once, a request on the same endpoint. The
		// request must still get its own reply and the note's future must succeed, for ten rounds.
		for (int i = 0; i < 10; i++) {
			IServiceWireEndpointFuture oneWay = connection.sendOneWayMessage(endpoint, new Loopback.Text("note:" + i));
			assertEquals("in", send(connection, endpoint, "in"));
			assertTrue(Loopback.await(oneWay).isSuccess());
		}
	}

	@Test
	public void closeEndpointClosesItOnServer() throws Exception {
		IServiceWireConnection connection = loopback.connect();
		IServiceWireEndpoint endpoint = loopback.open(connection, null);
		// Closing completes on the client, and the server registry's closeEndpoint reports the
		// same id.
		assertTrue(Loopback.await(connection.closeEndpoint(endpoint)).isSuccess());
		assertEquals(endpoint.getId(), loopback.registries.closed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void deflatedEndpointRepliesAsPlainOne() throws Exception {
		IServiceWireConnection connection = loopback.connect();
		IServiceWireEndpoint endpoint = loopback.open(connection, DEFLATE);
		assertEquals("squeezed", send(connection, endpoint, "squeezed"));
		assertEquals("again", send(connection, endpoint, "again"));
	}

	@Test
	public void serverInflatesAndDeflatesOnlyForDeflate() throws Exception {
		Loopback.RawPeer peer = loopback.rawClient();
		// "gzip" is not accepted, so the acknowledgement comes back with no parameters.
		peer.write(new EndpointOpenMessage(Loopback.ECHO, Collections.singletonMap("endpoint.encoding", "gzip")));
		assertNull(peer.<EndpointOpenAckMessage> read().getParameters());

		peer.write(new EndpointOpenMessage(Loopback.ECHO, DEFLATE));
		EndpointOpenAckMessage ack = peer.read();
		assertEquals(DEFLATE, ack.getParameters());
		Loopback.TextFormat format = new Loopback.TextFormat(codec);
		// The raw peer formats the text with the project codec, deflates it and sends it with
		// format 1. The reply must have the low bit of its format set and a payload that inflates
		// and parses back to the same text.
		ChannelBuffer body = deflate.deflateBuffer(format.formatMessage(new Loopback.Text("raw")));
		peer.write(new EndpointMessage(ack.getEndpointId(), (short) 1, body));
		EndpointMessage reply = peer.read();
		assertEquals(1, reply.getFormat() & 1);
		assertEquals("raw", ((Loopback.Text) format.parseMessage(deflate.inflateBuffer(reply.getPayload()))).text);
	}

	@Test
	public void clientDeflatesAndInflatesForAcceptedDeflate() throws Exception {
		// close nulls both Loopback fields, so the later tearDown shuts down only the connector
		// that rawServer creates here.
		loopback.close();
		Loopback.RawPeer peer = loopback.rawServer(new Properties(), null, Collections.<String, Object> emptyMap());
		IServiceWireConnection connection = peer.connection;

		// The open request must be read off the socket before the acknowledgement is sent. The
		// acknowledgement with id 7 and the deflate map completes the client future with an
		// endpoint that uses deflate.
		IServiceWireFuture opened = connection.openEndpoint(Loopback.ECHO, DEFLATE, new Loopback.TextFormatFactory());
		peer.<EndpointOpenMessage> read();
		EndpointId id = new EndpointId(7);
		peer.write(new EndpointOpenAckMessage(Loopback.ECHO, id, DEFLATE));
		IServiceWireEndpoint endpoint = (IServiceWireEndpoint) Loopback.await(opened).getResult();

		IServiceWireEndpointFuture sent = connection.sendMessage(endpoint, new Loopback.Text("packed"));
		EndpointMessage request = peer.read();
		assertEquals(1, request.getFormat() & 1);
		Loopback.TextFormat format = new Loopback.TextFormat(codec);
		Loopback.Text text = (Loopback.Text) format.parseMessage(deflate.inflateBuffer(request.getPayload()));
		// The peer echoes the request back deflated with format 1, and the client's send future
		// completes with the inflated text.
		peer.write(new EndpointMessage(id, (short) 1, deflate.deflateBuffer(format.formatMessage(text))));
		assertEquals("packed", ((Loopback.Text) Loopback.await(sent).getResult()).text);
	}

	@Test
	public void connectionCodecBuildsEndpointFormat() throws Exception {
		// createCodec on a live connection gives a codec whose string encoding reads back
		// unchanged.
		IServiceWireCodec connectionCodec = loopback.connect().createCodec();
		Loopback.TextFormat format = new Loopback.TextFormat(connectionCodec);
		assertEquals("coded", ((Loopback.Text) format.parseMessage(format.formatMessage(new Loopback.Text("coded")))).text);
	}

	@Test
	public void failuresCarryServerMessages() throws Exception {
		IServiceWireConnection connection = loopback.connect();

		// The connector has no resolver, so the registry's ServiceWireEndpointException reaches
		// the client as exactly ServiceWireException, with its message intact.
		IServiceWireFuture refused = Loopback.await(connection.openEndpoint(new ServiceId("missing"), null,
				new Loopback.TextFormatFactory()));
		assertFalse(refused.isSuccess());
		assertEquals(ServiceWireException.class, refused.getCause().getClass());
		assertEquals("no service missing", refused.getCause().getMessage());

		// The server never opened id 1, because its ids start at 101, so it answers this send with
		// "unknown endpoint".
		IServiceWireEndpoint unknown = new ServiceWireEndpoint(Loopback.ECHO, connection, new EndpointId(1),
				new Loopback.TextFormat(codec));
		IServiceWireEndpointFuture lost = Loopback.await(connection.sendMessage(unknown, new Loopback.Text("x")));
		assertEquals("unknown endpoint", lost.getCause().getMessage());

		// "fail" makes the registry's dispatch throw, and that message becomes the cause of the
		// send future.
		IServiceWireEndpointFuture failed = Loopback.await(connection.sendMessage(loopback.open(connection, null),
				new Loopback.Text("fail")));
		assertFalse(failed.isSuccess());
		assertEquals("dispatch failed", failed.getCause().getMessage());
	}

	/**
	 * Puts the cause into the assertion message, so a failed send shows why before the reply text
	 * is returned.
	 */
	private static String send(IServiceWireConnection connection, IServiceWireEndpoint endpoint, String text)
			throws InterruptedException {
		IServiceWireEndpointFuture future = Loopback.await(connection.sendMessage(endpoint, new Loopback.Text(text)));
		assertTrue(String.valueOf(future.getCause()), future.isSuccess());
		return ((Loopback.Text) future.getResult()).text;
	}
}
