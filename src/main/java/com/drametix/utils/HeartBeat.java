package com.drametix.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watchdog that calls terminate when no beat arrives within the timeout
 */
public class HeartBeat {
	public static final Logger LOG = Logger.getLogger(HeartBeat.class);
	/**
	 * This scheduler is static and shared by every HeartBeat. stop() on any instance shuts it down
	 * for all, and any HeartBeat created afterwards fails with RejectedExecutionException.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private volatile long last = System.currentTimeMillis();

	/**
	 * Create a Heartbeat watchdog to trigger
	 * @param timeout timeout seconds without beats before terminating
	 * @param terminable method to be executed when timeout triggered
	 */
	public HeartBeat(final long timeout, final Terminable terminable) {
		LOG.debug("creating heartBeat at " + System.currentTimeMillis() + " with " + timeout + " seconds...");
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				LOG.debug("checking timeout at " + now);
				if(now - last > timeout * 1000) {
					LOG.debug(String.format("terminating at %s by timeout (%s) ", now, now-last));
					// Once timed out, terminate is called again on every check until a beat
					// arrives or stop() is called.
					terminable.terminate();
				}
			}
		}, 0, Math.floorDiv(timeout, 2), TimeUnit.SECONDS); // se revisa cada timeout/2 segundos
	}
	
	public void beat() {
		last = System.currentTimeMillis();
		LOG.debug("beating at " + last);
	}
	
	public void stop() {
		scheduler.shutdownNow();
	}

	public interface Terminable {
		void terminate();
	}
}
