package com._1c.v8.swp;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Creates connectors.
 */
public interface IServiceWireConnectorFactory {

	/**
	 * @param executor runs the connector's I/O threads.
	 * @param timer drives idle timeouts, may be null.
	 * @param properties transport settings and connection parameters.
	 * @return a new connector.
	 */
	IServiceWireConnector createConnector(Executor executor, Timer timer, Properties properties);
}
