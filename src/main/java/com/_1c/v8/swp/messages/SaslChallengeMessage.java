package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Carries a step of a SASL exchange either way.
 */
public class SaslChallengeMessage implements IServiceWireMessage {

	private final byte[] challenge;

	/**
	 * The array is kept without copying it, so later changes by the caller show in the message.
	 */
	public SaslChallengeMessage(byte[] challenge) {
		this.challenge = challenge;
	}

	@Override
	public MessageType getType() {
		return MessageType.SASL_CHALLENGE;
	}

	public byte[] getChallenge() {
		return challenge;
	}
}
