/*
 * A SASL_ABORT message; it carries no data, only its type.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Abandons a SASL exchange.
 */
public class SaslAbortMessage implements IServiceWireMessage {

	@Override
	public MessageType getType() {
		return MessageType.SASL_ABORT;
	}
}
