/*
 * Runs a loopback echo round trip. main binds a server whose per-connection registry answers each
 * endpoint message with the same message, and connects a client to it. The client opens a deflate
 * "echo" endpoint, sends two texts and prints the replies, then closes the endpoint and prints
 * whatever cause a later send completes with. Both sides build their endpoint format from
 * TextFormatFactory, so one codec string is the whole message body in each direction. The helpers
 * await and succeeded block on each future for up to ten seconds, so every step finishes before
 * the next begins.
 */
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.codec.IServiceWireCodec;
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
import com._1c.v8.swp.netty.ConnectorFactory;
import com._1c.v8.swp.netty.ServerFactory;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The caller's part on 127.0.0.1: a server with an echo service, a client that opens a deflated
 * endpoint on it, sends two messages, closes the endpoint and tries one more.
 */
public class EchoExample {

	static final ServiceId ECHO = new ServiceId("echo");

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port; the probe is closed so the server can bind that
		// same port.
		ServerSocket probe = new ServerSocket(0);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", probe.getLocalPort());
		probe.close();

		// A null SASL setting means the server asks no authentication, so the client can open
		// endpoints straight after connecting.
		IServiceWireServer server = new ServerFactory(new ServiceWireCodecFactory(), null, new EchoRegistryFactory())
				.createServer(Executors.newCachedThreadPool(), null, null, null, new Properties());
		server.bind(address);

		IServiceWireConnector connector = new ConnectorFactory(new ServiceWireCodecFactory(), null)
				.createConnector(Executors.newCachedThreadPool(), null, new Properties());
		// The connect future carries the accepted connection, not a result object.
		IServiceWireConnection connection = succeeded(connector.connect(address)).getConnection();

		Map<String, String> deflate = Collections.singletonMap("endpoint.encoding", "deflate");
		// The open future's result is the client-side endpoint that later sends and the close must
		// be given.
		IServiceWireEndpoint endpoint = (IServiceWireEndpoint) succeeded(
				connection.openEndpoint(ECHO, deflate, new TextFormatFactory())).getResult();
		// Each send waits for its reply before the next starts, so "hello" prints before "world";
		// the reply is a Text, whose toString is its string.
		for (String text : new String[] { "hello", "world" })
			System.out.println("reply: " + succeeded(connection.sendMessage(endpoint, new Text(text))).getResult());

		// Waiting for the close to be written orders it before the late send below.
		succeeded(connection.closeEndpoint(endpoint));
		// await rather than succeeded, so a failing send prints its cause instead of throwing out
		// of main.
		System.out.println("after close: " + await(connection.sendMessage(endpoint, new Text("late"))).getCause());

		succeeded(connector.shutdown());
		server.shutdown();
	}

	/**
	 * Returns the same future so calls can chain; a future still pending after ten seconds throws
	 * instead.
	 */
	static <F extends IServiceWireFuture> F await(F future) throws InterruptedException {
		if (!future.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("no answer");
		return future;
	}

	/**
	 * A completed but unsuccessful future throws with its cause wrapped, so callers only ever see
	 * successful futures.
	 */
	static <F extends IServiceWireFuture> F succeeded(F future) throws InterruptedException {
		if (!await(future).isSuccess())
			throw new IllegalStateException(future.getCause());
		return future;
	}

	/**
	 * A message of the echo service: one string.
	 */
	static final class Text implements IServiceWireEndpointMessage {
		final String text;

		Text(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Writes a Text as one codec string and reads one back; formatMessage casts, so any other
	 * message type throws ClassCastException.
	 */
	static final class TextFormatFactory implements IServiceWireEndpointFormatFactory {
		@Override
		public IServiceWireEndpointFormat createFormat(final IServiceWireCodec codec) {
			return new IServiceWireEndpointFormat() {
				@Override
				public ChannelBuffer formatMessage(IServiceWireEndpointMessage msg) throws ServiceWireCodecException {
					ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
					codec.encodeString(buffer, ((Text) msg).text);
					return buffer;
				}

				@Override
				public IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) throws ServiceWireCodecException {
					return new Text(codec.decodeString(buffer));
				}
			};
		}
	}

	/**
	 * Each connection's registry serves "echo" and answers every message with itself.
	 */
	static final class EchoRegistryFactory implements IServiceWireHandlerRegistryFactory {
		@Override
		public IServiceWireHandlerRegistry createRegistry() {
			return new IServiceWireHandlerRegistry() {
				// Ids count from 1 within each registry, so two connections can each hand out
				// endpoint 1.
				private final AtomicInteger ids = new AtomicInteger();
				private final Map<EndpointId, IServiceWireEndpointFormat> endpoints =
						new ConcurrentHashMap<EndpointId, IServiceWireEndpointFormat>();

				@Override
				public EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec codec)
						throws ServiceWireEndpointException {
					// Only the "echo" service opens; any other id fails the open with a
					// ServiceWireEndpointException.
					if (!ECHO.equals(serviceId))
						throw new ServiceWireEndpointException("no service " + serviceId);
					EndpointId id = new EndpointId(ids.incrementAndGet());
					endpoints.put(id, new TextFormatFactory().createFormat(codec));
					return id;
				}

				@Override
				public ServiceId getServiceId(EndpointId endpointId) {
					// An endpoint that was never opened, or has been closed, maps to null.
					return endpoints.containsKey(endpointId) ? ECHO : null;
				}

				@Override
				public IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId) {
					return endpoints.get(endpointId);
				}

				@Override
				public IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId,
						IServiceWireEndpointMessage message) {
					// The incoming message itself is the reply, written back through the same
					// endpoint's format.
					return message;
				}

				@Override
				public void closeEndpoint(EndpointId endpointId) {
					endpoints.remove(endpointId);
				}

				@Override
				public void closeAll() {
					endpoints.clear();
				}
			};
		}
	}
}
