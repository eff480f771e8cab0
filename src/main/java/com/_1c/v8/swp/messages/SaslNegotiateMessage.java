package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Asks for, and answers with, the SASL mechanisms the server offers.
 */
public class SaslNegotiateMessage implements IServiceWireMessage {

	private final String[] mechanisms;

	/**
	 * The array is kept without copying it, so later changes to it show in the message.
	 */
	public SaslNegotiateMessage(String[] mechanisms) {
		this.mechanisms = mechanisms;
	}

	@Override
	public MessageType getType() {
		return MessageType.SASL_NEGOTIATE;
	}

	public String[] getMechanisms() {
		return mechanisms;
	}
}
