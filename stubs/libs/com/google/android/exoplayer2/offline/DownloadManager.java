// Stand-in for ExoPlayer 2.9's offline DownloadManager: runs each action at once, one at a time, on a
// background thread: a download fetches the whole URI through the upstream factory into the cache
// (committed only when complete), a remove action deletes it. Listeners hear on the main looper.
// Pending actions are not saved to the action file.
package com.google.android.exoplayer2.offline;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadManager {
  public interface Listener {
    void onTaskStateChanged(DownloadManager downloadManager, TaskState taskState);

    void onIdle(DownloadManager downloadManager);
  }

  public static final class TaskState {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_FAILED = 4;

    public final int taskId;
    public final DownloadAction action;
    public final int state;
    /** -1 while unknown. */
    public final float downloadPercentage;
    public final long downloadedBytes;
    public final Throwable error;

    TaskState(int taskId, DownloadAction action, int state, float downloadPercentage, long downloadedBytes,
        Throwable error) {
      this.taskId = taskId;
      this.action = action;
      this.state = state;
      this.downloadPercentage = downloadPercentage;
      this.downloadedBytes = downloadedBytes;
      this.error = error;
    }
  }

  final DownloadAction.Deserializer[] deserializers;
  private final Cache cache;
  private final DataSource.Factory upstreamFactory;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
  private final Map<Integer, TaskState> tasks = new LinkedHashMap<>();
  private int nextTaskId;

  public DownloadManager(Cache cache, DataSource.Factory upstreamFactory, File actionFile,
      DownloadAction.Deserializer... deserializers) {
    this.cache = cache;
    this.upstreamFactory = upstreamFactory;
    this.deserializers = deserializers;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public synchronized int handleAction(DownloadAction action) {
    int taskId = nextTaskId++;
    publish(new TaskState(taskId, action, TaskState.STATE_QUEUED, -1, 0, null));
    executor.execute(() -> run(taskId, action));
    return taskId;
  }

  public synchronized TaskState[] getAllTaskStates() {
    return tasks.values().toArray(new TaskState[0]);
  }

  public synchronized boolean isIdle() {
    return tasks.isEmpty();
  }

  private void run(int taskId, DownloadAction action) {
    String key = action.getCacheKey();
    try {
      if (action.isRemoveAction) {
        cache.removeResource(key);
      } else if (cache.getContentLength(key) < 0 || cache.getCachedBytes(key, 0, -1) < cache.getContentLength(key)) {
        download(taskId, action, key);
      }
      // A finished task reports 0 downloaded bytes here, where the library reports the bytes its
      // downloader fetched.
      publish(new TaskState(taskId, action, TaskState.STATE_COMPLETED, 100, 0, null));
    } catch (IOException | RuntimeException e) {
      publish(new TaskState(taskId, action, TaskState.STATE_FAILED, -1, 0, e));
    }
  }

  private void download(int taskId, DownloadAction action, String key) throws IOException {
    publish(new TaskState(taskId, action, TaskState.STATE_STARTED, -1, 0, null));
    File file = cache.startFile(key, 0, DataSpec.LENGTH_UNSET);
    DataSource source = upstreamFactory.createDataSource();
    long done = 0;
    try (OutputStream out = new FileOutputStream(file)) {
      long length = source.open(new DataSpec(action.uri, 0, DataSpec.LENGTH_UNSET, key));
      if (length >= 0) cache.setContentLength(key, length);
      byte[] buffer = new byte[64 * 1024];
      long reported = 0;
      for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; ) {
        out.write(buffer, 0, read);
        done += read;
        if (done - reported >= buffer.length) {
          reported = done;
          float percentage = length > 0 ? 100f * done / length : -1;
          publish(new TaskState(taskId, action, TaskState.STATE_STARTED, percentage, done, null));
        }
      }
      if (length >= 0 && done != length) throw new IOException("Got " + done + " of " + length + " bytes");
    } finally {
      source.close();
    }
    cache.commitFile(file);
  }

  private synchronized void publish(TaskState state) {
    boolean finished = state.state == TaskState.STATE_COMPLETED || state.state == TaskState.STATE_FAILED;
    if (finished) tasks.remove(state.taskId); else tasks.put(state.taskId, state);
    boolean idle = tasks.isEmpty();
    handler.post(() -> {
      for (Listener listener : listeners) listener.onTaskStateChanged(this, state);
      if (idle) for (Listener listener : listeners) listener.onIdle(this);
    });
  }
}
