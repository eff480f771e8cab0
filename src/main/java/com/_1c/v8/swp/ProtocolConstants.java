package com._1c.v8.swp;

/**
 * Names of the protocol's settings.
 */
public final class ProtocolConstants {

	/**
	 * Every transport setting key starts with this prefix. For example, connect.timeout becomes
	 * swp.connect.timeout.
	 */
	private static final String PARAMETER_PREFIX = "swp.";

	/**
	 * @param name a transport setting, such as {@code connect.timeout}.
	 * @return its key in the transport properties.
	 */
	public static String getProtocolParameterName(String name) {
		return PARAMETER_PREFIX + name;
	}

	private ProtocolConstants() {
	}
}
