/*
 * Encodes outgoing protocol messages into bytes on the downstream path and passes any other object
 * on unchanged. Negotiate messages use their own formatter and get no type or size header.
 * Endpoint messages get an endpoint id and format header in front of the payload, and all other
 * types are written by the wire format. Every frame except negotiate is a type, then the body
 * length, then the body, which is the layout MessageDecoderHandler reads.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

/**
 * Обработчик кодирования сообщений.
 */
public class MessageEncoderHandler extends SimpleChannelDownstreamHandler {

    private final static Logger LOGGER = Logger.getLogger(MessageEncoderHandler.class.getName());
    
    private final IServiceWireFormat wireFormat;
    private final IServiceWireCodec codec;

    public MessageEncoderHandler(IServiceWireFormat wireFormat) throws ServiceWireCodecException {

        this.wireFormat = wireFormat;
        this.codec = wireFormat.createCodec();
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        // Objects that are not protocol messages, for example ready-made buffers, are passed down
        // untouched.
        if (!(e.getMessage() instanceof IServiceWireMessage)) {
            super.writeRequested(ctx, e);
            return;
        }

        ChannelBuffer buffer = null;
        IServiceWireMessage msg = (IServiceWireMessage)e.getMessage();
        
        if (LOGGER.isLoggable(Level.FINE)) { 
            LOGGER.log(Level.FINE, "Format message " + msg.toString());
        }        
        
        switch (msg.getType()) {
            case NEGOTIATE: {
                buffer = formatNegotiateMessage((NegotiateMessage)msg);
                break;
            }
            case ENDPOINT_MESSAGE: {
                buffer = formatEndpointMessage((EndpointMessage)e.getMessage());
                break;
            }
            default: {
                buffer = formatMessage(msg);
            }
        }

        // The buffer is sent with the caller's original future, so that future completes when
        // these bytes are written.
        Channels.write(ctx, e.getFuture(), buffer);
    }

    private ChannelBuffer formatNegotiateMessage(NegotiateMessage msg) {

        return ChannelBuffers.wrappedBuffer(NegotiateMessageFormat.formatMessage(msg));
    }

    private ChannelBuffer formatEndpointMessage(EndpointMessage msg) throws Exception {

        ChannelBuffer header = ChannelBuffers.dynamicBuffer();

        codec.encodeEndpointId(header, msg.getEndpointId());
        codec.encodeShort(header, msg.getFormat());

        // wrappedBuffer joins the header and payload without copying them. If the id and format
        // take h bytes and the payload has n readable bytes, the declared size is h + n.
        return formatMessage(msg.getType(), ChannelBuffers.wrappedBuffer(header, msg.getPayload()));
    }

    private ChannelBuffer formatMessage(IServiceWireMessage msg) throws Exception {

        ChannelBuffer body = ChannelBuffers.dynamicBuffer();

        wireFormat.formatMessage(body, codec, msg);

        return formatMessage(msg.getType(), body);
    }

    private ChannelBuffer formatMessage(MessageType type, ChannelBuffer body) throws Exception {

        ChannelBuffer header = ChannelBuffers.dynamicBuffer();

        wireFormat.encodeType(header, codec, type);
        // The size counts the body's readable bytes only, not the type or size fields, so the body
        // must be fully written before this point.
        codec.encodeSize(header, body.readableBytes());

        return ChannelBuffers.wrappedBuffer(header, body);
    }

}
