package com._1c.v8.swp.internal.netty;

/**
 * Состояния декодера
 */
public enum MessageDecoderState {

    /**
     * Состояние чтения типа сообщения.
     */
    READ_MESSAGE_TYPE,
    
    /**
     * Состояние чтения длины сообщения.
     */
    READ_MESSAGE_LENGTH,
    
    /**
     * Состояние чтения тела сообщения.
     */
    READ_MESSAGE_BODY,
}
