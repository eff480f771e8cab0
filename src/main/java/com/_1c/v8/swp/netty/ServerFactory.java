/*
 * Builds servers from a codec factory, throwable resolver and handler registry factory kept at
 * construction. Each createServer call makes a fresh wire format factory and a netty timer, then
 * passes them with the handler registry factory and the caller's executor, SASL properties, SSL
 * context factory and properties to a new server.
 */
package com._1c.v8.swp.netty;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.IServiceWireServerFactory;
import com._1c.v8.swp.ServiceWireFormatFactory;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;
import com._1c.v8.swp.internal.netty.JavaTimer;
import com._1c.v8.swp.internal.netty.Server;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

import org.jboss.netty.util.HashedWheelTimer;

/**
 * Creates netty based servers.
 */
public class ServerFactory implements IServiceWireServerFactory {

	private final IServiceWireCodecFactory codecFactory;
	private final IServiceWireHandlerRegistryFactory handlerRegistryFactory; 
	private final IThrowableResolver throwableResolver;
	
	/**
	 * The codec factory and handler registry factory must be non-null, otherwise
	 * IllegalArgumentException names the argument; the throwable resolver is not checked.
	 */
	public ServerFactory(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver, IServiceWireHandlerRegistryFactory handlerRegistryFactory) {
		if (codecFactory == null)
			throw new IllegalArgumentException("codecFactory");
		if (handlerRegistryFactory == null)
			throw new IllegalArgumentException("handlerRegistryFactory");
		this.codecFactory = codecFactory;
		this.throwableResolver = throwableResolver;
		this.handlerRegistryFactory = handlerRegistryFactory;
	}
	
	@Override
	public IServiceWireServer createServer(Executor executor, Timer timer, SaslProperties saslProperties, ISslContextFactory sslContextFactory, Properties properties) {
		// A new format factory per server, unlike ConnectorFactory, which shares one across all
		// connectors.
		ServiceWireFormatFactory formatFactory = new ServiceWireFormatFactory(this.codecFactory, this.throwableResolver);
		// A supplied Java timer is wrapped in JavaTimer; a null timer yields a new
		// HashedWheelTimer for this server alone.
		org.jboss.netty.util.Timer nettyTimer = timer != null ? new JavaTimer(timer) : new HashedWheelTimer();
		return new Server(executor, nettyTimer, formatFactory, this.handlerRegistryFactory, saslProperties, sslContextFactory, properties);
	}

}
