package com._1c.v8.swp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Connection parameters: the transport properties that CONNECT and CONNECT_ACK carry.
 */
public final class ProtocolUtils {

	/**
	 * This is "swp.connection.". For example, keep_alive.timeout becomes
	 * swp.connection.keep_alive.timeout.
	 */
	private static final String CONNECTION_PREFIX = ProtocolConstants.getProtocolParameterName("connection.");

	/**
	 * @param name a connection parameter, such as {@code keep_alive.timeout}.
	 * @return its key in the properties and in the parameter map.
	 */
	public static String getConnectionParameterName(String name) {
		return CONNECTION_PREFIX + name;
	}

	/**
	 * @param properties the transport properties.
	 * @return the connection parameters among them, by their full keys.
	 */
	public static Map<String, String> getConnectionParameters(Properties properties) {
		Map<String, String> parameters = new HashMap<String, String>();
		// stringPropertyNames also covers the default properties. It skips any entry whose key or
		// value is not a String.
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(CONNECTION_PREFIX))
				parameters.put(name, properties.getProperty(name));
		}
		// The map is empty if no key matches. Keys keep the full prefix.
		return parameters;
	}

	private ProtocolUtils() {
	}
}
