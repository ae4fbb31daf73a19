package com.litesuits.android.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for lite-async's AsyncTask: doInBackground runs on a shared thread pool, the other
 * callbacks are posted to the main looper.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask");
			t.setDaemon(true);
			return t;
		}
	});

	private volatile boolean cancelled;
	private Thread worker;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (AsyncTask.this) {
					worker = Thread.currentThread();
				}
				final Result result;
				try {
					result = cancelled ? null : doInBackground(params);
				} finally {
					synchronized (AsyncTask.this) {
						worker = null;
					}
					Thread.interrupted();
				}
				post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (mayInterruptIfRunning && worker != null) {
			worker.interrupt();
		}
		return true;
	}
}
