/*
 * Keeps parsed glyph lists for pages in memory, keyed by content URL. The cache object lives in a
 * retained fragment with no UI, so it survives Activity recreation. getInstance finds that
 * fragment by tag and creates a cache only if none is stored. preload checks the cache, then reads
 * the page file through Storage and parses it with PageParser before storing the result. A missing
 * or unparsable page gives null, which is not stored, so a later preload tries again.
 */
package com.velrotor.reader.parsers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.collection.LruCache;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.storage.Storage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GlyphCache {

    private LruCache<String, List<Glyph>> glyphs;
    private GlyphCacheParams params;

    public static class GlyphCacheParams {
        public int size = 6;
    }

    /**
     * The params argument only counts when no cache is retained yet; an existing instance is
     * returned unchanged even if params differ.
     */
    public static GlyphCache getInstance(FragmentManager manager, GlyphCacheParams params) {
        // Search for, or create an instance of the non-UI RetainFragment
        final RetainFragment retainFragment = getRetainFragment(manager);
        // See if we already have an GlyphCache stored in RetainFragment
        GlyphCache fragment = (GlyphCache) retainFragment.getInstance();
        // No existing GlyphCache, create one and store it in the RetainFragment
        if (fragment == null) {
            fragment = new GlyphCache(params);
            retainFragment.setInstance(fragment);
        }
        return fragment;
    }

    public GlyphCache(GlyphCacheParams params) {
        initCache(params);
    }

    public List<Glyph> getGlyphs(String contentUrl) {
        if (glyphs != null) {
            return glyphs.get(contentUrl);
        }
        return null;
    }

    /**
     * Synchronized so two preload calls on this instance cannot both find a page missing and both
     * parse it; a page already cached is not reloaded.
     */
    synchronized public void preload(String contentUrl) {
        if (getGlyphs(contentUrl) == null) {
            List<Glyph> tempglyphs = loadGlyphs(contentUrl);
            if (tempglyphs != null) {
                putGlyphs(contentUrl, tempglyphs);
            }
        }
    }

    private void initCache(GlyphCacheParams params) {
        this.params = params;
        // Evicts the least recently used page once more than params.size lists are held; with the
        // default of 6, six pages stay cached.
        glyphs = new LruCache<String, List<Glyph>>(this.params.size) {
            @Override
            protected int sizeOf(String key, List<Glyph> value) {
                // Every entry weighs 1, so maxSize counts entries rather than bytes.
                if(value != null) {
                    return 1;
                }
                return 0;
            }
            // Runs on eviction, replacement of a key and evictAll; it only logs.
            @Override
            protected void entryRemoved(boolean evicted, String key, List<Glyph> oldValue, List<Glyph> newValue) {
                L.debug("GlyphCache", "Removed glyphs for " + key);
            }
        };
    }

    /**
     * Returns null when Storage reports no file at pageUrl or when parsing fails.
     */
    public static List<Glyph> loadGlyphs(String pageUrl) {
        Storage storage = Storage.getInstance();
        List<Glyph> glyphs = null;
        if (storage.fileExists(pageUrl)) {
            FileInputStream fis = null;
            try {
                fis = storage.getFileInputStream(pageUrl, false);
                Reader instream = new BufferedReader(new InputStreamReader(fis), Application.getAppResources().getInteger(R.integer.buffer_size_2k));
                glyphs = parseGlyphs(instream);
            } finally {
                // Closing the file stream here also covers the case where the reader was never
                // built.
                IOUtils.closeQuietly(fis);
            }
        }
        return glyphs;
    }

    /**
     * Reads the '!'-terminated size header, then hands the rest of the stream to parseContent with
     * the header length so its offsets line up; any IOException or RuntimeException gives null,
     * and the reader is always closed.
     */
    private static List<Glyph> parseGlyphs(Reader instream) {
        List<Glyph> glyphs = null;
        // Locks on Glyph.class, so only one page is parsed at a time across all instances and
        // threads.
        synchronized (Glyph.class) {
            glyphs = new ArrayList<Glyph>();
            int[] iPageSize = new int[4];
            char[] pageSizeString = new char[30];

            try {
                String sPageSize = PageParser.readSizeInfo(instream, pageSizeString);
                try {
                    PageParser.parseSizes(iPageSize, sPageSize);
                } catch (NumberFormatException e) {
                    L.error("GlyphCache", e.getMessage(), e);
                }
                PageParser.parseContent(instream, glyphs, sPageSize.length());
            } catch (IOException ioe) {
                L.error("GlyphCache", "error_parsing_content " + ioe.getMessage(), ioe);
                // Drops glyphs parsed before the failure, so callers never get a partial page.
                glyphs = null;
            } catch (RuntimeException re) {
                L.error("GlyphCache", "error_parsing_content " + re.getMessage(), re);
                glyphs = null;
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException ioe) {
                        L.warn("GlyphCache", ioe.getMessage(), ioe);
                    }
                }
            }
        }
        return glyphs;
    }


    /**
     * Null URL or list is ignored because LruCache rejects null keys and values; an existing entry
     * for the URL is replaced.
     */
    public void putGlyphs(String url, List<Glyph> temppageGlyphs) {
        if (url == null || temppageGlyphs == null) {
            return;
        }
        if (glyphs != null) {
            glyphs.put(url, temppageGlyphs);
        }
    }

    public void clear() {
        if (glyphs != null) {
            glyphs.evictAll();
        }
    }

    private static RetainFragment getRetainFragment(FragmentManager fragmentManager) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag("GlyphCache");
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run after the host has saved its state; the commit
            // happens asynchronously.
            fragmentManager.beginTransaction().add(fragment, "GlyphCache").commitAllowingStateLoss();
        }
        return fragment;
    }

    public static class RetainFragment extends Fragment {
        private Object instance;

        public void setInstance(Object instance) {
            this.instance = instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this fragment, and the cache it holds, alive when the
            // Activity is recreated.
            setRetainInstance(true);
        }

        public Object getInstance() {
            return instance;
        }
    }
}
