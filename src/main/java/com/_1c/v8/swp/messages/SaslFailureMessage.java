/*
 * A SASL_FAILURE message carrying the failure's cause, which is stored as passed and may be null.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Ends a SASL exchange, or refuses unauthenticated traffic.
 */
public class SaslFailureMessage implements IServiceWireMessage {

	private final Throwable cause;

	public SaslFailureMessage(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public MessageType getType() {
		return MessageType.SASL_FAILURE;
	}

	public Throwable getCause() {
		return cause;
	}
}
