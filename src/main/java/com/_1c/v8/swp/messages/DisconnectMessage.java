package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Tells the peer the connection is closing, with the cause if there is one.
 */
public class DisconnectMessage implements IServiceWireMessage {

	private final Throwable cause;

	public DisconnectMessage() {
		this(null);
	}

	public DisconnectMessage(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public MessageType getType() {
		return MessageType.DISCONNECT;
	}

	/**
	 * Null when the message was made without a cause.
	 */
	public Throwable getCause() {
		return cause;
	}
}
