/*
 * Checks the hand-off from an inline player to VideoActivity. The inline view plays, and its
 * full-screen button starts VideoActivity with the video as the intent data. The new activity,
 * built through getStartIntent, plays from near the inline position, shows the title, lets its
 * toolbar fade and finishes on its back button.
 */
package com.jalnelix.android.lib.vdplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jalnelix.android.lib.vdplayer.PlayerTestBase;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.view.DefaultFullScreenMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoActivityTest extends PlayerTestBase {

    @Test
    public void fullScreenButtonPlaysTheVideoOnFromTheInlinePosition() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VDPlayerView inline = new VDPlayerView(host);
        host.setContentView(inline);
        createSurface(videoViewOf(inline));
        inline.setDataSource(VIDEO);
        inline.start();
        // 100 ms to prepare and then 3500 ms of play, so the inline position is about 3500 ms when
        // the button is clicked.
        idle(100 + 3500);
        ((ViewGroup) inline.getMediaPanel()).findViewById(R.id.vd_play_img_full_screen).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(VIDEO, started.getData());

        // getStartIntent supplies the title extra that onCreate reads, so the toolbar title can be
        // checked.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                VideoActivity.getStartIntent(host, started.getData(), "Title")).setup().get();
        VDPlayerView full = (VDPlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(full.getMediaPanel() instanceof DefaultFullScreenMediaPanel);
        Toolbar toolbar = (Toolbar) ((ViewGroup) full.getMediaPanel()).findViewById(R.id.vd_play_tbr);
        assertEquals("Title", toolbar.getTitle());
        createSurface(videoViewOf(full));
        idle(100);
        assertEquals(PlayStateParams.PLAYING, full.getState());
        assertEquals(VIDEO, full.getVideoUri());
        // 100 ms after its surface is made, the full-screen player is expected within 500 ms of
        // 3000 ms, near the inline position rather than at 0.
        assertEquals(3000, full.getCurrentPosition(), 500);

        // After 2600 ms more with no touch, the toolbar is expected to have faded to alpha 0.
        idle(2600);
        assertEquals(0f, toolbar.getAlpha(), 0);
        // A Toolbar's navigation button is an ImageButton child, so the loop clicks it without
        // knowing its index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The panel's back button finishes VideoActivity.
        assertTrue(activity.isFinishing());
    }
}
