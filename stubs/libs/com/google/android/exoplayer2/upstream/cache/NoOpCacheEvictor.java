// Stand-in for ExoPlayer 2.9's NoOpCacheEvictor.
package com.google.android.exoplayer2.upstream.cache;

public final class NoOpCacheEvictor implements CacheEvictor {}
