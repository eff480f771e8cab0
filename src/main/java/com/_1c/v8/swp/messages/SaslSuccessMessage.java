package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Ends a SASL exchange with success.
 */
public class SaslSuccessMessage implements IServiceWireMessage {

	/**
	 * Carries no fields, so the message type alone is its whole content.
	 */
	@Override
	public MessageType getType() {
		return MessageType.SASL_SUCCESS;
	}
}
