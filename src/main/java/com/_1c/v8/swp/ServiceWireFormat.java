/*
 * Turns protocol messages into bytes and back for version 1. A type travels as one unsigned byte
 * holding its MessageType ordinal. parseMessage and formatMessage switch on that type and read or
 * write the body fields in one fixed order, using the private helpers. Each helper puts a presence
 * boolean before a value that may be null. The codec comes from the factory given at construction.
 * A cause is rebuilt on read through the optional resolver, or else as a ServiceWireException.
 */
package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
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

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Protocol version 1. A type is one byte, its ordinal. Bodies, in codec primitives: CONNECT and
 * CONNECT_ACK a parameter map; DISCONNECT and SASL_FAILURE a cause; SASL_NEGOTIATE a count and the
 * mechanisms; SASL_AUTH the mechanism and the response; SASL_CHALLENGE the data; ENDPOINT_OPEN the
 * service and a parameter map; ENDPOINT_OPEN_ACK the service, the endpoint and a parameter map;
 * ENDPOINT_CLOSE the endpoint; ENDPOINT_FAILURE the service, the endpoint and a cause; the rest are
 * empty. Every field but the counts may be null: a boolean tells whether it is there. A cause is
 * its class name and its message.
 */
public class ServiceWireFormat implements IServiceWireFormat {

	/**
	 * The protocol version.
	 */
	public static final int VERSION = 1;

	/**
	 * values() returns a fresh array on each call, so it is cached once; indexing it by the wire
	 * byte reverses encodeType's ordinal, making the constants' declaration order part of the wire
	 * format.
	 */
	private static final MessageType[] TYPES = MessageType.values();

	private final IServiceWireCodecFactory codecFactory;
	private final IThrowableResolver throwableResolver;

	/**
	 * @param codecFactory makes the codecs.
	 * @param throwableResolver turns causes read off the wire into throwables, may be null.
	 */
	public ServiceWireFormat(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver) {
		this.codecFactory = codecFactory;
		this.throwableResolver = throwableResolver;
	}

	@Override
	public IServiceWireCodec createCodec() throws ServiceWireCodecException {
		return codecFactory.createCodec();
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public int getCodecVersion() {
		return codecFactory.getVersion();
	}

	@Override
	public MessageType decodeType(ChannelBuffer buffer, IServiceWireCodec codec) throws ServiceWireCodecException {
		int type = buffer.readUnsignedByte();
		// The unsigned byte is 0 to 255; a byte at or past the count of MessageType constants
		// fails the decode instead of indexing past the array.
		if (type >= TYPES.length)
			throw new ServiceWireCodecException("unknown message type " + type);
		return TYPES[type];
	}

	@Override
	public void encodeType(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type) {
		buffer.writeByte(type.ordinal());
	}

	@Override
	public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type)
			throws ServiceWireCodecException {
		// Each case reads its fields in the same order the matching formatMessage case writes
		// them; changing one side alone would misread every later field.
		switch (type) {
		case CONNECT:
			return new ConnectMessage(decodeParameters(buffer, codec));
		case CONNECT_ACK:
			return new ConnectAckMessage(decodeParameters(buffer, codec));
		case DISCONNECT:
			return new DisconnectMessage(decodeCause(buffer, codec));
		case KEEP_ALIVE:
			return new KeepAliveMessage();
		case START_TLS:
			return new StartTlsMessage();
		case SASL_NEGOTIATE: {
			// For example, a count of 5 with 3 bytes left is rejected before any array is
			// allocated; a negative count is rejected too.
			long count = codec.decodeSize(buffer);
			// every mechanism takes at least a byte
			if (count < 0 || count > buffer.readableBytes())
				throw new ServiceWireCodecException("mechanism count " + count + " past the end of the data");
			// The cast cannot overflow, because the count was just bounded by readableBytes, an
			// int.
			String[] mechanisms = new String[(int) count];
			for (int i = 0; i < mechanisms.length; i++)
				mechanisms[i] = decodeString(buffer, codec);
			return new SaslNegotiateMessage(mechanisms);
		}
		case SASL_AUTH:
			return new SaslAuthMessage(decodeString(buffer, codec), decodeBytes(buffer, codec));
		case SASL_CHALLENGE:
			return new SaslChallengeMessage(decodeBytes(buffer, codec));
		case SASL_SUCCESS:
			return new SaslSuccessMessage();
		case SASL_FAILURE:
			return new SaslFailureMessage(decodeCause(buffer, codec));
		case SASL_ABORT:
			return new SaslAbortMessage();
		case ENDPOINT_OPEN:
			return new EndpointOpenMessage(decodeServiceId(buffer, codec), decodeParameters(buffer, codec));
		case ENDPOINT_OPEN_ACK:
			return new EndpointOpenAckMessage(decodeServiceId(buffer, codec), decodeEndpointId(buffer, codec),
					decodeParameters(buffer, codec));
		case ENDPOINT_CLOSE:
			return new EndpointCloseMessage(decodeEndpointId(buffer, codec));
		case ENDPOINT_FAILURE:
			return new EndpointFailureMessage(decodeServiceId(buffer, codec), decodeEndpointId(buffer, codec),
					decodeCause(buffer, codec));
		// Reached only for a MessageType constant not listed above.
		default:
			throw new ServiceWireCodecException("no body layout for " + type);
		}
	}

	@Override
	public void formatMessage(ChannelBuffer buffer, IServiceWireCodec codec, IServiceWireMessage message)
			throws ServiceWireCodecException {
		// The casts rely on each message class reporting its own type from getType.
		switch (message.getType()) {
		case CONNECT:
			encodeParameters(buffer, codec, ((ConnectMessage) message).getParameters());
			break;
		case CONNECT_ACK:
			encodeParameters(buffer, codec, ((ConnectAckMessage) message).getParameters());
			break;
		case DISCONNECT:
			encodeCause(buffer, codec, ((DisconnectMessage) message).getCause());
			break;
		case KEEP_ALIVE:
		// These types have no body; parseMessage builds a fresh empty message for each.
		case START_TLS:
		case SASL_SUCCESS:
		case SASL_ABORT:
			break;
		case SASL_NEGOTIATE: {
			String[] mechanisms = ((SaslNegotiateMessage) message).getMechanisms();
			// The count is written as a bare size with no presence flag, matching the decodeSize
			// read in parseMessage.
			codec.encodeSize(buffer, mechanisms.length);
			for (String mechanism : mechanisms)
				encodeString(buffer, codec, mechanism);
			break;
		}
		case SASL_AUTH: {
			SaslAuthMessage auth = (SaslAuthMessage) message;
			encodeString(buffer, codec, auth.getMechanism());
			encodeBytes(buffer, codec, auth.getInitialResponse());
			break;
		}
		case SASL_CHALLENGE:
			encodeBytes(buffer, codec, ((SaslChallengeMessage) message).getChallenge());
			break;
		case SASL_FAILURE:
			encodeCause(buffer, codec, ((SaslFailureMessage) message).getCause());
			break;
		case ENDPOINT_OPEN: {
			EndpointOpenMessage open = (EndpointOpenMessage) message;
			encodeServiceId(buffer, codec, open.getServiceId());
			encodeParameters(buffer, codec, open.getParameters());
			break;
		}
		case ENDPOINT_OPEN_ACK: {
			EndpointOpenAckMessage ack = (EndpointOpenAckMessage) message;
			encodeServiceId(buffer, codec, ack.getServiceId());
			encodeEndpointId(buffer, codec, ack.getEndpointId());
			encodeParameters(buffer, codec, ack.getParameters());
			break;
		}
		case ENDPOINT_CLOSE:
			encodeEndpointId(buffer, codec, ((EndpointCloseMessage) message).getEndpointId());
			break;
		case ENDPOINT_FAILURE: {
			EndpointFailureMessage failure = (EndpointFailureMessage) message;
			encodeServiceId(buffer, codec, failure.getServiceId());
			encodeEndpointId(buffer, codec, failure.getEndpointId());
			encodeCause(buffer, codec, failure.getCause());
			break;
		}
		default:
			throw new ServiceWireCodecException("no body layout for " + message.getType());
		}
	}

	/**
	 * Writes the flag and returns it so callers write the value only when present; a null value
	 * costs a single false boolean.
	 */
	private static boolean encodePresence(ChannelBuffer buffer, IServiceWireCodec codec, Object value) {
		codec.encodeBoolean(buffer, value != null);
		return value != null;
	}

	private static void encodeString(ChannelBuffer buffer, IServiceWireCodec codec, String value)
			throws ServiceWireCodecException {
		if (encodePresence(buffer, codec, value))
			codec.encodeString(buffer, value);
	}

	private static String decodeString(ChannelBuffer buffer, IServiceWireCodec codec)
			throws ServiceWireCodecException {
		// A false flag returns null without reading any further, leaving the buffer at the next
		// field.
		return codec.decodeBoolean(buffer) ? codec.decodeString(buffer) : null;
	}

	private static void encodeBytes(ChannelBuffer buffer, IServiceWireCodec codec, byte[] value)
			throws ServiceWireCodecException {
		if (encodePresence(buffer, codec, value))
			codec.encodeBytes(buffer, value);
	}

	private static byte[] decodeBytes(ChannelBuffer buffer, IServiceWireCodec codec)
			throws ServiceWireCodecException {
		return codec.decodeBoolean(buffer) ? codec.decodeBytes(buffer) : null;
	}

	private static void encodeParameters(ChannelBuffer buffer, IServiceWireCodec codec, Map<String, ?> value)
			throws ServiceWireCodecException {
		if (encodePresence(buffer, codec, value))
			codec.encodeParameters(buffer, value);
	}

	private static Map<String, Object> decodeParameters(ChannelBuffer buffer, IServiceWireCodec codec)
			throws ServiceWireCodecException {
		return codec.decodeBoolean(buffer) ? codec.decodeParameters(buffer) : null;
	}

	private static void encodeServiceId(ChannelBuffer buffer, IServiceWireCodec codec, ServiceId value)
			throws ServiceWireCodecException {
		// A service id travels as its name, so an id whose name is null is written like a null id
		// and reads back as null.
		encodeString(buffer, codec, value != null ? value.getName() : null);
	}

	private static ServiceId decodeServiceId(ChannelBuffer buffer, IServiceWireCodec codec)
			throws ServiceWireCodecException {
		String name = decodeString(buffer, codec);
		return name != null ? new ServiceId(name) : null;
	}

	private static void encodeEndpointId(ChannelBuffer buffer, IServiceWireCodec codec, EndpointId value) {
		if (encodePresence(buffer, codec, value))
			codec.encodeEndpointId(buffer, value);
	}

	private static EndpointId decodeEndpointId(ChannelBuffer buffer, IServiceWireCodec codec) {
		return codec.decodeBoolean(buffer) ? codec.decodeEndpointId(buffer) : null;
	}

	private static void encodeCause(ChannelBuffer buffer, IServiceWireCodec codec, Throwable cause)
			throws ServiceWireCodecException {
		// The class name is written bare, since getClass never returns null; the message is
		// flagged because getMessage may be null. No stack trace or nested cause is written.
		if (encodePresence(buffer, codec, cause)) {
			codec.encodeString(buffer, cause.getClass().getName());
			encodeString(buffer, codec, cause.getMessage());
		}
	}

	/**
	 * The resolver makes the throwable; with none, or where it gives null, it is a
	 * {@link ServiceWireException} with the peer's message.
	 */
	private Throwable decodeCause(ChannelBuffer buffer, IServiceWireCodec codec) throws ServiceWireCodecException {
		// Reads in encodeCause's order: the flag, the bare class name, then the flagged message.
		if (!codec.decodeBoolean(buffer))
			return null;
		String className = codec.decodeString(buffer);
		String message = decodeString(buffer, codec);
		Throwable cause = throwableResolver != null ? throwableResolver.resolve(className, message) : null;
		// For example, a peer's IllegalStateException with message "x" and no resolver comes back
		// as a ServiceWireException with message "x", and its class name is dropped.
		return cause != null ? cause : new ServiceWireException(message);
	}
}
