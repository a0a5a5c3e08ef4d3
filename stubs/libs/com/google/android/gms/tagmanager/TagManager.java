// Stand-in for Google Tag Manager's TagManager: one DataLayer per process; a container "loads" from the
// default container raw resource it is given (success if that resource can be read; nothing is fetched)
// and the result is delivered on the main looper.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {
  private static TagManager instance;

  private final Context context;
  private final DataLayer dataLayer = new DataLayer();
  private boolean verboseLoggingEnabled;

  private TagManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static synchronized TagManager getInstance(Context context) {
    if (instance == null) instance = new TagManager(context);
    return instance;
  }

  public DataLayer getDataLayer() {
    return dataLayer;
  }

  /**
   * The flag is stored but nothing reads it, so no extra logging appears, unlike the library.
   */
  public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
    verboseLoggingEnabled = enableVerboseLogging;
  }

  public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
    Status status = Status.RESULT_SUCCESS;
    try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
      in.read();
    } catch (IOException | RuntimeException e) {
      status = new Status(CommonStatusCodes.ERROR, "Default container " + defaultContainerResourceId + ": " + e);
    }
    Container container = new Container(containerId);
    Status result = status;
    return new Loaded(new ContainerHolder() {
      @Override
      public Container getContainer() {
        return container;
      }

      // Refresh does nothing here, while the library asks for a newer container.
      @Override
      public void refresh() {}

      @Override
      public Status getStatus() {
        return result;
      }
    });
  }

  private static final class Loaded extends PendingResult<ContainerHolder> {
    private final ContainerHolder holder;
    private boolean canceled;

    Loaded(ContainerHolder holder) {
      this.holder = holder;
    }

    @Override
    public ContainerHolder await() {
      return holder;
    }

    /**
     * The timeout is ignored: the holder is ready at once, so this never waits or times out.
     */
    @Override
    public ContainerHolder await(long time, TimeUnit unit) {
      return holder;
    }

    @Override
    public void cancel() {
      canceled = true;
    }

    @Override
    public boolean isCanceled() {
      return canceled;
    }

    @Override
    public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (!canceled) callback.onResult(holder);
      });
    }

    /**
     * The timeout is ignored here, so no timed-out status is ever delivered as the library can.
     */
    @Override
    public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
      setResultCallback(callback);
    }
  }
}
