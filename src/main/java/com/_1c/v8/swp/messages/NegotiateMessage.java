package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * The first 8 bytes a client sends: the magic, then the protocol and codec versions it asks for.
 */
public class NegotiateMessage implements IServiceWireMessage {

	/**
	 * The magic of the protocol.
	 */
	public static final int MAGIC = 0x1C535750;

	private final int magic;
	private final int protocolVersion;
	private final int codecVersion;

	/**
	 * Uses MAGIC. A version above 65535 keeps only its low 16 bits when formatted, so 65536 goes
	 * out as 0.
	 */
	public NegotiateMessage(int protocolVersion, int codecVersion) {
		this(MAGIC, protocolVersion, codecVersion);
	}

	/**
	 * A message as read, whatever its magic.
	 */
	public NegotiateMessage(int magic, int protocolVersion, int codecVersion) {
		// The magic is not checked here, so a mismatched value can be read and reported.
		this.magic = magic;
		this.protocolVersion = protocolVersion;
		this.codecVersion = codecVersion;
	}

	@Override
	public MessageType getType() {
		return MessageType.NEGOTIATE;
	}

	public int getMagic() {
		return magic;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public int getCodecVersion() {
		return codecVersion;
	}

	@Override
	public String toString() {
		return MessageType.NEGOTIATE + "[magic=0x" + Integer.toHexString(magic) + ", protocol=" + protocolVersion
				+ ", codec=" + codecVersion + "]";
	}
}
