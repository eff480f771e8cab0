package com._1c.v8.swp;

import java.net.SocketAddress;

/**
 * Server side: listens for connections.
 */
public interface IServiceWireServer {

	/**
	 * Listens on an address.
	 * @param address the address.
	 * @return completes when the listening socket closes.
	 * @throws ServiceWireException if the address can't be bound.
	 */
	IServiceWireFuture bind(SocketAddress address) throws ServiceWireException;

	/**
	 * Closes every listening socket and releases the server's resources.
	 */
	void shutdown();
}
