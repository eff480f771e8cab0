package com._1c.v8.swp.messages;

import java.nio.ByteBuffer;

/**
 * The fixed form of NEGOTIATE: the magic as 4 bytes, then each version as 2 unsigned bytes, all
 * big-endian.
 */
public final class NegotiateMessageFormat {

	/**
	 * @param msg the message.
	 * @return its 8 bytes.
	 */
	public static byte[] formatMessage(NegotiateMessage msg) {
		// Each version is cast to short, so only its low 16 bits are written.
		return ByteBuffer.allocate(8).putInt(msg.getMagic()).putShort((short) msg.getProtocolVersion())
				.putShort((short) msg.getCodecVersion()).array();
	}

	/**
	 * @param bytes 8 bytes.
	 * @return the message they hold.
	 */
	public static NegotiateMessage parseMessage(byte[] bytes) {
		// Fewer than 8 bytes makes ByteBuffer throw BufferUnderflowException; extra bytes are
		// ignored. The 0xFFFF mask reads 0xFFFF as 65535, not -1.
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new NegotiateMessage(buffer.getInt(), buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF);
	}

	private NegotiateMessageFormat() {
	}
}
