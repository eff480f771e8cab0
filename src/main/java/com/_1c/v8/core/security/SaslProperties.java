package com._1c.v8.core.security;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

/**
 * SASL settings of a server: its name and the mechanisms it offers, each with its attributes.
 */
public final class SaslProperties {

	private final String serverName;
	/**
	 * LinkedHashMap keeps insertion order. Adding an existing mechanism again replaces its
	 * attributes but keeps its original position.
	 */
	private final Map<String, Attributes> mechanisms = new LinkedHashMap<String, Attributes>();

	/**
	 * @param serverName the server's fully qualified host name, given to the SASL server.
	 */
	public SaslProperties(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Offers a mechanism.
	 * @param mechanism the mechanism name, such as DIGEST-MD5.
	 * @param parameters the properties for {@code Sasl.createSaslServer}, may be null.
	 * @param callbackHandler the callback handler for the SASL server.
	 */
	public void addMechanism(String mechanism, Map<String, ?> parameters, CallbackHandler callbackHandler) {
		// A null name is rejected here, so getMechanisms never contains null.
		if (mechanism == null)
			throw new IllegalArgumentException("mechanism");
		mechanisms.put(mechanism, new Attributes(parameters, callbackHandler));
	}

	public String getServerName() {
		return serverName;
	}

	/**
	 * @return the offered mechanisms, in the order they were added.
	 */
	public String[] getMechanisms() {
		// Each call returns a new array, which is empty if no mechanism was added.
		return mechanisms.keySet().toArray(new String[mechanisms.size()]);
	}

	/**
	 * @param mechanism the mechanism name.
	 * @return its attributes, or null for a mechanism that is not offered.
	 */
	public Attributes getAttributes(String mechanism) {
		return mechanisms.get(mechanism);
	}

	/**
	 * What the SASL server of one mechanism is created with.
	 */
	public static final class Attributes {

		private final Map<String, ?> parameters;
		private final CallbackHandler callbackHandler;

		/**
		 * The constructor is package-private, so only addMechanism creates attributes. The map is
		 * kept as given.
		 */
		Attributes(Map<String, ?> parameters, CallbackHandler callbackHandler) {
			this.parameters = parameters;
			this.callbackHandler = callbackHandler;
		}

		public Map<String, ?> getParameters() {
			return parameters;
		}

		public CallbackHandler getCallbackHandler() {
			return callbackHandler;
		}
	}
}
