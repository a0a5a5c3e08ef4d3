/*
 * Shows one or two pages side by side as a zoomable spread, drawing sharp tiles over the base
 * image once the zoom passes 1.5 and overlaying search hits, enrichment blinks, hit zones and
 * article icons. setImageSources starts one BitmapInitTask per page; each opens a
 * BitmapRegionDecoder, waits for the view size captured by a pre-draw listener, and hands the
 * decoder to onDecoderReady, which stores it and works out that page's fit scale. The first onDraw
 * after every decoder is present cuts the pages into 256-pixel tiles. From then on, scale and pan
 * callbacks from the PhotoView base cancel, start or recycle BitmapTileTasks, which decode, scale
 * and glyph-paint each visible tile off the main thread. Zoom and pan results are also sent as
 * local broadcasts and passed to an engagement listener that follows which article the user is
 * zoomed into.
 */
package com.velrotor.reader.utilities.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.preferences.AppPrefs;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;
import com.velrotor.reader.base.utils.Screen;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.base.utils.storage.Storage;
import com.velrotor.reader.fragments.SpreadDetailFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.IconZone;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.WordBox;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.Compat;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SpreadRecyclingImageView extends PhotoView {

    private static final String TAG = SpreadRecyclingImageView.class.getSimpleName();

    /**
     * Keyed by page index in a TreeMap, so iteration runs in page order; getRectsFromDecoders
     * relies on that order to lay the pages out from left to right.
     */
    private Map<Integer, BitmapRegionDecoder> decoders;

    /**
     * Null until the first onDraw that finds every decoder loaded; most tile paths return early or
     * skip work while it is null.
     */
    private List<Tile> tiles;
    private boolean isShowing;
    private boolean isBlinking;
    private String[] imageSources;
    private String[] vectorSources;
    private List<Zone> zones;
    private Article currentArticle;

    private boolean debugMode;
    /**
     * Released once by the pre-draw listener in init; each BitmapInitTask blocks on it in the
     * background so that a page is not reported ready before the view size is known.
     */
    private CountDownLatch displayMetricsLatch = new CountDownLatch(1);
    private Rect viewBounds;

    private static final int TILE_SIZE = 256;

    private Paint tilePaint;
    private Paint debugPaint;
    private Paint iconPaint;

    private HashMap<Integer, List<Word>> searchResults;

    private Bitmap iconBitmap;
    private Bitmap multiPageIconBitmap;
    private Matrix iconMatrix;

    /**
     * Per-page factor that fits a decoded page into its share of the view, filled in by
     * onDecoderReady; the array holds two entries, one for each page of a spread.
     */
    private float pageScales[] = { 1f, 1f };
    private float zoomScale = 1f;
    /**
     * Starts at -1 as a "not yet computed" marker; onDraw computes it once a drawable with a real
     * size is present, and all page-to-view conversions multiply by it.
     */
    private float zoneScale;
    private int tabThreshold;
    private float lastScale;
    private boolean zoomedIn;
    /**
     * Width of page 0 in decoded pixels, set when tiles are created; convertWithPageOffset and
     * computeMinimumScale use it to line up the second page and to fit the view width.
     */
    private float firstPageWidth = -1;

    private LocalBroadcastManager broadcaster;

    private OnEngagementListener engagementListener;
    private String currentZoneId;
    private SpreadDetailFragment detailFragment;

    private ValueAnimator blinkAnimator;
    private float animatedAlpha;
    private Zone highlightZone;
    private int pageWidth;
    private int pageHeight;

    private GlyphCache glyphCache;
    private AbstractTracker.ZoomMethod lastZoomMethod;

    public SpreadRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        decoders = new TreeMap<>();
        debugMode = Application.getAppResources().getBoolean(R.bool.spread_debug);
        lastScale = 1;
        zoneScale = -1f;
        isBlinking = false;

        init(context);
    }

    /**
     * A view with no sources yet counts as one page, so the single-page layout rules apply until
     * setImageSources runs.
     */
    private int getPageCount() {
        return (imageSources != null) ? imageSources.length : 1;
    }

    /**
     * Places each loaded page directly to the right of the previous one, in one shared coordinate
     * space. For example, two 1000x1400 pages give (0,0,1000,1400) and (1000,0,2000,1400). The
     * result is empty when no decoder has loaded yet.
     */
    private List<Rect> getRectsFromDecoders() {
        List<Rect> pageRects = new ArrayList<Rect>(decoders.size());

        int x0 = 0;
        for(Iterator<Integer> it = decoders.keySet().iterator(); it.hasNext(); ) {
            BitmapRegionDecoder decoder = decoders.get(it.next());
            pageRects.add(new Rect(x0, 0, x0 + decoder.getWidth(), decoder.getHeight()));
            x0 += decoder.getWidth();
        }

        return pageRects;
    }

    /**
     * The darkening alpha falls with the square of the zoom. At zoomScale 2, actualZoom is 4, so
     * the usual result is 100/4 = 25. In landscape fit-to-width mode it is 350/4 = 87, and at
     * zoomScale 1 the 350 is capped at 255.
     */
    private int getSearchOverlayAlpha() {
        if (Screen.isLandscape() && AppPrefs.Companion.getInstance().isFitToWidth()) {
            final float actualZoom = zoomScale * zoomScale;
            return Math.min(255, (int) (1 / actualZoom * 350));
        }

        final float actualZoom = zoomScale * zoomScale;
        return (int) (1 / actualZoom * 100);
    }

    /**
     * Finds the top-left of the first box of the first word in the first page the map yields with
     * hits, and returns it in view coordinates so keyboard zoom can centre on a search hit. It
     * returns (0,0) when there are no results or no usable box.
     */
    private PointF getZoomPoint() {
        if (searchResults == null || searchResults.size() <= 0) return new PointF(0, 0);

        for (Integer page : searchResults.keySet()) {
            // On a two-page spread, odd page numbers are the right-hand page, so their x is
            // shifted by one page width before conversion.
            int x0 = (getPageCount() > 1) ? page % 2 : 0;
            List<Word> words = searchResults.get(page);
            if (words != null && words.size() > 0){
                Word word = words.get(0);
                // Word boxes come in the word's own page units; these ratios rescale them to the
                // zone page size set by setZones. For example, a 2000-unit word page on a
                // 1000-wide zone page gives xScale 0.5.
                float xScale = pageWidth / (float) word.getPageWidth();
                float yScale = pageHeight / (float) word.getPageHeight();
                List<WordBox> boxes = word.getBoxes();
                if (boxes != null && boxes.size() > 0 && boxes.get(0) != null) {
                    float x = (boxes.get(0).getLeft() + ((x0 > 0) ? pageWidth : 0)) * xScale;
                    float y = boxes.get(0).getTop() * yScale;
                    return convertToViewPoint(x, y, zoneScale);
                }
            }
        }

        return new PointF(0, 0);
    }

    /**
     * Links PhotoView's gestures to this view. Matrix changes load tiles, live scaling cancels
     * pending decodes, the end of a scale reloads tiles and updates tracking, pans update
     * tracking, and key presses go to handleKeyEvent.
     */
    private void setupPhotoListeners() {
        setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                loadVisibleTiles(rect);
            }
        });
        setOnScaleListener(new PhotoViewAttacher.OnScaleListener() {
            @Override
            public void onScale(float scaleFactor, float focusX, float focusY) {
                SpreadRecyclingImageView.this.onScaleChanged(scaleFactor);
            }
        });
        setOnScaledListener(new PhotoViewAttacher.OnScaledListener() {
            @Override
            public void onScaled(float scaleFactor, float focusX, float focusY, boolean doubleTap) {
                // Clearing zoomedIn lets the next pinch send a new HIDE_PAGE_BAR broadcast from
                // onScaleChanged. lastScale is set only after onScaleEnded, so that call still
                // sees the scale from before this gesture.
                zoomedIn = false;
                onScaleEnded(scaleFactor, focusX, focusY, doubleTap);
                lastScale = scaleFactor;
            }
        });
        setOnPannedListener(new PhotoViewAttacher.OnPannedListener() {
            @Override
            public void onPanned() {
                updateZoneOnPan();
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
    }

    /**
     * In landscape fit-to-width mode, the minimum scale makes the first page fill the view width.
     * For example, a 2000-pixel view, a 1000-pixel page and pageScales[0] of 0.5 give
     * 2000/1000/0.5 = 4. In every other case it is 1. It depends on viewBounds and firstPageWidth
     * having been set.
     */
    private float computeMinimumScale() {
        if (Screen.isLandscape() && AppPrefs.Companion.getInstance().isFitToWidth()) {
            return viewBounds.right / firstPageWidth / pageScales[0];
        }

        return 1f;
    }

    private float calculateZoneScale() {
        /**
         * This calculates the scaling needed to scale the PDF file to take up the full width or height
         * of the view.
         *
         * The display rect is already zoomed, so we need to divide by the zoomScale to get the
         * unzoomed size.
         */
        final RectF displayRect = getDisplayRect();
        // For example, a displayRect 2000 wide at zoomScale 2 is 1000 pixels unzoomed; with
        // pageWidth 500 this gives 2. The smaller of the two axes is taken so the whole page fits.
        final float zoneScaleX = displayRect.width() / zoomScale / pageWidth;
        final float zoneScaleY = displayRect.height() / zoomScale / pageHeight;
        final float actualZoneScale = Math.min(zoneScaleX, zoneScaleY);

        L.debug(TAG, "calculateZoneScale zoneScale = " + actualZoneScale);
        return actualZoneScale;
    }

    /**
     * Every pan sends a zoom broadcast, but only at zoomScale 1.5 or more is the article under the
     * centre of the visible window worked out and passed to the engagement listener. The listener
     * must already be set through setEngagementListener.
     */
    private void updateZoneOnPan() {
        final AbstractTracker.ZoomMethod method = AbstractTracker.ZoomMethod.Pan;
        final RectF displayRect = getDisplayRect();
        sendZoomBroadcast(displayRect, method);
        if (zoomScale >= 1.5F) {
            // Track article changes while zoomed in.
            final float width = displayRect.right - displayRect.left;
            final float height = displayRect.bottom - displayRect.top;

            final float viewWidth = viewBounds.right - viewBounds.left;
            final float viewHeight = viewBounds.bottom - viewBounds.top;

            // These ratios map display-rect offsets into view pixels. The window corners are
            // clamped to the view, then divided back and offset by displayRect.left/top, which
            // gives the view-space centre that findArticleAt expects.
            final float xScale = viewWidth / width;
            final float yScale = viewHeight / height;

            int viewWindowX0 = (int) ((viewBounds.left - displayRect.left) * xScale);
            int viewWindowY0 = (int) ((viewBounds.top - displayRect.top) * yScale);
            int viewWindowX1 = (int) ((viewBounds.right - displayRect.left) * xScale);
            int viewWindowY1 = (int) ((viewBounds.bottom - displayRect.top) * yScale);

            viewWindowX0 = (viewWindowX0 < 0) ?  0 : viewWindowX0;
            viewWindowX0 = (viewWindowX0 > viewWidth) ?  (int) viewWidth : viewWindowX0;
            viewWindowY0 = (viewWindowY0 < 0) ?  0 : viewWindowY0;
            viewWindowY0 = (viewWindowY0 > viewHeight) ?  (int) viewHeight : viewWindowY0;

            viewWindowX1 = (viewWindowX1 < 0) ?  0 : viewWindowX1;
            viewWindowX1 = (viewWindowX1 > viewWidth) ?  (int) viewWidth : viewWindowX1;
            viewWindowY1 = (viewWindowY1 < 0) ?  0 : viewWindowY1;
            viewWindowY1 = (viewWindowY1 > viewHeight) ?  (int) viewHeight : viewWindowY1;

            Article a = findArticleAt((viewWindowX0 + viewWindowX1) / 2 / xScale + displayRect.left,
                    (viewWindowY0 + viewWindowY1) / 2 / yScale + displayRect.top);

            // Engagement moves through three cases: no article under the centre ends the current
            // one, a new article from nothing starts one, and a different refId ends the old
            // article before starting the new one. The same article fires nothing.
            if (a == null) {
                if (currentArticle != null) {
                    engagementListener.onZoneLeft(method, currentArticle, currentZoneId);
                    currentZoneId = null;
                }
            } else {
                if (currentArticle == null) {
                    engagementListener.onZoneEntered(method, a, currentZoneId);
                    lastZoomMethod = method;
                } else {
                    if (!currentArticle.getRefId().equals(a.getRefId())) {
                        engagementListener.onZoneLeft(method, currentArticle, currentZoneId);
                        currentZoneId = null;
                        engagementListener.onZoneEntered(method, a, currentZoneId);
                        lastZoomMethod = method;
                    }
                }
            }
            currentArticle = a;
        }
    }

    /**
     * A size check is enough because decoders is keyed by page index, so the same page loaded
     * twice still counts once.
     */
    private boolean isAllDecodersLoaded() {
        return decoders.size() >= getPageCount();
    }

    /**
     * Requires getDrawable() to be non-null. Its intrinsic size is what calculateZoneScale scales
     * against.
     */
    private boolean hasValidDrawable() {
        return getDrawable().getIntrinsicHeight() > 0 && getDrawable().getIntrinsicWidth() > 0;
    }

    private void redraw() {
        invalidate();
    }

    /**
     * Cancelling first restarts the 0→1→0 alpha animation from the beginning, even when a blink is
     * already running.
     */
    protected void startBlink() {
        blinkAnimator.cancel();
        blinkAnimator.start();
    }

    public Pair<String[], String[]> getImageSource() {
        return new Pair<String[], String[]>(imageSources, vectorSources);
    }

    /**
     * Builds a new listener on each call that forwards enter and leave events to
     * TrackingUtilities, labelled "PDF". It does not return the listener given to
     * setEngagementListener.
     */
    public OnEngagementListener getOnEngagementListener() {
        return new OnEngagementListener() {

            @Override
            public void onZoneLeft(AbstractTracker.ZoomMethod zoomMethod, Article article, String zone) {
                TrackingUtilities.instance.endEngagement(article);
            }

            @Override
            public void onZoneEntered(AbstractTracker.ZoomMethod zoomMethod, Article article, String zone) {
                TrackingUtilities.instance.trackEngagementStart("PDF", article.getCatalog(), article, zoomMethod);
            }
        };
    }

    public int getTabThreshold() {
        return tabThreshold;
    }

    public float getZoneScale() {
        return zoneScale;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    /**
     * Draw tiles
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The base class draws the drawable first; tiles and overlays are then painted on top of
        // it, in view coordinates.
        super.onDraw(canvas);

        // Without hardware clip-path support, search highlighting needs a software layer. Until
        // the layer switch posted by setSearchResults takes effect, nothing extra is drawn.
        if (!SystemUtil.supportsHardwareClipPath() && getLayerType() != LAYER_TYPE_SOFTWARE && searchResults != null) {
            return;
        }

        ensurePaints();

        // When pages are still decoding or the view has no size, only the search overlay is drawn
        // over the base image.
        if (!isAllDecodersLoaded() || getWidth() == 0 || getHeight() == 0) {
            drawSearchOverlay(canvas);

            return;
        }

        // Tiles are built once. If the user already zoomed past 1 before this point, onScaleEnded
        // is called right away with focus (0,0) and the Doubletap method, so the visible tiles
        // start loading.
        if (tiles == null) {
            List<Rect> pageRects = getRectsFromDecoders();
            if (pageRects.size() > 0) {
                firstPageWidth = pageRects.get(0).width();
            }
            createTiles(pageRects);

            // If it's created newly, and the master zoom has changed in the meantime,
            // we need to load tiles here as well
            if (zoomScale > 1) onScaleEnded(zoomScale, 0, 0, true);
        }

        // In fit-to-width mode the zoom is reset and the minimum scale is set before the zone
        // scale is measured, because calculateZoneScale reads the current display rect.
        if (zoneScale < 0 && hasValidDrawable()){
            if (AppPrefs.Companion.getInstance().isFitToWidth()) {
                resetToMinimumZoom();
                setMinimumScale(computeMinimumScale());
            }
            zoneScale = calculateZoneScale();
        }

        drawTiles(canvas);

        if (Application.getAppResources().getBoolean(R.bool.show_hit_zone_click)){
            drawZoneOutline(canvas, highlightZone, 1.0f);
        }

        // drawSearchOverlay clips the canvas to everything except the highlighted boxes, so the
        // enrichments, outlines and icons drawn after it are also left out of those boxes.
        drawSearchOverlay(canvas);

        if (zones != null) {
            drawEnrichments(canvas);

            if (Application.getAppResources().getBoolean(R.bool.show_hit_zones)) {
                for (Zone z : zones) {
                    drawZoneOutline(canvas, z, 1.0f);
                }
            }

            // Icons are drawn only while zoomScale is below 1.6.
            if (hasValidDrawable() && zoomScale < 1.6f) {
                for (Zone z : zones) {
                    if (z instanceof IconZone) {
                        drawIcon(canvas, (IconZone) z);
                    }
                }
            }
        }
    }

    /**
     * A blink starts only when the view becomes visible with a drawable, enrichment blinks are
     * turned on in resources, and a network is available.
     */
    public void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
        if (isShowing && this.getDrawable() != null) {
            if (getResources().getBoolean(R.bool.show_enrichment_blinks) && NetworksUtility.isNetworkAvailable()) {
                startBlink();
            }
        }
    }

    public void setNightMode(boolean nightMode) {
        if (nightMode) {
            // tilePaint is created first so the same filter also reaches the tiles; otherwise the
            // tiles would keep their normal colours over a filtered base image.
            ensurePaints();

            // Desaturate
            ColorMatrix desatMatrix = new ColorMatrix();
            desatMatrix.setSaturation(0);

            //  Invert Colors
            desatMatrix.postConcat(new ColorMatrix(new float[] { -1, 0, 0, 0, 200,
                                                                 0, -1, 0, 0, 10,
                                                                 0, 0, -1, 0, 10,
                                                                 0, 0, 0, 1,	0 } ));

            // Create a ColorMatrixColorFilter which transforms ARGB colors
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(desatMatrix);

            // Apply it to the view
            setColorFilter(filter);

            // Both the view and tilePaint are filtered, so the base image and the tiles match.
            // applyColorScale replaces these same filters.
            if (tilePaint != null) {
                tilePaint.setColorFilter(filter);
            }
        } else {
            // Reset to No-operation
            setColorFilter(null);

            if (tilePaint != null) {
                tilePaint.setColorFilter(null);
            }
        }
    }

    /**
     * Starts engagement again for the article that is already current, through a new tracking
     * listener and the last zoom method. The article's page becomes the zone id, which the next
     * leave event reports.
     */
    public void reportEngagement() {
        if (currentArticle != null) {
            getOnEngagementListener().onZoneEntered(lastZoomMethod, currentArticle,
                    String.valueOf(currentArticle.getPage()));

            currentZoneId = String.valueOf(currentArticle.getPage());
        }
    }

    public void resetToMinimumZoom() {
        setScale(computeMinimumScale(), 0, 0, false);
    }

    public void blinkIfShowing() {
        if (isShowing && getResources().getBoolean(R.bool.show_enrichment_blinks) && NetworksUtility.isNetworkAvailable()) {
            startBlink();
        }
    }

    /**
     * Paints are made lazily and kept. debugPaint exists only in debug mode. iconPaint tints with
     * SRC_IN, so icon bitmaps keep their shape and alpha but take the accent colour.
     */
    protected void ensurePaints() {
        if(tilePaint == null) {
            tilePaint = new Paint();
            tilePaint.setAntiAlias(true);
            tilePaint.setFilterBitmap(true);
            tilePaint.setDither(true);
        }
        if(debugPaint == null && debugMode) {
            debugPaint = new Paint();
            debugPaint.setTextSize(18);
            debugPaint.setColor(Color.MAGENTA);
            debugPaint.setStyle(Paint.Style.STROKE);
        }

        if (iconPaint == null){
            iconPaint = new Paint();
            iconPaint.setAntiAlias(true);
            iconPaint.setFilterBitmap(true);
            iconPaint.setDither(true);
            iconPaint.setColorFilter(new PorterDuffColorFilter(
                    Application.getAppResources().getColor(R.color.theme_accent_1_dark),
                    PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Load any tiles that are visible in the current view with
     * the appropriate bitmapregiondecoder
     */
    private void loadVisibleTiles(RectF region) {
        // Runs on every matrix change. At or below zoom 1.5 the base drawable is enough. During a
        // pinch, loading waits for onScaleEnded so that tiles are not decoded at a scale that is
        // still changing.
        if (tiles == null || zoomScale <= 1.5f) return;
        if (isScaling()) return;
        final long startedAt = System.currentTimeMillis();

        for (Tile tile : tiles) {
            if (isTileVisible(tile)) {
                // Tiles that are already loading or already hold a bitmap are skipped. New loads
                // start at alpha 0 so fadeInTile brings them in. The decode scale combines the
                // zoom and the page's fit scale.
                if (!tile.isLoading && tile.bitmap == null) {
                    tile.alpha = 0;
                    new BitmapTileTask(this, decoders.get(tile.pageIndex), tile,
                            zoomScale * pageScales[tile.pageIndex]).executeOnExecutor(SpreadAsyncTask.DEFAULT_EXECUTOR,
                            new Void[0]);
                }
            } else if (tile.bitmap != null) {
                // Bitmaps of tiles that have left the view are recycled at once to limit memory;
                // they will be decoded again if they come back into view.
                tile.bitmap.recycle();
                tile.bitmap = null;
            }
        }
    }

    protected void init(Context context) {

        // Get viewBounds
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the view size is captured only once. Later
                // changes to the view size do not update viewBounds here.
                getViewTreeObserver().removeOnPreDrawListener(this);
                final int width = getMeasuredWidth();
                final int height = getMeasuredHeight();

                viewBounds = new Rect(0, 0, width, height);
                L.debug(TAG, "Got display metrics");
                displayMetricsLatch.countDown();

                return true;
            }
        });

        // 48 density-independent pixels, rounded to the nearest pixel. At density 2 this is 96.5,
        // which gives 96.
        tabThreshold = (int) (getResources().getDisplayMetrics().density * 48 + 0.5f);

        // The glyph cache is created only when the context is an Activity, because it is obtained
        // through that Activity's FragmentManager.
        if (context instanceof Activity){
            GlyphCache.GlyphCacheParams cacheParams = new GlyphCache.GlyphCacheParams();
            cacheParams.size = 6;
            final FragmentManager fm = ((Activity) context).getFragmentManager();
            glyphCache = GlyphCache.getInstance(fm, cacheParams);
        }

        broadcaster = LocalBroadcastManager.getInstance(context);

        setupPhotoListeners();

        iconMatrix = new Matrix();

        // Alpha goes from 0 to 1 and back to 0 over the duration set in resources. Each frame
        // marks the view as blinking and redraws; the end listener clears the flag so
        // drawEnrichments stops drawing.
        blinkAnimator = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f);
        blinkAnimator.setDuration(Application.getAppResources().getInteger(R.integer.show_enrichment_blink_ms));
        blinkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                isBlinking = true;
                animatedAlpha = (Float) animator.getAnimatedValue();
                invalidate();
            }
        });
        blinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isBlinking = false;
                invalidate();
            }
        });
    }

    /**
     * When the user ends the zoom change, load tiles for the new zoom-level
     */
    private void onScaleEnded(float scaleFactor, float focusX, float focusY, boolean doubleTap) {

        // The engagement part follows the same enter and leave rules as updateZoneOnPan, but uses
        // the gesture's focus point. Ending below 1.5 always leaves the current article.
        L.verbose(TAG, "Scale change ended: " + scaleFactor + " x:" + focusX + ", y:" + focusY);

        final AbstractTracker.ZoomMethod method = doubleTap ?
                AbstractTracker.ZoomMethod.Doubletap :
                AbstractTracker.ZoomMethod.Pinch;

        if (scaleFactor < 1.5f) {
            if (currentArticle != null) {
                engagementListener.onZoneLeft(method, currentArticle, currentZoneId);
                currentZoneId = null;
            }

            currentArticle = null;
        } else {
            Article a = findArticleAt(focusX, focusY);

            if (a == null) {
                if (currentArticle != null) {
                    engagementListener.onZoneLeft(method, currentArticle, currentZoneId);
                    currentZoneId = null;
                }
            } else {
                if (currentArticle == null) {
                    engagementListener.onZoneEntered(method, a, currentZoneId);
                    lastZoomMethod = method;
                } else {
                    if (!currentArticle.getRefId().equals(a.getRefId())) {
                        engagementListener.onZoneLeft(method, currentArticle, currentZoneId);
                        currentZoneId = null;
                        engagementListener.onZoneEntered(method, a, currentZoneId);
                        lastZoomMethod = method;
                    }
                }
            }
            currentArticle = a;
        }

        // zoomScale is updated before the broadcast so that the extras and the tile scale reflect
        // the finished gesture.
        zoomScale = scaleFactor;

        sendZoomBroadcast(getDisplayRect(), method);
        updatePageBarVisibility(scaleFactor);

        if(tiles == null) {
            return;
        }

        for(Tile tile : tiles) {
            // Each pending decode was started for the old scale, so it is cancelled. Visible tiles
            // are queued again below.
            if(tile.taskRef != null) {
                BitmapTileTask task = tile.taskRef.get();
                if(task != null) {
                    task.cancel();
                }
            }

            // Try to schedule a task for the newly visible tile
            if(scaleFactor > 1.5f && isTileVisible(tile)) {
                // Set tile to non-transparent when zooming in quickly,
                // even if we don't have a background yet
                if(lastScale < 1.5f) {
                    tile.alpha = 0;
                } else {
                    tile.alpha = 255;
                }
                new BitmapTileTask(this, decoders.get(tile.pageIndex), tile,
                        zoomScale * pageScales[tile.pageIndex]).executeOnExecutor(
                        SpreadAsyncTask.DEFAULT_EXECUTOR, new Void[0]);
            }
            // Discard other tiles
            else if(tile.bitmap != null) {
                tile.bitmap.recycle();
                tile.bitmap = null;
            }
        }

        invalidate();
    }

    /**
     * Builds one path of rounded rectangles around every word box and darkens everything outside
     * it. With an empty result map, the path is empty and the whole view is darkened.
     */
    protected void drawSearchOverlay(Canvas canvas) {
        if (searchResults == null) return;

        Path overlayPath = new Path();

        if (searchResults.size() > 0 && getDisplayRect() != null) {
            for (Integer page : searchResults.keySet()) {
                int x0 = (getPageCount() > 1) ? page % 2 : 0;
                List<Word> words = searchResults.get(page);

                for (Word word : words) {
                    final float xScale = pageWidth / (float) word.getPageWidth();
                    final float yScale = pageHeight / (float) word.getPageHeight();
                    for (WordBox box : word.getBoxes()) {
                        float x = (x0 > 0) ? pageWidth : 0;
                        // Boxes are padded by 10 units sideways and 5 units vertically before
                        // scaling. For example, with xScale 0.5 a box left of 100 becomes (100 -
                        // 10) * 0.5 = 45 on a left-hand page, or pageWidth + 45 on a right-hand
                        // page.
                        float l = x + (box.getLeft() - 10) * xScale;
                        float t = (box.getTop() - 5) * yScale;
                        float r = x + (box.getRight() + 10) * xScale;
                        float b = (box.getBottom() + 5) * yScale;

                        PointF p0 = convertToViewPoint(l, t, zoneScale);
                        PointF p1 = convertToViewPoint(r, b, zoneScale);

                        RectF rectF = new RectF(p0.x, p0.y, p1.x, p1.y);
                        overlayPath.addRoundRect(rectF, zoomScale * 3, zoomScale * 3, Path.Direction.CW);
                    }
                }
            }
        }
        // Clipping with DIFFERENCE keeps the highlighted boxes clear and fills the rest of the
        // view with translucent black. The clip stays on the canvas for the rest of onDraw.
        canvas.clipPath(overlayPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(getSearchOverlayAlpha(), 0, 0, 0);
    }

    /**
     * Called repeatedly during a pinch. The page bar is hidden only on the first step above 1 in
     * each gesture, and every pending tile decode is cancelled because its scale is now out of
     * date.
     */
    private void onScaleChanged(float scaleFactor) {

        zoomScale = scaleFactor;

        if (scaleFactor > 1 && !zoomedIn) {
            zoomedIn = true;
            updatePageBarVisibility(scaleFactor);
        }

        if(tiles == null) {
            return;
        }

        // Cancel all currently scheduled tasks
        for(Tile tile : tiles) {
            if(tile.taskRef != null) {
                BitmapTileTask task = tile.taskRef.get();
                if(task != null) {
                    task.cancel();
                }
            }
        }
    }

    private boolean handleKeyEvent(KeyEvent e) {
        // Only key releases are handled, so holding a key does not repeat the action.
        if (e.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = e.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_SPACE) { // Space
                // Send broadcast to jump to next spread.
                final Intent intent = new Intent();
                intent.setAction("com.velrotor.reader.action.NEXT_SPREAD");
                broadcaster.sendBroadcast(intent);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MINUS) { // Zoom in
                final PointF zoomPoint = getZoomPoint();
                if (zoomScale < 1.1F) {
                    setScale(zoomScale * 2, zoomPoint.x, zoomPoint.y, true);
                } else {
                    if (zoomPoint.x > 0 && zoomPoint.y > 0) {
                        setScale(zoomScale * 1.75f, zoomPoint.x, zoomPoint.y, true);
                        return true;
                    }
                    setScale(zoomScale * 1.75f, true);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_SLASH) { // Zoom out
                setScale(zoomScale * 0.5f, true);
                return true;
            } else if (e.getKeyCode() > KeyEvent.KEYCODE_0 && e.getKeyCode() < KeyEvent.KEYCODE_7) {
                float s = e.getKeyCode() - KeyEvent.KEYCODE_0;
                if (s > getScale()) {
                    final PointF zoomPoint = getZoomPoint();
                    setScale(s, zoomPoint.x, zoomPoint.y, true);
                } else {
                    setScale(s, true);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up and down fling the page only while zoomed in; otherwise the key is not
                // consumed and can be handled elsewhere.
                if (zoomScale > 1) {
                    fling(0, -1800);
                    return true;
                }
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (zoomScale > 1) {
                    fling(0, 1800);
                    return true;
                }
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Ctrl+Left is left to other handlers. Alt or a near-unzoomed view turns Left and
                // Right into spread navigation instead of panning.
                if (e.isCtrlPressed()) return false;
                if (zoomScale > 1.1f && !e.isAltPressed()) {
                    fling(-1800, 0);
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("com.velrotor.reader.action.PREVIOUS_SPREAD");
                    broadcaster.sendBroadcast(intent);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (zoomScale > 1.1f && !e.isAltPressed()) {
                    fling(1800, 0);
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("com.velrotor.reader.action.NEXT_SPREAD");
                    broadcaster.sendBroadcast(intent);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The page bar is hidden whenever zoomed past 1, except in landscape fit-to-width mode, where
     * it stays. Coming back to 1 or below shows it again.
     */
    private void updatePageBarVisibility(float scaleFactor) {
        if (scaleFactor > 1f) {
            if (!(AppPrefs.Companion.getInstance().isFitToWidth() && Screen.isLandscape())) {
                final Intent hidePageBar = new Intent();
                hidePageBar.setAction("com.velrotor.reader.action.HIDE_PAGE_BAR");
                broadcaster.sendBroadcast(hidePageBar);
            }
        } else {
            final Intent showPageBar = new Intent();
            showPageBar.setAction("com.velrotor.reader.action.SHOW_PAGE_BAR");
            broadcaster.sendBroadcast(showPageBar);
        }
    }

    /**
     * Tile bounds sit in the shared decoded-pixel space and are mapped through their page's fit
     * scale to view pixels. Tiles without a bitmap are not drawn, so the base image shows through.
     */
    protected void drawTiles(Canvas canvas) {
        for(Tile tile: tiles) {
            if(tile.bitmap != null) {
                tile.getByteCount();
                // Each draw raises the tile's alpha one step before painting, so a tile that has
                // just arrived becomes visible over several frames.
                fadeInTile(tile);
                tilePaint.setAlpha(tile.alpha);
                RectF sdp = toScaledRectF(tile.bounds, pageScales[tile.pageIndex]);
                Rect sxb = toRect(sdp);
                canvas.drawBitmap(tile.bitmap, null, sxb, tilePaint);
                if(debugMode) {
                    canvas.drawRect(sxb, debugPaint);
                }
            } else {
                if (tile.isLoading && debugMode) {
                    RectF sdp = toScaledRectF(tile.bounds, pageScales[tile.pageIndex]);
                    Rect sxb = toRect(sdp);
                    canvas.drawText("LOADING", sxb.left + 5, sxb.top + 35, debugPaint);
                }
            }

            if (debugMode) {
                if (tile.pageLeft > 0) {
                    debugPaint.setColor(Color.YELLOW);
                } else {
                    debugPaint.setColor(Color.RED);
                }
                RectF sdp = toScaledRectF(tile.bounds, pageScales[tile.pageIndex]);
                Rect sxb = toRect(sdp);
                canvas.drawText(" RECT "+tile.bounds.left+","+tile.bounds.top+","+tile.bounds.right+","+tile.bounds.bottom, sxb.left + 5, sxb.top + 15, debugPaint);
            }

        }
    }

    /**
     * Reports which part of the displayed image is visible, as whole percentages. For example, a
     * displayRect with left -500 and width 2000 in a view 1000 wide gives x0 = 500 * 100 / 2000 =
     * 25 and x1 = 75. Values are clamped to 0..100, and the zoom is sent as a percentage, so 1.75
     * becomes 175.
     */
    private void sendZoomBroadcast(RectF displayRect, AbstractTracker.ZoomMethod method) {
        if (displayRect == null) return;

        final float width = displayRect.width();
        final float height = displayRect.height();

        int x0 = (int) ((viewBounds.left - displayRect.left) * 100f / width);
        int y0 = (int) ((viewBounds.top - displayRect.top) * 100f / height);
        int x1 = (int) ((viewBounds.right - displayRect.left) * 100f / width);
        int y1 = (int) ((viewBounds.bottom - displayRect.top) * 100f / height);

        x0 = (x0 < 0) ? 0: x0;
        x0 = (x0 > 100) ? 100: x0;
        y0 = (y0 < 0) ? 0: y0;
        y0 = (y0 > 100) ? 100: y0;
        x1 = (x1 < 0) ? 0: x1;
        x1 = (x1 > 100) ? 100: x1;
        y1 = (y1 < 0) ? 0: y1;
        y1 = (y1 > 100) ? 100: y1;

        final Intent intent = new Intent();

        intent.setAction("com.velrotor.reader.action.ZOOMED_SPREAD");
        intent.putExtra("extra_top_left_x_percentage", x0);
        intent.putExtra("extra_top_left_y_percentage", y0);
        intent.putExtra("extra_bottom_right_x_percentage", x1);
        intent.putExtra("extra_bottom_right_y_percentage", y1);
        intent.putExtra("extra_zoom_scale", (int) (zoomScale * 100));
        intent.putExtra("extra_zoom_method", method);

        // Marks the broadcast as coming from a multi-page spread when more than one image source
        // was given.
        final boolean spreadOnZoom = imageSources != null && imageSources.length > 1;
        intent.putExtra("extra_zoom_on_spread", spreadOnZoom);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Rect.intersect changes the rect it is called on, so the check runs on a temporary rect. A
     * tile counts as not visible until viewBounds is known.
     */
    private boolean isTileVisible(Tile tile) {
        RectF sdpTemp = toScaledRectF(tile.bounds, pageScales[tile.pageIndex]);
        Rect sxbTemp = toRect(sdpTemp);

        if(viewBounds != null && sxbTemp.intersect(viewBounds)) {
            return true;
        }

        return false;
    }

    protected void drawEnrichments(Canvas canvas) {
        // Drawn only while the blink animation is running. With no zones, or with more zones than
        // the hotspot limit times the page count, each whole page is outlined instead of its
        // single enrichments.
        if (!isBlinking) return;

        if (zones == null || zones.size() > Application.getAppResources().getInteger(R.integer.hotspot_limit) * getPageCount()) {
            StringBuilder pageBounds = new StringBuilder();
            // The bounds string is four x,y corner pairs: 0,0 then pageWidth,0 then
            // pageWidth,pageHeight then 0,pageHeight. The second page uses page index 1, so
            // drawZoneOutline moves it to the right half.
            pageBounds.append("0,0,").append(pageWidth).append(",")
                      .append("0,").append(pageWidth).append(",")
                      .append(pageHeight).append(",0").append(",").append(pageHeight);

            Zone wholePage = new Enrichment(null, null, pageBounds.toString(), 0, null, 1);
            drawZoneOutline(canvas, wholePage, animatedAlpha);

            if (getPageCount() > 1) {
                pageBounds = new StringBuilder();
                pageBounds.append("0,0,").append(pageWidth).append(",")
                        .append("0,").append(pageWidth).append(",")
                        .append(pageHeight).append(",0").append(",").append(pageHeight);

                wholePage = new Enrichment(null, null, pageBounds.toString(), 1, null, 1);
                drawZoneOutline(canvas, wholePage, animatedAlpha);
            }

            return;
        }

        for (Zone z : zones) {
            if (z instanceof Enrichment) {
                drawZoneOutline(canvas, z, animatedAlpha);
            }
        }
    }

    /**
     * Converts a page point to view coordinates using the current zoom and display offset.
     */
    public final PointF convertToViewPoint(float x, float y, float bitmapScale) {
        final RectF rect = getDisplayRect();
        return new PointF(x * zoomScale * bitmapScale + rect.left,
                          y * zoomScale * bitmapScale + rect.top);
    }

    /**
     * This finds which article is on top at the given coordinates.
     * This takes into account scaling and scrolling, so x and y are absolute view coordinates in pixels
     */
    private Article findArticleAt(float x, float y) {
        // All zones are checked, and a later match replaces an earlier one, so overlapping zones
        // resolve to the last one in the list. Needs detailFragment from setEngagementListener. A
        // HitZone match also sets currentZoneId, even when it has no article.
        Article a = null;

        if (zones == null) return a;

        // Check which zones contain the point.
        for (Zone z : zones) {
            if (z instanceof Article || z instanceof HitZone) {
                final int x0 = (getPageCount() > 1) ? z.getPage() % 2 : 0;
                final List<PointF> zp = z.getPoints();

                // The zone's points are copied before the right-page offset is added, so the
                // zone's own list is left unchanged.
                final List<PointF> points = new ArrayList<>(zp.size());
                for (PointF p: zp) {
                    final PointF q = new PointF(p.x,p.y);
                    q.x += (x0 > 0) ? pageWidth : 0;
                    points.add(convertToViewPoint(q.x, q.y, zoneScale));
                }

                if (detailFragment.isPointInPolygon(x, y, points)) {
                    if (z instanceof Article) {
                        a = (Article) z;
                    } else {
                        final Article curr = detailFragment.getArticleForHitZone((HitZone) z);
                        if (curr != null) {
                            a = curr;
                        }
                        currentZoneId = String.valueOf(z.getPage());
                    }
                }
            }
        }

        return a;
    }

    /**
     * Centres the icon bitmap on the zone and scales it with the zoom. Its alpha falls with the
     * square of the zoom: 120 at zoom 1, and 120 / 2.25 = 53 at 1.5. Articles with more than one
     * image get the multi-page icon. Needs setIconBitmaps to have been called first.
     */
    protected void drawIcon(Canvas canvas, IconZone z) {
        if (z == null) return;

        final int x0 = (getPageCount() > 1) ? z.getPage() % 2 : 0;
        PointF c = getIconCenter(z);

        if (c == null) return;
        // Points on the right-hand page are offset by one page width.
        c.x += (x0 > 0) ? pageWidth : 0;

        PointF p = convertToViewPoint(c.x, c.y, zoneScale);

        // Subtracting half the scaled bitmap size moves the icon so its centre, not its top-left,
        // sits on the zone centre. The halving uses integer division.
        p.x -= iconBitmap.getWidth() / 2  * zoomScale;
        p.y -= iconBitmap.getHeight() / 2 * zoomScale;

        iconMatrix.setScale(zoomScale, zoomScale);

        iconMatrix.postTranslate(p.x, p.y);

        iconPaint.setAlpha((int) (120 / (zoomScale * zoomScale)));

        if (z.getArticle().getImagesOrEmpty().size() > 1) {
            canvas.drawBitmap(multiPageIconBitmap, iconMatrix, iconPaint);
        } else {
            canvas.drawBitmap(iconBitmap, iconMatrix, iconPaint);
        }
    }


    /**
     * Only five-point zones are accepted. The centre is taken from the first three points, taken
     * as corners. For example, (10,20), (50,20), (50,80) give (30,50). Any other point count
     * returns null, and no icon is drawn.
     */
    private PointF getIconCenter(IconZone z) {
        List<PointF> points = z.getPoints();
        if (points.size() != 5) return null;

        float deltaX = points.get(1).x - points.get(0).x;
        float deltaY = points.get(2).y - points.get(1).y;

        return new PointF(points.get(0).x + deltaX / 2, points.get(0).y + deltaY / 2);
    }

    /**
     * Alpha rises by 12 per frame and is capped at 255, so a tile starting at 0 reaches full
     * opacity after 22 frames. Each step posts one more invalidate for the next animation frame.
     */
    protected void fadeInTile(Tile tile) {
        if (tile.alpha < 255) {
            tile.alpha += 12;
            if (tile.alpha > 255) tile.alpha = 255;
            Compat.postOnAnimation(this, new Runnable() { public void run() { invalidate();}} );
        }
    }

    private RectF toScaledRectF(Rect r, float scale) {
        return scaleRectF(toRectF(r), scale);
    }

    private RectF scaleRectF(RectF r, float scale) {
        PointF q0 = scalePoint(new PointF(r.left, r.top), scale);
        PointF q1  = scalePoint(new PointF(r.right, r.bottom), scale);
        return new RectF(q0.x, q0.y, q1.x, q1.y);
    }

    private RectF toRectF(Rect r) {
        return new RectF(r.left,r.top,r.right,r.bottom);
    }

    private Rect toRect(RectF r) {
        return new Rect((int) r.left,(int) r.top,(int) r.right,(int) r.bottom);
    }

    public final PointF scalePoint(PointF point, float scale) {
        return convertWithPageOffset(point.x, point.y, scale);
    }

    /**
     * Tiles on page 1 start at x = firstPageWidth but are scaled by page 1's own factor. The
     * correction firstPageWidth * zoom * (pageScales[0] - scale) puts them exactly where page 0
     * ends: firstPageWidth * zoom * s1 + firstPageWidth * zoom * (s0 - s1) = firstPageWidth * zoom
     * * s0. For page 0 the correction is zero.
     */
    public final PointF convertWithPageOffset(float x, float y, float scale) {
        final RectF rect = getDisplayRect();
        final float dxScaleTrisimo = firstPageWidth * zoomScale * (pageScales[0] - scale);
        return new PointF(x * zoomScale * scale + rect.left + dxScaleTrisimo,
                y * zoomScale * scale + rect.top);
    }

    private void createTiles(List<Rect> pageRects) {
        // The check is made again under the lock so the tile list is built only once.
        synchronized (this) {
            if(tiles == null) {
                // DecoderholderID is a simple index into the decoders, setting the pageIndex
                // of tiles makes it simpler for us to know which decoder to use for which tile
                for(int decoderID = 0; decoderID < pageRects.size(); decoderID++) {
                    Rect bounds = pageRects.get(decoderID);
                    int cols = 1;
                    // Counts ceil(width / 256) columns, with at least one. For example, a
                    // 1000-pixel width gives columns starting at 0, 256, 512 and 768, so 4
                    // columns, and the last one runs from 768 to 1000.
                    for (int i = TILE_SIZE; i < bounds.right - bounds.left; i += TILE_SIZE) {
                        cols++;
                    }
                    int rows = 1;
                    for (int i = TILE_SIZE; i < bounds.bottom - bounds.top; i += TILE_SIZE) {
                        rows++;
                    }
                    if(tiles == null) {
                        tiles = new ArrayList<Tile>(cols * rows * pageRects.size());
                    }

                    // The last column and row keep the page's own right and bottom edges.
                    for(int i = 0; i < cols; i++) {
                        for(int j = 0; j < rows; j++) {
                            Tile tile = new Tile();
                            tile.pageIndex = decoderID;
                            tile.pageLeft = bounds.left;
                            tile.bounds = new Rect(i * TILE_SIZE + bounds.left,
                                                j * TILE_SIZE + bounds.top,
                                                (i < cols - 1) ? (i + 1) * TILE_SIZE + bounds.left : bounds.right,
                                                (j < rows - 1) ? (j + 1) * TILE_SIZE + bounds.top:  bounds.bottom);
                            tiles.add(tile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the image and vector sources. Several pages are separated by '+'.
     * @param imageSource
     */
    public void setImageSources(String imageSource, String indexSource) {

        // Sources are split on '+', one entry per page. A page with no matching vector entry gets
        // null and is drawn without glyphs.
        imageSources = imageSource.split("\\+");
        vectorSources = indexSource.split("\\+");

        for (int i = 0; i < imageSources.length; i++) {
            String index = (vectorSources.length > i ) ? vectorSources[i] : null;
            new BitmapInitTask(this, imageSources[i], index, i).execute();
        }
    }

    private static class BitmapInitTask extends AsyncTask<Void, Void, int[]> {

        /**
         * Weak references let a view that is released while decoding be collected; the task then
         * does nothing.
         */
        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final String imageSource;
        private final String vectorSource;
        private BitmapRegionDecoder decoder;
        private final int pageIndex;

        public BitmapInitTask(SpreadRecyclingImageView view, String imageSource, String indexSource, int index) {
            viewRef = new WeakReference<SpreadRecyclingImageView>(view);
            this.imageSource = imageSource;
            vectorSource = indexSource;
            pageIndex = index;
        }

        @Override
        protected int[] doInBackground(Void... arg0) {
            final SpreadRecyclingImageView view = viewRef.get();
            if(view == null) {
                return null;
            }
            L.verbose(TAG, "BitmapInitTask loading " + imageSource);
            InputStream is = null;
            try {
                is = openImageStream();
                // With no stream, the task returns null and the page never registers a decoder, so
                // tiles are not created for the spread.
                if(is != null) {
                    return decodeImage(is, view);
                }
            } catch (IOException e) {
                L.error(TAG, "Failed to initialise bitmap decoder", e);
            } catch (InterruptedException e) {
                L.error(TAG, "Interrupted while waiting for display metrics", e);
            } finally {
                Utils.closeQuietly(is);
            }
            return null;
        }

        private int[] decodeImage(InputStream is, SpreadRecyclingImageView view) throws IOException, InterruptedException {
            decoder = BitmapRegionDecoder.newInstance(is, true);

            if (vectorSource!= null && vectorSource.length() > 0 ) {
                L.debug(TAG, "Loading vectors for " + imageSource);
                view.glyphCache.preload(vectorSource);
            } else {
                L.verbose(TAG, "No vector for " + imageSource);
            }
            // Wait until the view bounds are known.
            L.debug(TAG, "Waiting for display metrics");
            // A wait longer than 30 seconds is not treated as an error; the page is reported
            // anyway, and onDecoderReady falls back to the screen size if viewBounds is still
            // null.
            view.displayMetricsLatch.await(30, TimeUnit.SECONDS);
            L.debug(TAG, "Done waiting for display metrics");

            // Returns width, height and page index; onPostExecute requires exactly these three
            // values.
            return new int[] {decoder.getWidth(), decoder.getHeight(), pageIndex};
        }

        private InputStream openImageStream() {
            final Storage storage = Storage.getInstance();
            if (storage.fileExists(imageSource)) {
                return storage.getFileInputStream(imageSource, false);
            }
            L.error(TAG, "No input stream for image source " + imageSource);
            return null;
        }

        @Override
        protected void onPostExecute(int[] params) {
            // onPostExecute runs on the main thread, so the decoder is added to the view's map
            // there and not from the background thread.
            if(decoder == null) {
                return;
            }
            SpreadRecyclingImageView view = viewRef.get();
            if(view == null || decoder == null || params == null || params.length != 3) {
                return;
            }
            view.onDecoderReady(decoder, params[0], params[1], pageIndex);
        }

    }

    /**
     * Stores the decoder and fits the page into its share of the view. For example, a 2000x1400
     * view, two pages and a 1500x2000 page give sx = 2000 / 2 / 1500 = 0.667 and sy = 1400 / 2000
     * = 0.7, so the fit scale is 0.667.
     */
    protected void onDecoderReady(BitmapRegionDecoder decoder, int width, int height, int pageIndex) {
        decoders.put(pageIndex, decoder);

        // If the pre-draw listener has not run yet, the screen size stands in for the view size.
        if(viewBounds == null) {
            viewBounds = new Rect(0, 0, Application.getAppResources().getDisplayMetrics().widthPixels,
                    Application.getAppResources().getDisplayMetrics().heightPixels);
        }

        float sx = (float) viewBounds.right / (float) getPageCount() / (float) width;
        float sy = (float) viewBounds.bottom / (float) height;
        // Fit the page inside its share of the view
        pageScales[pageIndex] = Math.min(sx, sy);

        // A redraw is requested only after the last page arrives, because onDraw needs every
        // decoder before it builds tiles.
        if(isAllDecodersLoaded()) {
            invalidate();
        }
    }

    /**
     * pageWidth and pageHeight give the page size in zone units, which all overlay conversions
     * use, including the right-page offset.
     */
    public void setZones(List<Zone> zones, int p_width, int p_height) {
        this.zones = zones;
        pageWidth = p_width;
        pageHeight = p_height;
    }

    public void setSearchResults(HashMap<Integer, List<Word>> results) {
        this.searchResults = results;

        // The layer change is posted to the view's handler, so nothing happens while the view is
        // detached. onDraw skips its overlays until software rendering is on, when clip paths need
        // it.
        Handler handler = getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!SystemUtil.supportsHardwareClipPath()) {
                        if (SpreadRecyclingImageView.this.searchResults != null) {
                            setLayerType(LAYER_TYPE_SOFTWARE, null);
                        } else {
                            setLayerType(LAYER_TYPE_NONE, null);
                        }
                    }

                    invalidate();
                }
            });
        }
    }

    /**
     * Scales each colour channel and adds an offset, leaving alpha unchanged. For example, scale
     * 0.8 with offset 20 turns a channel value of 200 into 180. It replaces any night-mode filter
     * on both the view and the tiles.
     */
    public void applyColorScale(float scale, int offset) {
        ensurePaints();
        ColorMatrix filterColors = new ColorMatrix(new float[]{scale,  0,      0,      0,      offset,
                0,      scale,  0,      0,      offset,
                0,      0,      scale,  0,      offset,
                0,      0,      0,      1,      0});

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(filterColors);
        setColorFilter(filter);

        if (tilePaint != null) {
            tilePaint.setColorFilter(filter);
        }
    }

    public void setIconBitmaps(Bitmap iconBitmap, Bitmap multiPageIcon) {
        this.iconBitmap = iconBitmap;
        this.multiPageIconBitmap = multiPageIcon;
    }

    public void setHighlightZone(Zone highlightZone) {
        this.highlightZone = highlightZone;
        invalidate();
    }

    /**
     * Fills the zone's polygon with the hit-zone colour. The resource alpha is multiplied by the
     * alpha argument, so blinks fade with the animation. Right-hand-page zones are shifted by one
     * page width.
     */
    public void drawZoneOutline(Canvas canvas, Zone zone, float alpha) {
        if (zone == null) return;

        final Paint paint = new Paint();
        paint.setColor(Application.getAppResources().getColor(R.color.hit_zone_click));
        paint.setAlpha((int) (alpha * Application.getAppResources().getInteger(R.integer.alpha_hit_zone_overlay)));
        int x0 = (getPageCount() > 1) ? zone.getPage() % 2 : 0;
        List<PointF> points = zone.getPoints();
        if (points.size() == 0) return;
        PointF lastPosition = new PointF(points.get(0).x, points.get(0).y);

        lastPosition.x += (x0 > 0) ? pageWidth : 0;

        final PointF p0 = convertToViewPoint(lastPosition.x, lastPosition.y, zoneScale);
        final Path path = new Path();
        path.moveTo(p0.x, p0.y);

        for (int i = 1; i < points.size(); i++) {
            PointF position = new PointF(points.get(i).x, points.get(i).y);
            position.x += (x0 > 0) ? pageWidth : 0;
            PointF p = convertToViewPoint(position.x, position.y, zoneScale);
            path.lineTo(p.x, p.y);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Both values are needed once tracking runs: the listener receives enter and leave events, and
     * the fragment does the hit tests and resolves hit zones into articles.
     */
    public void setEngagementListener(OnEngagementListener engagementListener, SpreadDetailFragment detailFragment) {
        this.engagementListener = engagementListener;
        this.detailFragment = detailFragment;
    }

    public interface OnEngagementListener {
        public void onZoneLeft(AbstractTracker.ZoomMethod zoomMethod, Article article, String zone);

        public void onZoneEntered(AbstractTracker.ZoomMethod zoomMethod, Article article,
                String zone);
    }

    /**
     * Private class for the tiles that compose a View.
     */
    private static class Tile {
        private int pageIndex;
        private int pageLeft;// Left edge of the tile's page within the spread
        private Rect bounds;
        private Bitmap bitmap;
        private int alpha;
        private boolean isLoading;
        private WeakReference<BitmapTileTask> taskRef;

        public int getByteCount() {
            if(bitmap != null) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
            return 0;
        }

        public Rect getPageBounds() {
            // Moves spread-space bounds back into the page's own pixels for its decoder. For
            // example, with pageLeft 1000, bounds 1024..1280 become 24..280.
            return new Rect(bounds.left - pageLeft, bounds.top, bounds.right - pageLeft, bounds.bottom);
        }

    }

    private static class BitmapTileTask extends SpreadAsyncTask<Void, Void, Bitmap> {

        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final WeakReference<BitmapRegionDecoder> decoderRef;
        private final WeakReference<Tile> tileRef;
        private final float scale;
        private final Matrix matrix;

        /**
         * Creating the task registers it on the tile and marks the tile as loading, so later
         * passes do not start a second decode for it.
         */
        public BitmapTileTask(SpreadRecyclingImageView view,
                              BitmapRegionDecoder decoder, Tile tile, float scale) {
            viewRef = new WeakReference<SpreadRecyclingImageView>(view);
            decoderRef = new WeakReference<BitmapRegionDecoder>(decoder);
            tileRef = new WeakReference<Tile>(tile);
            tile.taskRef = new WeakReference<BitmapTileTask>(this);
            tile.isLoading = true;
            this.scale = scale;
            this.matrix = new Matrix();
        }

        /**
         * Marks the tile as no longer loading and drops the tile reference. The background work
         * stops at its next check, and onPostExecute2 has no tile to give a result to.
         */
        protected void cancel() {
            if(tileRef != null) {
                Tile tile = tileRef.get();
                if(tile != null) {
                    L.verbose(TAG, "Canceling tile task " + tile.bounds);
                    tile.isLoading = false;
                }
                tileRef.clear();
            }
        }

        @Override
        protected Bitmap doInBackground2(Void... arg0) {
            try {
                if(decoderRef == null || tileRef == null || viewRef == null) {
                    return null;
                }
                BitmapRegionDecoder decoder = decoderRef.get();
                Tile tile = tileRef.get();
                SpreadRecyclingImageView view = viewRef.get();

                // Don't decode if tile has cancelled, view has been released or decoder has been recycled elsewhere
                if ( decoder == null || tile == null || !tile.isLoading || view == null || decoder.isRecycled()) {
                    if(tile != null) {
                        tile.isLoading = false;
                    }
                    return null;
                }
                Bitmap bitmap;

                // Decodes are serialised per decoder because tasks for the same page share one
                // BitmapRegionDecoder.
                synchronized (decoder) {
                    BitmapFactory.Options zoomOptions = new BitmapFactory.Options();
                    zoomOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = decoder.decodeRegion(tile.getPageBounds(), zoomOptions);
                }

                if (bitmap == null) {
                    // Code to force use of blank bitmap
                    Rect pageBounds = tile.getPageBounds();
                    bitmap = Bitmap.createBitmap(pageBounds.width(), pageBounds.height(), Bitmap.Config.ARGB_8888);
                    // If the region cannot be decoded, a transparent bitmap of the tile's size is
                    // used so the glyphs can still be drawn onto it.
                    bitmap.setHasAlpha(true);
                }

                // Don't continue if it has been canceled in the meantime
                if(!tile.isLoading) {
                    // A cancelled task stops here before the costly scale step. The scale is zoom
                    // times the page's fit scale, so the bitmap comes out in view pixels.
                    return null;
                }

                // Scale to view coordinates
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), true);

                // Make sure it's editable
                if (!bitmap.isMutable()) {
                    // drawGlyphs needs a mutable bitmap for its Canvas; the copy is made in
                    // RGB_565.
                    L.verbose(TAG, "Scaled bitmap wasn't mutable, copying to mutable.");
                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                }

                // Don't continue if it has been canceled in the meantime
                if (!tile.isLoading) {
                    return null;
                }

                if (view.vectorSources != null && view.vectorSources.length > tile.pageIndex && view.vectorSources[tile.pageIndex] != null) {
                    List<Glyph> glyphs = view.glyphCache.getGlyphs(view.vectorSources[tile.pageIndex]);

                    // If the glyphs are not cached yet, they are loaded on this background thread
                    // and read again. A null result means no glyphs are drawn.
                    if (glyphs == null) {
                        view.glyphCache.preload(view.vectorSources[tile.pageIndex]);
                        glyphs = view.glyphCache.getGlyphs(view.vectorSources[tile.pageIndex]);
                    }

                    // Glyph coordinates are related to a 1024-pixel page width; this ratio maps
                    // them to the decoded page width.
                    float scaleFactor = decoder.getWidth() / 1024F;

                    drawGlyphs(bitmap, tile.getPageBounds(), glyphs, scaleFactor);
                }

                // Any exception or out-of-memory error gives a null result. The tile is then left
                // with no bitmap and no loading flag, so the next matrix change queues it again.
                return bitmap;
            } catch(Exception e) {
                L.error(TAG, "Failed to decode tile", e);
                L.logException(e);
            } catch (OutOfMemoryError e) {
                L.error(TAG, "Failed to decode tile, out of mem", e);
                L.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute2(Bitmap bitmap) {
            if(viewRef == null || tileRef == null) {
                return;
            }
            SpreadRecyclingImageView view = viewRef.get();
            Tile tile = tileRef.get();
            if(view == null || tile == null) {
                return;
            }
            // A null bitmap only clears the loading state. A good bitmap replaces the tile's
            // previous one, and a redraw is requested.
            tile.isLoading = false;
            tile.taskRef = null;
            if(bitmap != null) {
                tile.bitmap = bitmap;
                tile.bitmap.prepareToDraw();
                view.redraw();
            }
        }

        private void drawGlyphs(Bitmap bitmap, Rect pageBounds, List<Glyph> glyphs, float scaleFactor) {
            final Canvas canvas = new Canvas(bitmap);
            if (glyphs == null) {
                return;
            }
            Path out = new Path();

            for (Glyph glyph : glyphs) {
                if (glyph != null) {
                    // The combined factor takes glyph units to page pixels (times 0.0625 and
                    // scaleFactor), then to view pixels (times scale).
                    float glyphScaleFactor = scale * 0.0625F * scaleFactor;

                    matrix.setScale( glyphScaleFactor, glyphScaleFactor);
                    // The tile's page offset is converted back into glyph units and applied before
                    // the scale. The result is (glyph + point) * glyphScaleFactor -
                    // pageBounds.left * scale, which puts the tile's corner at the bitmap origin.
                    float dx = (glyph.point != null ? glyph.point.x : 0F) + (-pageBounds.left / 0.0625F / scaleFactor);
                    float dy = (glyph.point != null ? glyph.point.y : 0F) + (-pageBounds.top / 0.0625F / scaleFactor);

                    matrix.preTranslate(dx, dy);
                    glyph.path.transform(matrix, out);
                    try {
                        // Glyphs that fall outside the tile bitmap are skipped. Where quickReject
                        // is not supported, the glyph is drawn anyway.
                        if (!canvas.quickReject(out, Canvas.EdgeType.AA)) {
                            canvas.drawPath(out, glyph.paint);
                        }
                    } catch (UnsupportedOperationException ignored) {
                        canvas.drawPath(out, glyph.paint);
                    }
                }
            }
        }

    }
}
