/*
 * Gives kiosk tabs a title and a callback for reporting scroll movement.
 */
package com.velrotor.reader.ui.kioskcontent;

public interface KioskFragment {
    String getTitle();

    public static interface OnScrolledListener {
        public void onScrolled(int position, int vertScrollOffset, int scrollYDistance);
    }
}
