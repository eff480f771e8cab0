/*
 * Checks that ServiceWireFormat writes and reads back every message type through the Netty encoder
 * and decoder handlers, which Netty's embedders drive in memory with no socket. The round-trip
 * test encodes each sample, decodes a duplicate of the frame and re-encodes the parsed message,
 * and it requires the same bytes both times. The other tests cover cause conversion without a
 * resolver, a length field beyond the int range, and malformed input given straight to
 * parseMessage and decodeType. Each encode or decode call builds a fresh embedder, so no decoder
 * state carries from one frame to the next.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.ServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.codec.ServiceWireCodecFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.internal.netty.MessageDecoderHandler;
import com._1c.v8.swp.internal.netty.MessageEncoderHandler;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.CodecEmbedderException;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ServiceWireFormatTest {

	@Rule
	public Timeout timeout = Timeout.seconds(10);

	@Test
	public void everyBodyLayoutReadsBackAsWritten() throws Exception {
		// LinkedHashMap keeps insertion order, so the parameters are encoded in the same order on
		// every run. The values cover a non-ASCII string, an int, a negative long and a boolean.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("text", "ß");
		parameters.put("int", 7);
		parameters.put("long", -1L);
		parameters.put("flag", true);
		ServiceId service = new ServiceId("echo");
		EndpointId endpoint = new EndpointId(3);
		// The samples include absent or empty variants (null parameters, null SASL data, an empty
		// challenge, a null service, exceptions with and without a message), so the empty form of
		// each optional field is round-tripped too.
		IServiceWireMessage[] messages = { new ConnectMessage(parameters), new ConnectAckMessage(null),
				new DisconnectMessage(), new DisconnectMessage(new IllegalStateException("gone")),
				new KeepAliveMessage(), new StartTlsMessage(), new SaslNegotiateMessage(new String[] { "A", "B" }),
				new SaslAuthMessage("PLAIN", new byte[] { 0, 1 }), new SaslAuthMessage("DIGEST-MD5", null),
				new SaslChallengeMessage(new byte[0]), new SaslSuccessMessage(),
				new SaslFailureMessage(new ServiceWireAccessException((String) null)), new SaslAbortMessage(),
				new EndpointOpenMessage(service, parameters), new EndpointOpenAckMessage(service, endpoint, null),
				new EndpointCloseMessage(endpoint), new EndpointFailureMessage(null, endpoint, new Exception("x")),
				new EndpointFailureMessage(service, new Exception()) };
		// The resolver rebuilds a cause by reflection through a one-String constructor of the
		// named class. Any failure, such as a class with no such constructor, returns null.
		ServiceWireFormat format = new ServiceWireFormat(new ServiceWireCodecFactory(), new IThrowableResolver() {
			@Override
			public Throwable resolve(String className, String message) {
				try {
					return (Throwable) Class.forName(className).getConstructor(String.class).newInstance(message);
				} catch (Exception e) {
					return null;
				}
			}
		});
		// NEGOTIATE and ENDPOINT_MESSAGE are seeded because no sample builds them. Each sample
		// then adds its own type, so the final comparison with allOf fails when a MessageType has
		// no sample.
		Set<MessageType> types = EnumSet.of(MessageType.NEGOTIATE, MessageType.ENDPOINT_MESSAGE);
		for (IServiceWireMessage message : messages) {
			ChannelBuffer frame = encode(format, message);
			// duplicate gives the decoder its own reader index, so the original frame stays fully
			// readable for the byte comparison below.
			IServiceWireMessage parsed = decode(format, frame.duplicate());
			assertEquals(message.getType(), parsed.getType());
			// The type name is the assertion message, so a mismatch names the layout whose bytes
			// changed on the second encode.
			assertEquals(message.getType().toString(), frame, encode(format, parsed));
			types.add(message.getType());
		}
		assertEquals(EnumSet.allOf(MessageType.class), types);
	}

	@Test
	public void causesWithoutResolverBecomeServiceWireExceptions() throws Exception {
		// With a null resolver, a carried cause comes back as a plain ServiceWireException that
		// keeps the message "gone". A disconnect without a cause decodes with a null cause.
		ServiceWireFormat format = new ServiceWireFormat(new ServiceWireCodecFactory(), null);
		DisconnectMessage disconnect = decode(format, encode(format, new DisconnectMessage(new IllegalStateException("gone"))));
		assertEquals(ServiceWireException.class, disconnect.getCause().getClass());
		assertEquals("gone", disconnect.getCause().getMessage());
		assertNull(((DisconnectMessage) decode(format, encode(format, new DisconnectMessage()))).getCause());
	}

	@Test
	public void decoderRejectsLengthPastIntRange() throws Exception {
		ServiceWireFormat format = new ServiceWireFormat(new ServiceWireCodecFactory(), null);
		ChannelBuffer frame = ChannelBuffers.dynamicBuffer();
		// The frame is a KEEP_ALIVE type followed by a size of Integer.MAX_VALUE + 1 (2147483648)
		// written as a long. The decoder must refuse it with CorruptedFrameException, which the
		// embedder wraps in CodecEmbedderException.
		format.encodeType(frame, null, MessageType.KEEP_ALIVE);
		new ServiceWireCodec().encodeSize(frame, Integer.MAX_VALUE + 1L);
		try {
			decode(format, frame);
			fail("decoded");
		} catch (CodecEmbedderException e) {
			assertTrue(e.getCause() instanceof CorruptedFrameException);
		}
	}

	@Test
	public void malformedBodiesAreRefused() throws Exception {
		ServiceWireFormat format = new ServiceWireFormat(new ServiceWireCodecFactory(), null);
		ServiceWireCodec codec = new ServiceWireCodec();
		// parseMessage must refuse each of these CONNECT bodies with ServiceWireCodecException. A
		// body that parsed would reach fail.
		byte[][] bodies = { { 1, 5, 'a' }, { 1, 1, 0, 9 }, { 1, 1, 5, 'a' } };
		for (byte[] body : bodies) {
			try {
				format.parseMessage(ChannelBuffers.wrappedBuffer(body), codec, MessageType.CONNECT);
				fail("parsed");
			} catch (ServiceWireCodecException e) {
				// expected
			}
		}
		try {
			// decodeType must refuse the single type byte 17.
			format.decodeType(ChannelBuffers.wrappedBuffer(new byte[] { 17 }), codec);
			fail("decoded");
		} catch (ServiceWireCodecException e) {
			// expected
		}
	}

	/**
	 * copiedBuffer copies the polled output, so the returned frame does not share the embedder's
	 * buffer.
	 */
	private static ChannelBuffer encode(ServiceWireFormat format, IServiceWireMessage message) throws Exception {
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new MessageEncoderHandler(format));
		encoder.offer(message);
		return ChannelBuffers.copiedBuffer(encoder.poll());
	}

	/**
	 * The unchecked cast lets a caller bind the message class where it assigns the result, as the
	 * disconnect test does. A wrong class fails there with ClassCastException, and poll gives null
	 * if no whole message was decoded.
	 */
	@SuppressWarnings("unchecked")
	private static <M extends IServiceWireMessage> M decode(ServiceWireFormat format, ChannelBuffer frame)
			throws Exception {
		DecoderEmbedder<IServiceWireMessage> decoder =
				new DecoderEmbedder<IServiceWireMessage>(new MessageDecoderHandler(format));
		decoder.offer(frame);
		return (M) decoder.poll();
	}
}
