/*
 * Builds connectors that all share one wire format factory, made once in the constructor from the
 * codec factory and throwable resolver. Each call hands a new connector the caller's executor and
 * properties plus a netty timer.
 */
package com._1c.v8.swp.netty;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireConnectorFactory;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.ServiceWireFormatFactory;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.internal.netty.Connector;
import com._1c.v8.swp.internal.netty.JavaTimer;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

import org.jboss.netty.util.HashedWheelTimer;

/**
 * Creates netty based connectors.
 */
public class ConnectorFactory implements IServiceWireConnectorFactory {

	private final IServiceWireFormatFactory formatFactory;
	
	public ConnectorFactory(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver) {
		// Only the codec factory is checked for null; the throwable resolver is passed to the
		// format factory as given.
		if (codecFactory == null)
			throw new IllegalArgumentException("codecFactory");
		this.formatFactory = new ServiceWireFormatFactory(codecFactory, throwableResolver);
	}
	
	@Override
	public IServiceWireConnector createConnector(Executor executor, Timer timer, Properties properties) {
		// A supplied Java timer is adapted through JavaTimer; without one, each connector gets its
		// own new HashedWheelTimer.
		org.jboss.netty.util.Timer nettyTimer = timer != null ? new JavaTimer(timer) : new HashedWheelTimer();
		return new Connector(executor, nettyTimer, this.formatFactory, properties);
	}

}
