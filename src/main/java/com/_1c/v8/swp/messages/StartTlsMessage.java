package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Asks for, and confirms, the switch to TLS.
 */
public class StartTlsMessage implements IServiceWireMessage {

	/**
	 * Carries no fields; the same type serves as both request and confirmation.
	 */
	@Override
	public MessageType getType() {
		return MessageType.START_TLS;
	}
}
