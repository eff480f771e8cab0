package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Encodes and decodes the primitives of the protocol's messages. A decode reads from the buffer's
 * reader index and an encode writes at its writer index.
 */
public interface IServiceWireCodec {

	/**
	 * @param buffer where to write.
	 * @param size a size of zero or more.
	 * @throws ServiceWireCodecException for a negative size.
	 */
	void encodeSize(ChannelBuffer buffer, long size) throws ServiceWireCodecException;

	/**
	 * Reads one size written by encodeSize, advancing the reader index.
	 */
	long decodeSize(ChannelBuffer buffer) throws ServiceWireCodecException;

	void encodeShort(ChannelBuffer buffer, short value);

	short decodeShort(ChannelBuffer buffer);

	void encodeBoolean(ChannelBuffer buffer, boolean value);

	boolean decodeBoolean(ChannelBuffer buffer);

	void encodeEndpointId(ChannelBuffer buffer, EndpointId endpointId);

	/**
	 * Reads the id as encodeEndpointId wrote it.
	 */
	EndpointId decodeEndpointId(ChannelBuffer buffer);

	/**
	 * Writes the length as a size, then the bytes, so decodeBytes can read them back.
	 */
	void encodeBytes(ChannelBuffer buffer, byte[] bytes) throws ServiceWireCodecException;

	byte[] decodeBytes(ChannelBuffer buffer) throws ServiceWireCodecException;

	void encodeString(ChannelBuffer buffer, String value) throws ServiceWireCodecException;

	String decodeString(ChannelBuffer buffer) throws ServiceWireCodecException;

	/**
	 * @param buffer where to write.
	 * @param parameters values of type String, Integer, Long or Boolean.
	 * @throws ServiceWireCodecException for a value of another type.
	 */
	void encodeParameters(ChannelBuffer buffer, Map<String, ?> parameters) throws ServiceWireCodecException;

	/**
	 * ServiceWireCodec returns the entries in the order they were written, with each value as the
	 * boxed type of its tag.
	 */
	Map<String, Object> decodeParameters(ChannelBuffer buffer) throws ServiceWireCodecException;
}
