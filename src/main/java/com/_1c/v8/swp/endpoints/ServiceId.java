/*
 * An immutable service name; the constructor rejects null, so equals and hashCode can use the name
 * directly, and two ids are equal when the names match exactly, case included.
 */
package com._1c.v8.swp.endpoints;

/**
 * Names a service.
 */
public final class ServiceId {

	private final String name;

	public ServiceId(String name) {
		if (name == null)
			throw new IllegalArgumentException("name");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServiceId && name.equals(((ServiceId) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
