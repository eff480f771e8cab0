/*
 * An ENDPOINT_CLOSE message that names the endpoint to close by its id; it holds nothing else, and
 * the id is stored unchecked.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;

/**
 * Closes an endpoint.
 */
public class EndpointCloseMessage implements IServiceWireMessage {

	private final EndpointId endpointId;

	public EndpointCloseMessage(EndpointId endpointId) {
		this.endpointId = endpointId;
	}

	@Override
	public MessageType getType() {
		return MessageType.ENDPOINT_CLOSE;
	}

	public EndpointId getEndpointId() {
		return endpointId;
	}
}
