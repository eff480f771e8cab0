/*
 * Accepts protocol connections. The constructor configures a netty ServerBootstrap that uses the
 * executor for both boss and worker threads, with a ServerChannelPipelineFactory receiving the
 * idle timer, format factory, compression support, handler registry factory, connection
 * parameters, SASL properties and SSL context factory. Each bind opens one listening channel and
 * returns a future that completes when that channel closes. shutdown stops the timer, closes every
 * bound channel and waits for them, then releases the bootstrap's resources. Both methods
 * synchronize on the instance.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireBindException;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.compression.CompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;

import java.net.SocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.Timer;

public class Server implements IServiceWireServer {

    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    private final ServerBootstrap bootstrap;
    private final Properties properties;
    private final ChannelGroup channelGroup = new DefaultChannelGroup();

    private final Timer idleTimer;

    /**
     * @param executor {@link Executor}
     * @param idleTimer {@link Timer}
     * @param formatFactory {@link IServiceWireFormatFactory}
     * @param handlerRegistryFactory {@link IServiceWireHandlerRegistryFactory}
     * @param properties  параметры настройки
     */
    public Server(final Executor executor, final Timer idleTimer,
            final IServiceWireFormatFactory formatFactory,
            final IServiceWireHandlerRegistryFactory handlerRegistryFactory,
            final SaslProperties saslProperties,
            final ISslContextFactory sslContextFactory,
            final Properties properties) {

        // saslProperties and sslContextFactory are not checked here; they reach the pipeline
        // factory as given, null included.
        if (executor == null)
            throw new IllegalArgumentException("executor can`t be null");
        if (idleTimer == null)
            throw new IllegalArgumentException("idleTimer can`t be null");
        if (formatFactory == null)
            throw new IllegalArgumentException("formatFactory can`t be null");
        if (handlerRegistryFactory == null)
            throw new IllegalArgumentException("handlerRegistryFactory can`t be null");
        if (properties == null)
            throw new IllegalArgumentException("properties can`t be null");

        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));
        this.properties = properties;
        // настроить бутстрап
        Utils.setupBootstrapProperties(bootstrap, this.properties);
        // таймер
        this.idleTimer = idleTimer;
        // параметры протокола
        Map<String, ?> protocolParameters = ProtocolUtils.getConnectionParameters(properties);
        // установка конструктора сессий
        bootstrap.setPipelineFactory(new ServerChannelPipelineFactory(idleTimer, formatFactory,
                new CompressionSupportFactory(), handlerRegistryFactory, protocolParameters, saslProperties, sslContextFactory));
    }

    @Override
    public synchronized IServiceWireFuture bind(SocketAddress address) throws ServiceWireException {

        LOGGER.info("Trying to bind to " + address);

        // This future reports when the listening channel closes, not whether the bind worked. A
        // successful bind shows as a normal return, and a failed bind shows as an exception.
        final IServiceWireFuture closeFuture = new ServiceWireFuture();

        try {
            // netty's ServerBootstrap.bind waits until the channel is bound and throws
            // ChannelException if binding fails.
            Channel channel = bootstrap.bind(address);
            channel.getCloseFuture().addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {

                    if (future.isSuccess())
                        closeFuture.setSuccess();
                    else
                        closeFuture.setFailure(future.getCause());
                }

            });

            // Only listening channels returned by bind enter this group; this class adds no
            // accepted connection to it.
            channelGroup.add(channel);

            LOGGER.info("Successeful bind to " + address);

            return closeFuture;
        }
        catch (ChannelException e) {

            LOGGER.log(Level.WARNING, "server bind failure", e);

            // On failure the warning is logged and the netty exception is wrapped. The channel
            // never reaches the group, so shutdown has nothing to close for it.
            throw new ServiceWireBindException(e);
        }
    }

    @Override
    public synchronized void shutdown() {

        LOGGER.info("Shutdown all server bindings.");

        // The timer is stopped before any channel is closed.
        idleTimer.stop();
        // Blocks, ignoring interrupts, until every bound channel has closed. This also completes
        // each future that bind returned.
        channelGroup.close().awaitUninterruptibly();
        // Runs on the calling thread and only after the close has finished, so no bound channel
        // still needs the executors when they are released.
        bootstrap.releaseExternalResources();
    }

}
