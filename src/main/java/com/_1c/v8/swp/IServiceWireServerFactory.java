package com._1c.v8.swp;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Creates servers.
 */
public interface IServiceWireServerFactory {

	/**
	 * @param executor runs the server's I/O threads.
	 * @param timer drives idle timeouts, may be null.
	 * @param saslProperties SASL settings, or null for a server that asks no authentication.
	 * @param sslContextFactory makes the TLS context for STARTTLS, may be null.
	 * @param properties transport settings and connection parameters.
	 * @return a new server.
	 */
	IServiceWireServer createServer(Executor executor, Timer timer, SaslProperties saslProperties,
			ISslContextFactory sslContextFactory, Properties properties);
}
