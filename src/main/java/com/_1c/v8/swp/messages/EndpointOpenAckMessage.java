/*
 * An ENDPOINT_OPEN_ACK message pairing a service with the endpoint id it was given and the
 * parameters the server accepted. Nothing is checked or copied: the parameters map is the caller's
 * reference and may be null, and each getter returns what the constructor received.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Map;

/**
 * Confirms an open endpoint with the parameters the server accepted, or null.
 */
public class EndpointOpenAckMessage implements IServiceWireMessage {

	private final ServiceId serviceId;
	private final EndpointId endpointId;
	private final Map<String, ?> parameters;

	public EndpointOpenAckMessage(ServiceId serviceId, EndpointId endpointId, Map<String, ?> parameters) {
		this.serviceId = serviceId;
		this.endpointId = endpointId;
		this.parameters = parameters;
	}

	@Override
	public MessageType getType() {
		return MessageType.ENDPOINT_OPEN_ACK;
	}

	public ServiceId getServiceId() {
		return serviceId;
	}

	public EndpointId getEndpointId() {
		return endpointId;
	}

	public Map<String, ?> getParameters() {
		return parameters;
	}
}
