// Stand-in for ExoPlayer 2.9's CacheEvictor (the stand-in cache evicts nothing).
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {}
