/*
 * Opens client TCP connections through a netty ClientBootstrap whose pipelines come from
 * ClientChannelPipelineFactory, then wraps each connected channel in a Connection and returns that
 * connection's handshake future. The constructor rejects null arguments, applies bootstrap options
 * from the properties and sets a connect timeout that defaults to 2000 ms. Each successfully
 * connected channel goes into one shared ChannelGroup. shutdown closes that whole group, reports
 * the outcome through its own future, then stops the idle timer and releases the bootstrap's
 * executors.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.FailedServiceWireFuture;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.compression.CompressionSupportFactory;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.ChannelGroupFutureListener;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.Timer;

/**
 * Netty реализация коннектора к серверу.
 */
public class Connector implements IServiceWireConnector {

    private static final Logger LOGGER = Logger.getLogger(Connector.class.getName());

    private final ClientBootstrap bootstrap;
    private final Properties properties;
    /**
     * Holds every channel that connect opened so that shutdown can close them with a single call;
     * a DefaultChannelGroup drops a channel by itself once that channel closes.
     */
    private final ChannelGroup channels = new DefaultChannelGroup();
    /**
     * The same Timer instance goes to the pipeline factory. shutdown calls stop on this instance
     * itself, not on a copy.
     */
    private final Timer idleTimer;

    public Connector(
            final Executor executor,
            final Timer timer,
            final IServiceWireFormatFactory formatFactory,
            final Properties properties) {

        // The arguments are checked before any netty object is created, so a rejected call leaves
        // no bootstrap or executor in use.
        if (timer == null)
            throw new IllegalArgumentException("timer");
        if (executor == null)
            throw new IllegalArgumentException("executor");
        if (formatFactory == null)
            throw new IllegalArgumentException("formatFactory");
        if (properties == null)
            throw new IllegalArgumentException("properties");

        this.idleTimer = timer;
        // The one executor supplies both the boss threads and the worker threads of the NIO
        // channel factory.
        this.bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(executor, executor));
        this.properties = properties;
        // настроить бутстрап
        Utils.setupBootstrapProperties(bootstrap, this.properties);
        // параметры
        int connectTimeout =
                Integer.parseInt(properties.getProperty(ProtocolConstants.getProtocolParameterName("connect.timeout"),
                        Integer.toString(2000)));
        // The timeout is in milliseconds. If the property is absent, the text "2000" is parsed to
        // 2000. A value that is not a number makes parseInt throw NumberFormatException out of the
        // constructor.
        bootstrap.setOption(Constants.CONNECT_TIMEOUT, connectTimeout);

        // The parameters are read once here and passed to the pipeline factory, so every channel
        // built later receives the same map.
        Map<String, ?> parameters = ProtocolUtils.getConnectionParameters(properties);
        // установка конструктора сессий
        bootstrap.setPipelineFactory(new ClientChannelPipelineFactory(idleTimer, formatFactory, new CompressionSupportFactory(), parameters));
    }

    @Override
    public IServiceWireFuture connect(SocketAddress address) {

        if (address == null)
            throw new IllegalArgumentException("address");

        LOGGER.info("Trying to connect to " + address.toString());

        ChannelFuture channelFuture = bootstrap.connect(address);

        // Blocks the calling thread, ignoring interrupts, until the connect succeeds, fails or
        // reaches the connect timeout set above.
        channelFuture.awaitUninterruptibly();

        // A failed connect does not throw. It returns an already-failed future that carries the
        // netty cause, and the channel is never added to the group.
        if (!channelFuture.isSuccess()) {
            return new FailedServiceWireFuture(null,
                                               new ServiceWireConnectionException(channelFuture.getCause()));
        }

        Channel channel = channelFuture.getChannel();
        Connection connection = new Connection(channel);

        // The channel joins the group before the handshake starts, so shutdown also closes
        // channels whose handshake is still running.
        channels.add(channel);

        LOGGER.info("Connection established successfully: " + channel.toString());

        // The caller's future follows the protocol handshake, not the TCP connect that has already
        // finished.
        return connection.handshake();
    }

    @Override
    public IServiceWireFuture shutdown() {

        LOGGER.info("Shutdown all connections.");

        // Returned at once and completed later by the listener, so the caller must wait on it to
        // know when closing has finished.
        final IServiceWireFuture resultFuture = new ServiceWireFuture();

        ChannelGroupFuture future = channels.close();
        future.addListener(new ChannelGroupFutureListener() {
            @Override
            public void operationComplete(ChannelGroupFuture future) throws Exception {

                if (future.isCompleteSuccess()) {
                    resultFuture.setSuccess();
                }
                else {
                    Throwable cause = null;

                    // Stops at the first failed close the iterator yields. When several channels
                    // fail, only that one cause is reported.
                    Iterator<ChannelFuture> iterator = future.iterator();
                    while (cause == null && iterator.hasNext()) {
                        ChannelFuture channelFuture = iterator.next();
                        if (!channelFuture.isSuccess())
                            cause = channelFuture.getCause();
                    }

                    resultFuture.setFailure(cause);

                }

                // The timer is stopped and bootstrap resources released whether or not every
                // channel closed cleanly, so the connector cannot connect again afterwards. The
                // release runs on a thread of its own: this listener may run on a netty I/O thread,
                // from which netty refuses to release its executors.
                idleTimer.stop();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bootstrap.releaseExternalResources();
                    }
                }).start();
            }
        });

        return resultFuture;
    }

}
