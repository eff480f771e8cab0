package com._1c.v8.swp;

import java.net.SocketAddress;

/**
 * Client side: connects to servers.
 */
public interface IServiceWireConnector {

	/**
	 * Connects and runs the handshake.
	 * @param address the server's address.
	 * @return completes when the server accepts the connection, which is then in the future.
	 */
	IServiceWireFuture connect(SocketAddress address);

	/**
	 * Closes every connection and releases the connector's resources.
	 * @return completes when all connections are closed.
	 */
	IServiceWireFuture shutdown();
}
