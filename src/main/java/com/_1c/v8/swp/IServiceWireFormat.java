package com._1c.v8.swp;

import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Lays out message types and message bodies on the wire.
 */
public interface IServiceWireFormat {

	/**
	 * Returns a codec that matches this format's codec version.
	 */
	IServiceWireCodec createCodec() throws ServiceWireCodecException;

	/**
	 * @return the protocol version, as NEGOTIATE carries it.
	 */
	int getVersion();

	/**
	 * @return the codec version, as NEGOTIATE carries it.
	 */
	int getCodecVersion();

	/**
	 * Reads the type that comes before every body. A value that matches no type throws.
	 */
	MessageType decodeType(ChannelBuffer buffer, IServiceWireCodec codec) throws ServiceWireCodecException;

	/**
	 * Must mirror decodeType exactly, or the peer reads the wrong type.
	 */
	void encodeType(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type);

	/**
	 * Reads a message body.
	 * @param buffer the body.
	 * @param codec the codec.
	 * @param type the message type.
	 * @return the message.
	 * @throws ServiceWireCodecException if the body is malformed.
	 */
	IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireCodec codec, MessageType type)
			throws ServiceWireCodecException;

	/**
	 * Writes a message body.
	 * @param buffer where the body goes.
	 * @param codec the codec.
	 * @param message the message.
	 * @throws ServiceWireCodecException if the message can't be written.
	 */
	void formatMessage(ChannelBuffer buffer, IServiceWireCodec codec, IServiceWireMessage message)
			throws ServiceWireCodecException;
}
