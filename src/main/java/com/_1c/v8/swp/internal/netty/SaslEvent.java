package com._1c.v8.swp.internal.netty;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;

/**
 * Событие SASL
 */
public final class SaslEvent implements ChannelEvent {

    /**
     * Тип события
     */
    public enum EventType {
        /**
         * Успешная авторизация
         */
        SUCCESS,

        /**
         * Неудачная аутентификация
         */
        FAILURE,

        /**
         * Очистка канала
         */
        CLEANUP
    }

    private final Channel channel;
    private final ChannelFuture future;
    private final EventType type;
    /**
     * Set only for FAILURE; null for SUCCESS and CLEANUP.
     */
    private final Throwable cause;

    /**
     * Создать событие успешной авторизации
     * @param channel канал
     * @return событие
     */
    public static SaslEvent success(Channel channel) {
        return new SaslEvent(EventType.SUCCESS, channel, null);
    }

    /**
     * Очистка ресурсов канала
     * @param channel канал
     * @return событие
     */
    public static ChannelEvent cleanup(Channel channel) {
        // Returns the base ChannelEvent type, unlike the other factories; callers needing getType
        // must cast.
        return new SaslEvent(EventType.CLEANUP, channel, null);
    }

    /**
     * Создать событие неуспешной авторизации
     * @param channel канал
     * @param cause причина
     * @return событие
     */
    public static SaslEvent failure(Channel channel, Throwable cause) {

        return new SaslEvent(EventType.FAILURE, channel, cause);
    }

    @Override
    public Channel getChannel() {

        return channel;
    }

    @Override
    public ChannelFuture getFuture() {

        return future;
    }

    /**
     * Тип события
     * @return тип события
     */
    public EventType getType() {

        return type;
    }

    /**
     * Причина ошибки авторизации (в случае неудачи)
     * @return ошибка авторизации
     */
    public Throwable getCause() {
        return cause;
    }

    private SaslEvent(EventType type, Channel channel, Throwable cause) {

        this.type = type;
        this.channel = channel;
        // The event carries an already-succeeded future because it is only a notification inside
        // the pipeline and nothing waits on it.
        this.future = Channels.succeededFuture(channel);
        this.cause = cause;
    }

}
