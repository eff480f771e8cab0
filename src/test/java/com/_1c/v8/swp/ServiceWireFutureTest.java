/*
 * Checks ServiceWireFuture's completion rules: the first outcome wins, and later setFailure or
 * cancel calls leave it unchanged. Each listener is told once, and one added after completion is
 * called straight away. Only a future built as cancellable can be cancelled. The shared list
 * records every listener call.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ServiceWireFutureTest {

	@Rule
	public Timeout timeout = Timeout.seconds(10);

	private final List<IServiceWireFuture> notified = new ArrayList<IServiceWireFuture>();
	private final IServiceWireFutureListener listener = new IServiceWireFutureListener() {
		@Override
		public void operationComplete(IServiceWireFuture future) {
			notified.add(future);
		}
	};

	@Test
	public void completesOnceAndTellsEachListenerOnce() throws Exception {
		IServiceWireFuture future = new ServiceWireFuture(null, true);
		future.addListener(listener);
		// A timed await returns false while the future is still incomplete.
		assertFalse(future.await(10, TimeUnit.MILLISECONDS));
		future.setResult("first");
		future.setFailure(new Exception());
		future.cancel();
		assertTrue(future.await(0, TimeUnit.MILLISECONDS));
		assertTrue(future.isSuccess());
		assertEquals("first", future.getResult());
		assertNull(future.getCause());
		future.addListener(listener);
		assertEquals(2, notified.size());
	}

	@Test
	public void onlyCancellableFutureCancels() throws Exception {
		// A future from the no-argument constructor ignores cancel and stays incomplete.
		IServiceWireFuture fixed = new ServiceWireFuture();
		fixed.cancel();
		assertFalse(fixed.await(0, TimeUnit.MILLISECONDS));
		IServiceWireFuture cancellable = new ServiceWireFuture(null, true);
		cancellable.cancel();
		assertTrue(cancellable.isCancelled());
		assertFalse(cancellable.isSuccess());
	}
}
