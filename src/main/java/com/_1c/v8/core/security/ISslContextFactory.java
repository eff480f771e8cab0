package com._1c.v8.core.security;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Creates the SSL context a connection switches to TLS with.
 */
public interface ISslContextFactory {

	/**
	 * Creates an SSL context.
	 * @return the context.
	 * @throws GeneralSecurityException if the context can't be made.
	 */
	SSLContext createContext() throws GeneralSecurityException;
}
