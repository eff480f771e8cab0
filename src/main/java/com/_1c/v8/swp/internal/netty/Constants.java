package com._1c.v8.swp.internal.netty;

/**
 * Константы.
 */
public final class Constants {

    /**
     * Таймаут соединения.
     */
    public static final String CONNECT_TIMEOUT = "connectTimeoutMillis";

    /**
     * Параметр TCP_NODELAY.
     */
    public static final String TCP_NO_DELAY = "tcpNoDelay";

    /**
     * Размер буфера принимаемых данных
     */
    public static final String RECEIVE_BUFFER_SIZE = "receiveBufferSize";

    /**
     * Логгер.
     */
    public static final String LOGGER_HANDLER = "logger";

    /**
     * Хендлер согласования версии протокола.
     */
    public static final String NEGOTIATOR_HANDLER = "negotiator";

    /**
     * Хендлер SSL.
     */
    public static final String SSL_HANDLER = "ssl";

    /**
     * Хендлер декодирования сообщений.
     */
    public static final String DECODER_HANDLER = "decoder";

    /**
     * Хендлер кодирования сообщений.
     */
    public static final String ENCODER_HANDLER = "encoder";

    /**
     * Хендлер контроля простоя.
     */
    public static final String IDLE_HANDLER = "idle";

    /**
     * Хендлер обработки протокола.
     */
    public static final String PROTOCOL_HANDLER = "protocol";

    /**
     * Хендлер SASL авторизации.
     */
    public static final String SASL_HANDLER = "sasl";

    /**
     * Хендлер конечных точек.
     */
    public static final String ENDPOINT_HANDLER = "endpoint";

    /**
     * Holds only constants; never instantiated.
     */
    private Constants() {

    }

}
