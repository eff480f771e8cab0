package com._1c.v8.swp;

/**
 * Told when a future completes.
 */
public interface IServiceWireFutureListener {

	/**
	 * @param future the completed future.
	 * @throws Exception logged and dropped.
	 */
	void operationComplete(IServiceWireFuture future) throws Exception;
}
