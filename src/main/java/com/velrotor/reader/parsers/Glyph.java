/*
 * Bundles a filled shape's Path and Paint; glyphs built from path references also carry a PointF
 * position.
 */
package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * Glyph containing Path and Paint information stored in the GlyphCache
 */
public class Glyph {
    public final Path path;
    public final Paint paint;
    /**
     * Left null by the two-argument constructor; not final.
     */
    public PointF point;

    public Glyph(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }

    public Glyph(Path path, PointF point, Paint paint) {
        this.path = path;
        this.point = point;
        this.paint = paint;
    }
}
