/*
 * A SASL_AUTH message holding the chosen mechanism name and the initial response bytes; the array
 * is kept and returned as the same reference, so changing it afterwards changes the message.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Starts a SASL exchange.
 */
public class SaslAuthMessage implements IServiceWireMessage {

	private final String mechanism;
	private final byte[] initialResponse;

	public SaslAuthMessage(String mechanism, byte[] initialResponse) {
		this.mechanism = mechanism;
		this.initialResponse = initialResponse;
	}

	@Override
	public MessageType getType() {
		return MessageType.SASL_AUTH;
	}

	public String getMechanism() {
		return mechanism;
	}

	public byte[] getInitialResponse() {
		return initialResponse;
	}
}
