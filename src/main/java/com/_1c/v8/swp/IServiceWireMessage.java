/*
 * Each protocol message reports its MessageType, which ServiceWireFormat switches on to choose its
 * body layout.
 */
package com._1c.v8.swp;

import com._1c.v8.swp.messages.MessageType;

/**
 * A protocol message.
 */
public interface IServiceWireMessage {

	MessageType getType();
}
