package com.velrotor.reader.utilities.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A background task for the spread images: doInBackground2 runs on an executor, onPostExecute2 on the main thread
 * unless the task was cancelled in the meantime.
 */
public abstract class SpreadAsyncTask<Params, Progress, Result> {

  /** Two threads: enough to decode a spread's pages side by side. */
  public static Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
    Thread thread = new Thread(runnable, "SpreadAsyncTask");
    // Daemon threads don't keep the process alive once other work ends.
    thread.setDaemon(true);
    return thread;
  });

  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private volatile boolean cancelled;

  protected abstract Result doInBackground2(Params... params);

  protected void onPostExecute2(Result result) {
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  public final void cancel(boolean mayInterruptIfRunning) {
    // mayInterruptIfRunning is ignored: work already running goes on to its end, and only
    // delivering its result is dropped.
    cancelled = true;
  }

  public final SpreadAsyncTask<Params, Progress, Result> execute(Params... params) {
    return executeOnExecutor(DEFAULT_EXECUTOR, params);
  }

  public final SpreadAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Cancelled before starting, the work is skipped, but the post below still happens and
        // checks again.
        final Result result = cancelled ? null : doInBackground2(params);
        MAIN.post(new Runnable() {
          @Override
          public void run() {
            // Checked again on the main thread, since cancel may come after the background work
            // has finished.
            if (!cancelled) {
              onPostExecute2(result);
            }
          }
        });
      }
    });
    return this;
  }
}
