/*
 * Adapts a java.util.Timer to netty's Timer interface. Each newTimeout wraps the netty task in a
 * TimeoutImpl, whose inner TaskImpl is the java.util.TimerTask that is actually scheduled. Pending
 * timeouts are tracked in a concurrent queue, and each one leaves the queue when its task starts
 * running or when it is cancelled. stop cancels and returns the timeouts still in the queue but
 * never cancels the wrapped java.util.Timer.
 */
package com._1c.v8.swp.internal.netty;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

/**
 * Таймер на базе {@link java.util.Timer}.
 */
public final class JavaTimer implements Timer {

    private static final Logger LOGGER = Logger.getLogger(JavaTimer.class.getName());

    private final java.util.Timer timer;
    /**
     * Holds scheduled timeouts until they fire or are cancelled.
     */
    private final Queue<Timeout> timeouts = new ConcurrentLinkedQueue<Timeout>();

    /**
     * Создать таймер.
     * @param timer java.util.Timer.
     */
    public JavaTimer(java.util.Timer timer) {

        // The timer is not checked for null, so a null timer surfaces as a NullPointerException at
        // the first newTimeout.
        this.timer = timer;
    }

    @Override
    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {

        TimeoutImpl timeout = new TimeoutImpl(task);
        // The timeout is queued before it is scheduled. Otherwise a zero-delay task could run and
        // remove itself before being added, leaving a stale entry in the queue.
        timeouts.add(timeout);

        // The delay is truncated to milliseconds. For example, 999 microseconds becomes 0 ms and
        // runs as soon as the timer thread is free.
        timer.schedule(timeout.getJavaTask(), unit.toMillis(delay));

        return timeout;
    }

    @Override
    public Set<Timeout> stop() {

        Set<Timeout> result = new HashSet<Timeout>();

        for (Timeout timeout : timeouts) {
            result.add(timeout);
            // cancel removes the entry from the queue during this loop. The ConcurrentLinkedQueue
            // iterator is weakly consistent, so it does not throw ConcurrentModificationException.
            timeout.cancel();
        }

        return result;
    }

    protected void notifyTimeoutExpired(TimeoutImpl timeout) {

        timeouts.remove(timeout);
    }

    private final class TimeoutImpl implements Timeout {

        private final TaskImpl task;
        private boolean cancelled = false;

        public TimeoutImpl(TimerTask task) {

            this.task = new TaskImpl(task);
        }

        public java.util.TimerTask getJavaTask() {

            return task;
        }

        @Override
        public Timer getTimer() {

            return JavaTimer.this;
        }

        @Override
        public TimerTask getTask() {

            return task.getTask();
        }

        @Override
        public boolean isExpired() {

            return task.isExpired();
        }

        @Override
        public boolean isCancelled() {

            return cancelled;
        }

        @Override
        public void cancel() {

            // cancelled becomes true only if java.util.TimerTask.cancel actually prevented a run;
            // after the task has run it stays false. Either way the timeout leaves the queue.
            if (!cancelled) {
                cancelled = task.cancel();
                timeouts.remove(this);
            }
        }

        protected void notifyExpired() {

            notifyTimeoutExpired(this);
        }

        private final class TaskImpl extends java.util.TimerTask {

            private final TimerTask task;
            private boolean expired = false;

            public TaskImpl(TimerTask task) {

                this.task = task;
            }

            public TimerTask getTask() {

                return task;
            }

            public boolean isExpired() {

                return expired;
            }

            @Override
            public void run() {

                // The flag is set before the task body runs, so isExpired already returns true
                // inside the task.
                expired = true;

                // The timeout leaves the queue before the task runs, so a task that throws is not
                // left queued.
                notifyExpired();

                // Exceptions are logged, not thrown, so a failing task cannot kill the shared
                // java.util.Timer thread; Errors still propagate.
                try {
                    task.run(TimeoutImpl.this);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "timer task failed", ex);
                }
            }

        }

    }

}
