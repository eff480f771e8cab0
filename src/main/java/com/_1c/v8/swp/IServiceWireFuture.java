package com._1c.v8.swp;

import java.util.concurrent.TimeUnit;

/**
 * The outcome of an operation that ends later. It completes once: with success, a result, a
 * failure or a cancel; later calls that would complete it do nothing.
 */
public interface IServiceWireFuture {

	/**
	 * @return the connection the operation runs on, may be null.
	 */
	IServiceWireConnection getConnection();

	/**
	 * Completes with no result, so getResult stays null.
	 */
	void setSuccess();

	/**
	 * Completes with a result, and isSuccess becomes true.
	 */
	void setResult(Object result);

	/**
	 * Completes with a failure, which getCause then returns.
	 */
	void setFailure(Throwable cause);

	/**
	 * Cancels the operation, if it may be cancelled.
	 */
	void cancel();

	/**
	 * True only if cancel actually completed the future.
	 */
	boolean isCancelled();

	/**
	 * @return true when it completed with success or a result.
	 */
	boolean isSuccess();

	/**
	 * @return the failure's cause, or null.
	 */
	Throwable getCause();

	/**
	 * @return the result, or null.
	 */
	Object getResult();

	/**
	 * Adds a listener; it runs at once if the future has completed.
	 * @param listener the listener.
	 */
	void addListener(IServiceWireFutureListener listener);

	/**
	 * Waits for the future to complete.
	 * @param timeout how long to wait.
	 * @param unit the unit of the timeout.
	 * @return true if it completed.
	 * @throws InterruptedException if the wait is interrupted.
	 */
	boolean await(long timeout, TimeUnit unit) throws InterruptedException;
}
