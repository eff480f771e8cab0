/*
 * Turns protocol primitives into bytes on a Netty buffer and back, and each decode consumes
 * exactly what the matching encode wrote, so fields must be read in the order they were written.
 * Strings, byte arrays and parameter maps are built on encodeSize and decodeSize. Lengths read
 * from the wire are checked against the readable bytes before use.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The codec the protocol runs on: sizes are unsigned base-128 varints, low group first; shorts and
 * endpoint ids are big-endian; byte arrays and UTF-8 strings are a size and the bytes; a parameter
 * map is a count and per entry a key string, a type tag and the value.
 */
public class ServiceWireCodec implements IServiceWireCodec {

	/**
	 * The codec version.
	 */
	public static final int VERSION = 1;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte STRING = 0;
	private static final byte INTEGER = 1;
	private static final byte LONG = 2;
	private static final byte BOOLEAN = 3;

	@Override
	public void encodeSize(ChannelBuffer buffer, long size) throws ServiceWireCodecException {
		if (size < 0)
			throw new ServiceWireCodecException("negative size " + size);
		// Emits seven bits per byte, setting the high bit while more follow; 300 becomes 0xAC (low
		// bits 44 plus the flag) then 0x02, and zero is the single byte 0x00.
		while (size > 0x7F) {
			buffer.writeByte((int) (size & 0x7F) | 0x80);
			size >>>= 7;
		}
		buffer.writeByte((int) size);
	}

	/**
	 * Ten groups at most; bits past 64 are lost, so a long run of set bits decodes negative.
	 */
	@Override
	public long decodeSize(ChannelBuffer buffer) throws ServiceWireCodecException {
		long size = 0;
		for (int shift = 0; shift < 70; shift += 7) {
			byte b = buffer.readByte();
			// Each group is ORed in at its shift, so 0xAC 0x02 decodes to 44 | 2 << 7 = 300;
			// Netty's readByte throws IndexOutOfBoundsException if the data ends mid-value.
			size |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return size;
		}
		throw new ServiceWireCodecException("size too long");
	}

	@Override
	public void encodeShort(ChannelBuffer buffer, short value) {
		buffer.writeShort(value);
	}

	@Override
	public short decodeShort(ChannelBuffer buffer) {
		return buffer.readShort();
	}

	@Override
	public void encodeBoolean(ChannelBuffer buffer, boolean value) {
		buffer.writeByte(value ? 1 : 0);
	}

	@Override
	public boolean decodeBoolean(ChannelBuffer buffer) {
		return buffer.readByte() != 0;
	}

	@Override
	public void encodeEndpointId(ChannelBuffer buffer, EndpointId endpointId) {
		buffer.writeInt(endpointId.getValue());
	}

	@Override
	public EndpointId decodeEndpointId(ChannelBuffer buffer) {
		return new EndpointId(buffer.readInt());
	}

	@Override
	public void encodeBytes(ChannelBuffer buffer, byte[] bytes) throws ServiceWireCodecException {
		encodeSize(buffer, bytes.length);
		buffer.writeBytes(bytes);
	}

	@Override
	public byte[] decodeBytes(ChannelBuffer buffer) throws ServiceWireCodecException {
		long size = decodeSize(buffer);
		// Checking the bound before allocating keeps the int cast below from overflowing and stops
		// a bad length from requesting a huge array.
		if (size < 0 || size > buffer.readableBytes())
			throw new ServiceWireCodecException("size " + size + " past the end of the data");
		byte[] bytes = new byte[(int) size];
		buffer.readBytes(bytes);
		return bytes;
	}

	@Override
	public void encodeString(ChannelBuffer buffer, String value) throws ServiceWireCodecException {
		encodeBytes(buffer, value.getBytes(UTF8));
	}

	@Override
	public String decodeString(ChannelBuffer buffer) throws ServiceWireCodecException {
		return new String(decodeBytes(buffer), UTF8);
	}

	@Override
	public void encodeParameters(ChannelBuffer buffer, Map<String, ?> parameters) throws ServiceWireCodecException {
		// An empty map writes just the count byte 0x00; entries follow in the map's own iteration
		// order.
		encodeSize(buffer, parameters.size());
		for (Map.Entry<String, ?> entry : parameters.entrySet()) {
			encodeString(buffer, entry.getKey());
			Object value = entry.getValue();
			// Integers and longs go as fixed 4 and 8 byte big-endian values, booleans as one byte;
			// a null value matches no branch and fails below, after any earlier entries were
			// already written.
			if (value instanceof String) {
				buffer.writeByte(STRING);
				encodeString(buffer, (String) value);
			} else if (value instanceof Integer) {
				buffer.writeByte(INTEGER);
				buffer.writeInt((Integer) value);
			} else if (value instanceof Long) {
				buffer.writeByte(LONG);
				buffer.writeLong((Long) value);
			} else if (value instanceof Boolean) {
				buffer.writeByte(BOOLEAN);
				encodeBoolean(buffer, (Boolean) value);
			} else {
				throw new ServiceWireCodecException("unsupported value of parameter " + entry.getKey());
			}
		}
	}

	@Override
	public Map<String, Object> decodeParameters(ChannelBuffer buffer) throws ServiceWireCodecException {
		long count = decodeSize(buffer);
		// every entry takes at least three bytes, so a larger count runs past the data
		if (count < 0 || count > buffer.readableBytes())
			throw new ServiceWireCodecException("parameter count " + count + " past the end of the data");
		// LinkedHashMap keeps the wire order; a repeated key keeps the last value read.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		for (long i = 0; i < count; i++) {
			String key = decodeString(buffer);
			byte type = buffer.readByte();
			switch (type) {
			case STRING:
				parameters.put(key, decodeString(buffer));
				break;
			case INTEGER:
				parameters.put(key, buffer.readInt());
				break;
			case LONG:
				parameters.put(key, buffer.readLong());
				break;
			case BOOLEAN:
				parameters.put(key, decodeBoolean(buffer));
				break;
			default:
				throw new ServiceWireCodecException("unknown type " + type + " of parameter " + key);
			}
		}
		return parameters;
	}
}
