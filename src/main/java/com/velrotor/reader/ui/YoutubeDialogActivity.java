package com.velrotor.reader.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;

/**
 *
 * YoutubeDialogActivity represents the actual player for YouTube.
 *
 */
public class YoutubeDialogActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener {

    private YouTubePlayer player;
    private String videoId;
    private int timestamp;
    private VolatileResources volatileResources;

    /**
     * finishWithResult() creates an intent which passes the timestamp and playing state back to the caller,
     * so playback can continue at the same position and in the same playing state.
     */
    private void finishWithResult() {

        Intent snapBackUrlIntent = new Intent();

        // Position and playing state must be read before release(). If the player never
        // initialized, the caller gets RESULT_OK with no extras.
        if (player != null){
            snapBackUrlIntent.putExtra("YOUTUBE_TIMESTAMP_DIALOG", player.getCurrentTimeMillis());
            snapBackUrlIntent.putExtra("YOUTUBE_VIDEO_PLAYING_STATE", player.isPlaying());
            player.release();
        }

        setResult(RESULT_OK, snapBackUrlIntent);
        finish();
    }

    // Initialize the different parameters for the newly created player through inheritance from YouTubePlayer.OnInitializedListener
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {

        // Starting in fullscreen makes a later onFullscreen(false) the signal that the user has
        // left the player.
        this.player = youTubePlayer;
        player.setFullscreen(true);
        player.setOnFullscreenListener(this);
        player.setFullscreenControlFlags(2);

        // Without a video id the player stays initialized but idle. The timestamp is in
        // milliseconds.
        if (!TextUtils.isEmpty(videoId)) player.loadVideo(videoId, timestamp);
    }

    /**
     * Created lazily and published to Application, so code that reads
     * Application.getVolatileResources() sees this activity's instance.
     */
    public VolatileResources getVolatileResources() {
        if (volatileResources == null) {
            volatileResources = new VolatileResources(this);
            Application.setVolatileResources(volatileResources);
        }
        return volatileResources;
    }

    // Leave the player when pressing back
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * When a config change occurs we make sure to set an updated VolatileResources to the Application.
     * @param newConfig The new configuration after the config change occurred.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Updates the existing instance and publishes it again, so Application holds resources for
        // the new configuration.
        getVolatileResources().updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        Application.setVolatileResources(getVolatileResources());
    }

    /**
     * Creating the dialog with no title.
     * Getting and persisting the video id and timestamp to be played with
     * the subsequently created YouTube player.
     *
     * @param savedInstanceState if we need to restore a previously destroyed instance then this bundle will contain the
     *                           most recent data from onSaveInstanceState(...).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        volatileResources = getVolatileResources();

        // make activity skip title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set youtube dialog player layout for activity
        setContentView(R.layout.youtube_dialog);

        // disable animation when this activity is passed to the foreground
        overridePendingTransition(0, 0);

        // get bundle from intent, and from that bundle extract the video id and timestamp
        Bundle extras = getIntent().getExtras();

        // getInt returns 0 when the timestamp extra is missing, so playback then starts at the
        // beginning.
        videoId = extras.getString("YOUTUBE_VIDEO_ID_DIALOG");
        timestamp = extras.getInt("YOUTUBE_TIMESTAMP_DIALOG");

        String apiKey = volatileResources.getString(R.string.google_developer_api_key);
        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        // Initialization is asynchronous and ends in onInitializationSuccess or
        // onInitializationFailure.
        playerView.initialize(apiKey, this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApplicationTrackerHelper.getInstance().stopTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationTrackerHelper.getInstance().pauseTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking pauses in onPause, resumes here and stops in onDestroy.
        ApplicationTrackerHelper.getInstance().startTracking(AbstractTracker.StartingMethods.User);
    }

    /**
     * Called when the player could not be initialized.
     * @param provider the provider of the player.
     * @param errorReason the reason for the failure.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the recovery dialog. Any other error only shows a toast, and the
        // activity stays open.
        if (errorReason.isUserRecoverableError()) {
            // Let the user recover through the error dialog
            int RECOVERY_REQUEST = 1;
            // Request code 1 tags the result of the recovery dialog.
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            Toast.makeText(this, volatileResources.getFormattedString(R.string.session_livestream_error_init, errorReason.toString()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaving fullscreen closes the player.
     * @param fullscreen boolean for fullscreen
     */
    @Override
    public void onFullscreen(boolean fullscreen) {
        if (!fullscreen) {
            finishWithResult();
        }
    }
}
