/*
 * A drawer item that opens YoutubeOverviewActivity as the root of a cleared new task, without
 * animation. It passes the playlist id given to setPlaylistId and, when present, the item id.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.velrotor.reader.ui.YoutubeOverviewActivity;

public class NavDrawerItemYoutube extends NavDrawerItemLayout {
	private String playlistId;

	public NavDrawerItemYoutube(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void launch() {
        Intent intent = new Intent(getContext(), YoutubeOverviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // This is added even when setPlaylistId was never called, in which case the extra is null.
        intent.putExtra("com.velrotor.areader.youtube.playlist.id", playlistId);
        if (getItemId() != null) {
            intent.putExtra("extra_nav_drawer_item_id", getItemId());
        }
        activity.startActivity(intent);
        // Do not animate
        activity.overridePendingTransition(0, 0);
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }
}
