/*
 * A CONNECT_ACK message holding the server's connection parameters; the constructor keeps the
 * caller's map reference, so later changes to that map show through getParameters.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

import java.util.Map;

/**
 * Accepts a connection with the server's connection parameters.
 */
public class ConnectAckMessage implements IServiceWireMessage {

	private final Map<String, ?> parameters;

	public ConnectAckMessage(Map<String, ?> parameters) {
		this.parameters = parameters;
	}

	@Override
	public MessageType getType() {
		return MessageType.CONNECT_ACK;
	}

	public Map<String, ?> getParameters() {
		return parameters;
	}
}
