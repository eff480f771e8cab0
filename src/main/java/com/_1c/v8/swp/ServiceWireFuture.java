/*
 * Holds the one-time outcome of an asynchronous operation. The first of setSuccess, setResult,
 * setFailure or an enabled cancel records the state under the object's monitor, and any later
 * completion is ignored. Threads blocked in await wake on the notifyAll it sends. Listeners queued
 * before completion run on the completing thread once the lock is released, while one added
 * afterwards runs at once on the adding thread.
 */
package com._1c.v8.swp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A future that its operation completes; listeners run on the thread that completes it.
 */
public class ServiceWireFuture implements IServiceWireFuture {

	private static final Logger LOGGER = Logger.getLogger(ServiceWireFuture.class.getName());

	private final IServiceWireConnection connection;
	private final boolean cancellable;
	/**
	 * Pending listeners; complete swaps this for null, so it is only touched while done is false.
	 */
	private List<IServiceWireFutureListener> listeners = new ArrayList<IServiceWireFutureListener>();
	private boolean done;
	private boolean success;
	private boolean cancelled;
	private Throwable cause;
	private Object result;

	/**
	 * A future with no connection that can't be cancelled.
	 */
	public ServiceWireFuture() {
		this(null, false);
	}

	/**
	 * @param connection the connection the operation runs on, may be null.
	 * @param cancellable whether {@link #cancel()} completes it.
	 */
	public ServiceWireFuture(IServiceWireConnection connection, boolean cancellable) {
		this.connection = connection;
		this.cancellable = cancellable;
	}

	@Override
	public IServiceWireConnection getConnection() {
		return connection;
	}

	@Override
	public void setSuccess() {
		complete(true, false, null, null);
	}

	@Override
	public void setResult(Object result) {
		complete(true, false, null, result);
	}

	@Override
	public void setFailure(Throwable cause) {
		complete(false, false, cause, null);
	}

	@Override
	public void cancel() {
		// A non-cancellable future ignores cancel; a cancelled one reports failure with a
		// CancellationException as its cause.
		if (cancellable)
			complete(false, true, new CancellationException(), null);
	}

	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isSuccess() {
		return success;
	}

	@Override
	public synchronized Throwable getCause() {
		return cause;
	}

	@Override
	public synchronized Object getResult() {
		return result;
	}

	@Override
	public void addListener(IServiceWireFutureListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener");
		synchronized (this) {
			if (!done) {
				listeners.add(listener);
				return;
			}
		}
		notifyListener(listener);
	}

	@Override
	public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		long left;
		// Loops because timedWait can return early or spuriously, recomputing the time left on
		// each pass; a zero or negative timeout returns the current state without waiting.
		while (!done && (left = deadline - System.nanoTime()) > 0)
			TimeUnit.NANOSECONDS.timedWait(this, left);
		return done;
	}

	private void complete(boolean success, boolean cancelled, Throwable cause, Object result) {
		List<IServiceWireFutureListener> toNotify;
		synchronized (this) {
			if (done)
				return;
			this.done = true;
			this.success = success;
			this.cancelled = cancelled;
			this.cause = cause;
			this.result = result;
			// Taking the list and nulling it under the lock makes each queued listener run exactly
			// once, and addListener, now seeing done, never appends to it.
			toNotify = listeners;
			listeners = null;
			notifyAll();
		}
		// Listeners run outside the lock, so one that calls back into this future cannot deadlock
		// on its monitor.
		for (IServiceWireFutureListener listener : toNotify)
			notifyListener(listener);
	}

	private void notifyListener(IServiceWireFutureListener listener) {
		try {
			listener.operationComplete(this);
		} catch (Exception e) {
			// A listener's exception is logged rather than thrown, so the remaining listeners
			// still run.
			LOGGER.log(Level.WARNING, "future listener failed", e);
		}
	}
}
