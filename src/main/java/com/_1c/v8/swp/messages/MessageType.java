package com._1c.v8.swp.messages;

/**
 * The protocol's message types; the wire carries a type as its ordinal, so the order is fixed.
 */
public enum MessageType {
	/**
	 * NEGOTIATE has ordinal 0. Inserting or reordering constants shifts every later ordinal on the
	 * wire.
	 */
	NEGOTIATE,
	CONNECT,
	CONNECT_ACK,
	DISCONNECT,
	KEEP_ALIVE,
	START_TLS,
	SASL_NEGOTIATE,
	SASL_AUTH,
	SASL_CHALLENGE,
	SASL_SUCCESS,
	SASL_FAILURE,
	SASL_ABORT,
	ENDPOINT_OPEN,
	ENDPOINT_OPEN_ACK,
	ENDPOINT_CLOSE,
	ENDPOINT_MESSAGE,
	/**
	 * New types go after this one.
	 */
	ENDPOINT_FAILURE
}
