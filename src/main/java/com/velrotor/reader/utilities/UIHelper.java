/*
 * Static colour and view helpers: colour-matrix filters that desaturate an image and blend it
 * toward a colour, channel scaling, a darkness test, accent tinting, action bar and dp sizes, a
 * status bar colour animation, web view scroll progress and a check of the system animation scale.
 * Several helpers read tuning values from dimen resources through ResourcesUtilities and colours
 * through Application.getAppResources, so the application resources must be available when they
 * run.
 */
package com.velrotor.reader.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.WebView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

/**
 * UI Helper class (utility).
 * <p/>
 * This handles UI stuff used by the app.
 */
public final class UIHelper {

    private static final String TAG = UIHelper.class.getSimpleName();

    /*
     * No-op constructor to prevent instantiation of this class.
     */
    private UIHelper() {
        // no-op
    }

    /*
     * Methods for generating scrim color filters
     */

    public static ColorFilter createScrimFilter(int color, float alpha) {
        // Saturation comes from a resource here; createScrimColorFilter builds the same matrix
        // with saturation passed in.
        float sat = ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_saturation);
        // Each row applies a saturation matrix with luminance weights 0.213/0.715/0.072, scales it
        // by alpha and adds (1 - alpha) of the scrim colour's channel. The alpha row outputs a
        // constant 255, so the result is opaque. With sat 1 the rows reduce to alpha times the
        // input; for example, alpha 0.6 and scrim red 200 give R' = 0.6R + 80.
        return new ColorMatrixColorFilter(new float[]{
                alpha * (0.213f + 0.787f * sat), alpha * (0.715f * (1 - sat)), alpha * (0.072f * (1 - sat)), 0, Color.red(color) * (1 - alpha),
                alpha * (0.213f * (1 - sat)), alpha * (sat + 0.715f * (1 - sat)), alpha * (0.072f * (1 - sat)), 0, Color.green(color) * (1 - alpha),
                alpha * (0.213f * (1 - sat)), alpha * (0.715f * (1 - sat)), alpha * (sat + 0.072f * (1 - sat)), 0, Color.blue(color) * (1 - alpha),
                0, 0, 0, 0, 255
        });
    }

    public static ColorFilter createAlphaScrimFilter(int color) {
        float alpha = ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha);
        return createScrimFilter(color, alpha);
    }

    public static int scaleBackgroundColor(int color) {
        float factor = ResourcesUtilities.getFloat(R.dimen.top_photo_bg_color_scale_factor);
        // Alpha is left untouched, so only the RGB channels are scaled.
        final boolean updateAlpha = false;
        return scaleColor(color, factor, updateAlpha);
    }

    public static ColorFilter createScrimColorFilter(int color, float alpha, float sat) {
        return new ColorMatrixColorFilter(new float[]{
                alpha * (0.213f + 0.787f * sat), alpha * (0.715f * (1 - sat)), alpha * (0.072f * (1 - sat)), 0, Color.red(color) * (1 - alpha),
                alpha * (0.213f * (1 - sat)), alpha * (sat + 0.715f * (1 - sat)), alpha * (0.072f * (1 - sat)), 0, Color.green(color) * (1 - alpha),
                alpha * (0.213f * (1 - sat)), alpha * (0.715f * (1 - sat)), alpha * (sat + 0.072f * (1 - sat)), 0, Color.blue(color) * (1 - alpha),
                0, 0, 0, 0, 255
        });
    }

    /** Scale or norm a color by a factor, with optional alpha scaling. */
    public static int scaleColor(int color, float factor, boolean updateAlpha) {
        // Each channel is multiplied and rounded: factor 0.5 on (a 255, r 200, g 100, b 50) gives
        // (255, 100, 50, 25) when updateAlpha is false.
        return Color.argb(
                updateAlpha ? Math.round(Color.alpha(color) * factor) : Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor)
        );
    }

    public static void applyAccentTint(Drawable drawable) {
        // MULTIPLY multiplies each pixel by the accent colour, so white areas take the accent and
        // dark areas stay dark; the filter is set on the given drawable itself.
        drawable.setColorFilter(new PorterDuffColorFilter(
                Application.getAppResources().getColor(R.color.theme_accent_1),
                PorterDuff.Mode.MULTIPLY));
    }

    public static boolean isDarkColor(int color) {
        // Weighted brightness is scaled to 0..1, and a colour counts as dark when brightness is at
        // most 0.6. Pure red gives 0.299, so 0.701 >= 0.40 and it is dark; white gives 0 and is
        // not.
        return (1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255) >= 0.40;
    }

    /**
     * Resolved against the context's theme, so the size follows the current theme.
     */
    private static final int[] ACTION_BAR_SIZE_ATTRS = new int[]{
            R.attr.actionBarSize
    };

    /**
     * Returns 0 when the context, theme or styled array is missing, and also when the attribute is
     * not set.
     */
    public static int getActionBarSize(Context context) {
        if (context == null) {
            return 0;
        }
        Resources.Theme actionBarTheme = context.getTheme();
        if (actionBarTheme == null) {
            return 0;
        }
        TypedArray a = actionBarTheme.obtainStyledAttributes(ACTION_BAR_SIZE_ATTRS);
        if (a == null) {
            return 0;
        }
        // getDimension yields pixels and the value is truncated to int. recycle returns the
        // TypedArray to the shared pool, so it must come after the read.
        float actionBarSize = (int) a.getDimension(0, 0);
        a.recycle();
        return (int) actionBarSize;
    }

    @TargetApi(21)
    public static void animateStatusBarColor(final Window window, int from, int to) {
        // setStatusBarColor exists only from API 21; on older devices the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            // from and to are colour resource ids, resolved to colour values before animating.
            ValueAnimator statusBarAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Application.getAppResources().getColor(from), Application.getAppResources().getColor(to));
            statusBarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    window.setStatusBarColor((Integer) animation.getAnimatedValue());
                }
            });
            statusBarAnim.setDuration(400);
            statusBarAnim.start();
        }
    }

    //---------------------------------------
    // Geometry adjustments
    //---------------------------------------

    /**
     * Convert dp to px
     */
    public static int dpToPx(float dp) {
        // The cast truncates: 10.3 dp at density 2.0 is 20.6 px and returns 20.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Application.getAppResources().getDisplayMetrics());
    }

    /**
     * Get scroll progress  0.0 - 1.0
     *
     * @param view the actual webview
     */
    public static float getScrollProgress(WebView view) {
        float percent = 0.0f;
        if (null != view) {
            // Maximum scroll equals the scaled content height minus the view height. For example,
            // content 1000, scale 2 and height 800 give 1200, and scrollY 600 then yields 0.5.
            // Content that fits the view returns 0.
            float content = (float) (view.getContentHeight()) * view.getScale() - view.getHeight();
            float scroll = (float) view.getScrollY();
            percent = content > 0 ? scroll / content : 0.0f;
        }
        return percent;
    }

    public static boolean isAnimationEnabled(ContentResolver cr) {
        // Settings.Global needs API 17, so older devices always count as animated. Only an exact 0
        // scale disables animation, and a missing setting is logged and treated as enabled.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                float animator_duration_scale = Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE);
                if (animator_duration_scale == (float) 0) {
                    return false;
                }
            } catch (Settings.SettingNotFoundException e) {
                L.info(TAG, "Setting ANIMATOR_DURATION_SCALE not found");
            }
        }
        return true;
    }
}
