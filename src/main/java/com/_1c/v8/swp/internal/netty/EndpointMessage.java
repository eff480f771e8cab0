/*
 * Immutable message addressed to one endpoint: the target endpoint id, a short format code and a
 * payload buffer. MessageDecoderHandler builds these from incoming frames, and
 * MessageEncoderHandler writes the id and format ahead of the payload.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.messages.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Сообщение конечной точки.
 */
public class EndpointMessage implements IServiceWireMessage {

    private final EndpointId endpointId;
    private final short format;
    private final ChannelBuffer buffer;

    /**
     * Создать сообщение конечной точки.
     * @param endpointId идентификатор конечной точки-получателя сообщения.
     * @param format формат.
     * @param buffer данные сообщения.
     */
    public EndpointMessage(EndpointId endpointId, short format, ChannelBuffer buffer) {
        this.endpointId = endpointId;
        this.format = format;
        this.buffer = buffer;
    }

    @Override
    public String toString() {

        // The size shown is the buffer's current readable byte count, so it shrinks once a
        // consumer reads from the payload. A null endpointId makes this method throw
        // NullPointerException.
        return MessageType.ENDPOINT_MESSAGE + "[endpoint=" + endpointId.toString() + ", payload=" + buffer.readableBytes()
                + " bytes]";
    }

    @Override
    public MessageType getType() {
        return MessageType.ENDPOINT_MESSAGE;
    }

    public EndpointId getEndpointId() {
        return endpointId;
    }

    public short getFormat() {
        return format;
    }

    /**
     * Hands out the stored buffer itself. Reading from it moves the reader index that toString and
     * the encoder later see.
     */
    public ChannelBuffer getPayload() {
        return buffer;
    }

}
