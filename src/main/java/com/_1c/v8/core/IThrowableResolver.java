package com._1c.v8.core;

/**
 * Turns a cause read off the wire back into a {@link Throwable}.
 */
public interface IThrowableResolver {

	/**
	 * Resolves a cause sent by the peer.
	 * @param className class name of the peer's throwable.
	 * @param message the peer's message, may be null.
	 * @return the throwable, or null to let the format make one.
	 */
	Throwable resolve(String className, String message);
}
