/*
 * Splits the inbound byte stream into protocol messages with netty's ReplayingDecoder. Each frame
 * is a message type, then a size, then a body of that many bytes, read with a codec created once
 * from the wire format. Checkpoints record each field that has been completed, so when bytes run
 * out mid-frame the next call resumes at the last checkpoint instead of the frame start. Endpoint
 * messages are parsed here into EndpointMessage, and every other type goes to the wire format's
 * parseMessage.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.messages.MessageType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;

/**
 * Обработчик декодирования сообщений.
 * 
 */
public class MessageDecoderHandler extends ReplayingDecoder<MessageDecoderState> {

    private final static Logger LOGGER = Logger.getLogger(MessageDecoderHandler.class.getName());

    private final IServiceWireFormat wireFormat;
    private final IServiceWireCodec codec;

    /**
     * The type and length are kept in fields because a frame can span several decode calls, and
     * the state alone does not hold the values already read.
     */
    private MessageType messageType;
    private long length;

    public MessageDecoderHandler(IServiceWireFormat wireFormat) throws ServiceWireCodecException {

        super(MessageDecoderState.READ_MESSAGE_TYPE);
        this.wireFormat = wireFormat;
        this.codec = wireFormat.createCodec();
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, MessageDecoderState state)
            throws Exception {

        // An empty buffer returns early without moving the state.
        if (buffer.readableBytes() == 0)
            return null;

        // The cases have no break so that they fall through: one call can read the type, the
        // length and the body together when enough bytes are present.
        switch (state) {
            case READ_MESSAGE_TYPE: {
                messageType = wireFormat.decodeType(buffer, codec);
                checkpoint(MessageDecoderState.READ_MESSAGE_LENGTH);
            }
            case READ_MESSAGE_LENGTH: {
                long size = codec.decodeSize(buffer);
                // The upper bound exists because readSlice takes an int. A size of 2147483648 is
                // rejected as a corrupted frame.
                if (size < 0 || size > Integer.MAX_VALUE)
                    throw new CorruptedFrameException("Invalid message length: " + size);
                this.length = size;
                checkpoint(MessageDecoderState.READ_MESSAGE_BODY);
            }
            case READ_MESSAGE_BODY: {
                break;
            }
            default: {
                throw new Error("Shouldn't reach here.");
            }
        }

        // Returning null here leaves the state at READ_MESSAGE_BODY, so the next call goes
        // straight back to this comparison without re-reading the type or length.
        if (buffer.readableBytes() < length)
            // данных недостаточно
            return null;

        ChannelBuffer body = buffer.readSlice((int)this.length);
        // The state returns to READ_MESSAGE_TYPE once the body is taken, so the next frame starts
        // cleanly.
        checkpoint(MessageDecoderState.READ_MESSAGE_TYPE);

        if (LOGGER.isLoggable(Level.FINE)) { 
            LOGGER.log(Level.FINE, "Trying to parse message " + messageType.toString());
        }

        IServiceWireMessage msg = parseMessage(this.messageType, body);

        if (LOGGER.isLoggable(Level.FINE)) { 
            LOGGER.log(Level.FINE, "Parsed message " + msg.toString());
        }        
        
        return msg;
    }

    private IServiceWireMessage parseMessage(MessageType type, ChannelBuffer buffer) throws Exception {

        if (type == MessageType.ENDPOINT_MESSAGE) {
            EndpointId endpointId = codec.decodeEndpointId(buffer);
            short format = codec.decodeShort(buffer);

            // The payload is whatever remains in the body after the endpoint id and format, taken
            // as a slice that shares the same bytes.
            return new EndpointMessage(endpointId, format, buffer.slice());
        }

        return wireFormat.parseMessage(buffer, codec, type);
    }

}
