/*
 * Tests call serve to bind, connect and open to get a connection and an echo endpoint, and close
 * at the end. Each serve or connector call replaces its field, and close shuts down only what
 * those fields hold at the time. The echo registry factory collects what every server-side
 * registry did into queues the tests poll. RawPeer replaces one side with a plain socket, and
 * rawClient and rawServer take it through the handshake first. The static await fails the test
 * when a future does not finish within ten seconds.
 */
package com._1c.v8.swp.netty;

import static org.junit.Assert.assertTrue;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.ServiceWireFormat;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.codec.ServiceWireCodecFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormatFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistry;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;
import com._1c.v8.swp.internal.netty.MessageDecoderHandler;
import com._1c.v8.swp.internal.netty.MessageEncoderHandler;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.NegotiateMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;

/**
 * A server and a connector on 127.0.0.1 through the factories, an echo service, and a raw peer
 * that speaks frames through the project's encoder and decoder.
 */
class Loopback {

	static final ServiceId ECHO = new ServiceId("echo");

	final InetSocketAddress address;
	final EchoRegistryFactory registries = new EchoRegistryFactory();
	IServiceWireServer server;
	IServiceWireConnector connector;

	Loopback() throws IOException {
		// The address is picked once per Loopback and reused by serve, connect and the raw peers.
		address = freeAddress();
	}

	static InetSocketAddress freeAddress() throws IOException {
		// Port 0 lets the OS pick a free port. The socket is closed at once so the server can bind
		// that port, and getLocalPort still returns it after close.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
	}

	/**
	 * Each call builds a new server on a new cached thread pool, with no resolver and the shared
	 * registry factory, and stores it in the field. bind throws ServiceWireBindException if the
	 * port is taken.
	 */
	Loopback serve(SaslProperties sasl, ISslContextFactory ssl, Properties properties, Timer timer)
			throws ServiceWireException {
		server = new ServerFactory(new ServiceWireCodecFactory(), null, registries)
				.createServer(Executors.newCachedThreadPool(), timer, sasl, ssl, properties);
		server.bind(address);
		return this;
	}

	Loopback serve() throws ServiceWireException {
		return serve(null, null, new Properties(), null);
	}

	/**
	 * The connector is stored in the field so that close can shut it down. A later call replaces
	 * it.
	 */
	IServiceWireConnector connector(IThrowableResolver resolver, Properties properties, Timer timer) {
		connector = new ConnectorFactory(new ServiceWireCodecFactory(), resolver)
				.createConnector(Executors.newCachedThreadPool(), timer, properties);
		return connector;
	}

	IServiceWireConnection connect() throws InterruptedException {
		// Each call creates a new connector with no resolver and no timer. A failed connect fails
		// the test with the cause as its message.
		IServiceWireFuture future = await(connector(null, new Properties(), null).connect(address));
		assertTrue(String.valueOf(future.getCause()), future.isSuccess());
		return future.getConnection();
	}

	/**
	 * Opens the echo service with a TextFormatFactory, so the endpoint exchanges Text messages.
	 * The result is cast to an endpoint only after success is asserted.
	 */
	IServiceWireEndpoint open(IServiceWireConnection connection, Map<String, ?> parameters)
			throws InterruptedException {
		IServiceWireFuture future = await(connection.openEndpoint(ECHO, parameters, new TextFormatFactory()));
		assertTrue(String.valueOf(future.getCause()), future.isSuccess());
		return (IServiceWireEndpoint) future.getResult();
	}

	/**
	 * Connects a new connector to a raw peer that answers the handshake with the given parameters.
	 */
	RawPeer rawServer(Properties properties, Timer timer, Map<String, ?> ackParameters) throws Exception {
		// This listener uses its own OS-chosen port on the same host, so rawServer works whether
		// or not serve was called.
		ServerSocket listener = new ServerSocket(0, 1, address.getAddress());
		try {
			IServiceWireFuture connected = connector(null, properties, timer).connect(
					new InetSocketAddress(address.getAddress(), listener.getLocalPort()));
			RawPeer peer = new RawPeer(listener.accept());
			// The client sends NEGOTIATE first, and its 8 bytes are read raw, bypassing the
			// decoder, so decoding starts at CONNECT. The client future completes only after
			// CONNECT_ACK is written, which is why the await comes last.
			peer.readNegotiate();
			peer.<ConnectMessage> read();
			peer.write(new ConnectAckMessage(ackParameters));
			peer.connection = await(connected).getConnection();
			return peer;
		} finally {
			// Only the listener is closed here. The accepted socket stays open inside the peer.
			listener.close();
		}
	}

	/**
	 * A raw client that has done the handshake with the server.
	 */
	RawPeer rawClient() throws Exception {
		// NEGOTIATE and CONNECT with empty parameters go out in one write. The first message
		// decoded in reply is kept as ack.
		RawPeer peer = RawPeer.connect(address);
		peer.write(new NegotiateMessage(ServiceWireFormat.VERSION, ServiceWireCodec.VERSION),
				new ConnectMessage(Collections.<String, Object> emptyMap()));
		peer.ack = peer.read();
		return peer;
	}

	void close() throws InterruptedException {
		// The null checks let close run after tests that have shut things down themselves. The
		// connector's shutdown is awaited, and the server's is not.
		if (connector != null)
			await(connector.shutdown());
		if (server != null)
			server.shutdown();
		connector = null;
		server = null;
	}

	/**
	 * Returns the same future so calls can chain. Ten seconds is less than each test class's
	 * Timeout rule.
	 */
	static <F extends IServiceWireFuture> F await(F future) throws InterruptedException {
		assertTrue("future did not complete", future.await(10, TimeUnit.SECONDS));
		return future;
	}

	/**
	 * An endpoint message of the echo service: one string.
	 */
	static final class Text implements IServiceWireEndpointMessage {
		final String text;

		Text(String text) {
			this.text = text;
		}
	}

	/**
	 * Encodes a Text as one codec string, and parseMessage reads one string back. The codec it is
	 * given decides the byte layout.
	 */
	static final class TextFormat implements IServiceWireEndpointFormat {
		private final IServiceWireCodec codec;

		TextFormat(IServiceWireCodec codec) {
			this.codec = codec;
		}

		@Override
		public ChannelBuffer formatMessage(IServiceWireEndpointMessage msg) throws ServiceWireCodecException {
			ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
			// The cast throws ClassCastException for any message that is not a Text.
			codec.encodeString(buffer, ((Text) msg).text);
			return buffer;
		}

		@Override
		public IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) throws ServiceWireCodecException {
			return new Text(codec.decodeString(buffer));
		}
	}

	static final class TextFormatFactory implements IServiceWireEndpointFormatFactory {
		@Override
		public IServiceWireEndpointFormat createFormat(IServiceWireCodec codec) {
			return new TextFormat(codec);
		}
	}

	/**
	 * Serves "echo": a reply of the same text, none for a text that starts with "note:", which it
	 * keeps, and a failure for "fail". Every connection's registry reports to this factory.
	 */
	static final class EchoRegistryFactory implements IServiceWireHandlerRegistryFactory {
		/**
		 * These are blocking queues, so tests can poll them with a timeout while server threads
		 * add to them.
		 */
		final BlockingQueue<EndpointId> opened = new LinkedBlockingQueue<EndpointId>();
		final BlockingQueue<EndpointId> closed = new LinkedBlockingQueue<EndpointId>();
		final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();
		final AtomicInteger closeAlls = new AtomicInteger();
		/**
		 * One counter is shared by every registry, so ids are unique across connections and start
		 * at 101.
		 */
		private final AtomicInteger ids = new AtomicInteger(100);

		@Override
		public IServiceWireHandlerRegistry createRegistry() {
			// Each call returns a registry with its own endpoint map, while the queues and
			// counters belong to the factory.
			return new IServiceWireHandlerRegistry() {
				private final Map<EndpointId, IServiceWireEndpointFormat> endpoints =
						new ConcurrentHashMap<EndpointId, IServiceWireEndpointFormat>();

				@Override
				public EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec codec)
						throws ServiceWireException {
					// The failures test reads this exception's message from the client's failed
					// open future.
					if (!ECHO.equals(serviceId))
						throw new ServiceWireEndpointException("no service " + serviceId);
					EndpointId id = new EndpointId(ids.incrementAndGet());
					// The endpoint's format uses the codec the server passes in for this open.
					endpoints.put(id, new TextFormat(codec));
					opened.add(id);
					return id;
				}

				@Override
				public ServiceId getServiceId(EndpointId endpointId) {
					// Only ids still in the map belong to echo. Closed or never-opened ids give
					// null.
					return endpoints.containsKey(endpointId) ? ECHO : null;
				}

				@Override
				public IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId) {
					return endpoints.get(endpointId);
				}

				@Override
				public IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId,
						IServiceWireEndpointMessage message) throws ServiceWireException {
					String text = ((Text) message).text;
					if (text.equals("fail"))
						throw new ServiceWireEndpointException("dispatch failed");
					// Any other text is returned as its own reply. A note is recorded and returns
					// null, so no reply is sent.
					if (!text.startsWith("note:"))
						return message;
					notes.add(text);
					return null;
				}

				@Override
				public void closeEndpoint(EndpointId endpointId) {
					// The id is reported even when it was not in the map.
					endpoints.remove(endpointId);
					closed.add(endpointId);
				}

				@Override
				public void closeAll() {
					// closeAll empties this registry's map and adds one to closeAlls.
					endpoints.clear();
					closeAlls.incrementAndGet();
				}
			};
		}
	}

	/**
	 * One end of a raw socket: writes messages through {@link MessageEncoderHandler} and reads them
	 * through {@link MessageDecoderHandler}, with the project's format.
	 */
	static final class RawPeer {
		final Socket socket;
		/**
		 * The client connection of a raw server, or the acknowledgement a raw client got.
		 */
		IServiceWireConnection connection;
		/**
		 * rawClient sets this to the first message read after the handshake write.
		 */
		ConnectAckMessage ack;
		private final EncoderEmbedder<ChannelBuffer> encoder;
		private final DecoderEmbedder<IServiceWireMessage> decoder;

		RawPeer(Socket socket) throws Exception {
			this.socket = socket;
			// The five-second read timeout bounds every blocking read, so a missing message fails
			// with an exception instead of hanging until the rule's timeout.
			socket.setSoTimeout(5000);
			ServiceWireFormat format = new ServiceWireFormat(new ServiceWireCodecFactory(), null);
			encoder = new EncoderEmbedder<ChannelBuffer>(new MessageEncoderHandler(format));
			decoder = new DecoderEmbedder<IServiceWireMessage>(new MessageDecoderHandler(format));
		}

		static RawPeer connect(InetSocketAddress address) throws Exception {
			return new RawPeer(new Socket(address.getAddress(), address.getPort()));
		}

		/**
		 * Writes the messages in one write.
		 */
		void write(IServiceWireMessage... messages) throws IOException {
			// Each message is encoded on its own and appended to one buffer, so all of them leave
			// in a single socket write.
			ChannelBuffer bytes = ChannelBuffers.dynamicBuffer();
			for (IServiceWireMessage message : messages) {
				encoder.offer(message);
				bytes.writeBytes(encoder.poll());
			}
			// dynamicBuffer is backed by a heap array, so array and arrayOffset are valid here.
			// Only the readable bytes are sent.
			socket.getOutputStream().write(bytes.array(), bytes.arrayOffset(), bytes.readableBytes());
		}

		@SuppressWarnings("unchecked")
		<M extends IServiceWireMessage> M read() throws IOException {
			// Feeding the decoder one byte at a time stops the read as soon as a message is
			// complete. The bytes after it stay on the socket for the next read or for
			// closedWithin.
			byte[] chunk = new byte[1];
			IServiceWireMessage message;
			while ((message = decoder.poll()) == null) {
				if (socket.getInputStream().read(chunk) < 0)
					throw new IOException("closed by peer");
				// wrappedBuffer shares the array it wraps, so each byte is cloned before the next
				// read overwrites chunk.
				decoder.offer(ChannelBuffers.wrappedBuffer(chunk.clone()));
			}
			return (M) message;
		}

		/**
		 * Reads the 8 bytes of NEGOTIATE that a client sends first.
		 */
		byte[] readNegotiate() throws IOException {
			// readFully blocks until all 8 bytes arrive, and throws EOFException if the stream
			// ends first.
			byte[] bytes = new byte[8];
			new DataInputStream(socket.getInputStream()).readFully(bytes);
			return bytes;
		}

		/**
		 * @return true if the peer closes the socket within the wait, false if it stays open.
		 */
		boolean closedWithin(int millis) throws IOException {
			// The wait replaces the read timeout for this call, and finally restores five seconds.
			// It reads and discards bytes until end of stream (true), a timeout (false) or another
			// IOException such as a reset (true).
			socket.setSoTimeout(millis);
			InputStream in = socket.getInputStream();
			try {
				while (in.read() >= 0) {
					// skip what the peer still sends
				}
				return true;
			} catch (SocketTimeoutException e) {
				return false;
			} catch (IOException e) {
				return true;
			} finally {
				socket.setSoTimeout(5000);
			}
		}
	}
}
