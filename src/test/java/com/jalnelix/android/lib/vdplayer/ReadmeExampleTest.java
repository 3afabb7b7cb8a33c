/*
 * Runs the README's code in a Robolectric activity and checks that the player is shown and plays
 * the given video. The surface is created by hand after setup and before time is advanced, since
 * Robolectric creates none itself.
 */
package com.jalnelix.android.lib.vdplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadmeExampleTest extends PlayerTestBase {

    /**
     * The README's example, as written there.
     */
    public static class PlayerActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            VDPlayerView playerView = new VDPlayerView(this);
            setContentView(playerView);
            playerView.setDataSource(Uri.parse("file:///sdcard/video.mp4"));
            playerView.start();
        }
    }

    @Test
    public void exampleShowsThePlayerAndPlays() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The view passed to setContentView is the first child of the content frame.
        VDPlayerView playerView = (VDPlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(playerView.isShown());
        createSurface(videoViewOf(playerView));
        // 1100 ms is the 100 ms of preparation set in PlayerTestBase plus about 1000 ms of play,
        // which gives the 1000 ms position checked below with a 100 ms tolerance.
        idle(1100);
        assertEquals(PlayStateParams.PLAYING, playerView.getState());
        // Uri.parse of the same string equals VIDEO, because Uri equality compares string forms.
        assertEquals(VIDEO, playerView.getVideoUri());
        assertEquals(1000, playerView.getCurrentPosition(), 100);
    }
}
