package com.nortaLin;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent. */
public final class RequestCodes {
	private static final AtomicInteger counter = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
