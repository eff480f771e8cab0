/*
 * An ENDPOINT_OPEN message naming the service to open and the parameters asked for; both are
 * stored as passed, the map as the caller's reference, and the getters return them unchanged.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Map;

/**
 * Asks to open an endpoint of a service.
 */
public class EndpointOpenMessage implements IServiceWireMessage {

	private final ServiceId serviceId;
	private final Map<String, ?> parameters;

	public EndpointOpenMessage(ServiceId serviceId, Map<String, ?> parameters) {
		this.serviceId = serviceId;
		this.parameters = parameters;
	}

	@Override
	public MessageType getType() {
		return MessageType.ENDPOINT_OPEN;
	}

	public ServiceId getServiceId() {
		return serviceId;
	}

	public Map<String, ?> getParameters() {
		return parameters;
	}
}
