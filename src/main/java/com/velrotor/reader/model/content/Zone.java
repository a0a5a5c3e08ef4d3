/*
 * Region on a page identified by a reference ID and a z-position. Its outline is a string of
 * comma-separated coordinates, parsed into points on first request and then cached.
 */
package com.velrotor.reader.model.content;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Zone implements Serializable {
    private static final long serialVersionUID = 7964195854043119396L;

    protected final String refID;

    protected final int page;

    protected final int zPosition;

    protected String path;

    /**
     * Transient, so it is dropped on serialization and rebuilt by getPoints from path.
     */
    protected transient ArrayList<PointF> points;

    public Zone(String refid, String path, int page, int zPosition) {
        this.refID = refid;
        this.path = path;
        this.page = page;
        this.zPosition = zPosition;
    }

    public int getPage() {
        return page;
    }

    public String getPath() {
        return path;
    }

    /**
     * Reads coordinates two at a time. "10,20,30,40,50" gives (10,20) and (30,40), and the
     * unpaired trailing 50 is ignored. A non-numeric entry throws NumberFormatException. The
     * cached list itself is returned, so a caller's changes persist across later calls.
     */
    public List<PointF> getPoints() {
        if (points != null) {
            return points;
        }

        points = new ArrayList<>();

        if (path == null || path.length() <= 0) {
            return points;
        }

        String[] splits = path.split(",");
        if (splits.length < 2) { // We need at least two coordinates
            return points;
        }
        points.add(new PointF(Float.valueOf(splits[0]), Float.valueOf(splits[1])));

        int offset = 2;
        while (offset + 1 < splits.length) {
            points.add(new PointF(Float.valueOf(splits[offset]), Float.valueOf(splits[offset + 1])));
            offset += 2;
        }

        return points;
    }

    public String getRefId() {
        return refID;
    }

    public int getZPosition() {
        return zPosition;
    }
}
