package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Keeps an idle connection alive.
 */
public class KeepAliveMessage implements IServiceWireMessage {

	/**
	 * Carries no data; the type alone is the message.
	 */
	@Override
	public MessageType getType() {
		return MessageType.KEEP_ALIVE;
	}
}
