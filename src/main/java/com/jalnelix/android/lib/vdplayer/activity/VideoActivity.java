/*
 * Builds a full-screen player from its launching intent: getStartIntent packs the video Uri as the
 * intent data and the title as an extra, and onCreate reads both back, so callers should start the
 * activity through getStartIntent. The panel is attached before the view enters the layout, and
 * the source is set before start is called.
 */
package com.jalnelix.android.lib.vdplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnelix.android.lib.vdplayer.view.DefaultFullScreenMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

/**
 * Plays one video full screen, under a DefaultFullScreenMediaPanel whose toolbar shows the title
 * and whose back button finishes the activity.
 */
public class VideoActivity extends Activity {

    private static final String EXTRA_TITLE = "title";

    /**
     * EXTRA_TITLE is private, so this method is the way other classes set the title that onCreate
     * reads.
     */
    public static Intent getStartIntent(Context context, Uri videoUri, String title) {
        return new Intent(context, VideoActivity.class)
                .setData(videoUri)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VDPlayerView playerView = new VDPlayerView(this);
        DefaultFullScreenMediaPanel mediaPanel = new DefaultFullScreenMediaPanel(this);
        // getStringExtra returns null when the activity was started without this extra.
        mediaPanel.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        playerView.setMediaPanel(mediaPanel);
        setContentView(playerView);
        // Reads back the Uri that getStartIntent stored with setData.
        playerView.setDataSource(getIntent().getData());
        playerView.start();
    }
}
