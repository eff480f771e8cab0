package com._1c.v8.swp.endpoints;

/**
 * Creates a server connection's registry of services.
 */
public interface IServiceWireHandlerRegistryFactory {

	/**
	 * Called once for each server connection, so endpoint ids and their services are kept
	 * separately per connection.
	 */
	IServiceWireHandlerRegistry createRegistry();
}
