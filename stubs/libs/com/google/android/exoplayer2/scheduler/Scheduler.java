// Stand-in for ExoPlayer 2.9's Scheduler (the stand-in DownloadService schedules nothing).
package com.google.android.exoplayer2.scheduler;

/**
 * Declares no schedule or cancel methods, unlike ExoPlayer's interface.
 */
public interface Scheduler {}
