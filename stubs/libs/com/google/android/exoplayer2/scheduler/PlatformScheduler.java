// Stand-in for ExoPlayer 2.9's PlatformScheduler: keeps its job id; nothing is scheduled.
package com.google.android.exoplayer2.scheduler;

import android.content.Context;

public final class PlatformScheduler implements Scheduler {
  private final int jobId;

  public PlatformScheduler(Context context, int jobId) {
    this.jobId = jobId;
  }
}
