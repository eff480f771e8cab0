/*
 * An immutable int value object: equality and hash code are the number itself, so ids work as map
 * keys, and toString prints it in decimal.
 */
package com._1c.v8.swp.endpoints;

/**
 * Names an open endpoint within its connection.
 */
public final class EndpointId {

	private final int value;

	public EndpointId(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EndpointId && value == ((EndpointId) obj).value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
