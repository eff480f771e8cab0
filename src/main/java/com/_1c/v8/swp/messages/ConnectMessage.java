/*
 * A CONNECT message holding the client's connection parameters; the constructor keeps the caller's
 * map reference, so later changes to that map show through getParameters.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

import java.util.Map;

/**
 * Opens a connection with the client's connection parameters.
 */
public class ConnectMessage implements IServiceWireMessage {

	private final Map<String, ?> parameters;

	public ConnectMessage(Map<String, ?> parameters) {
		this.parameters = parameters;
	}

	@Override
	public MessageType getType() {
		return MessageType.CONNECT;
	}

	public Map<String, ?> getParameters() {
		return parameters;
	}
}
