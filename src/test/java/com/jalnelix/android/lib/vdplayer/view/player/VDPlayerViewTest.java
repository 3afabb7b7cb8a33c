/*
 * Drives VDPlayerView through its default media panel. It checks the play button, the time texts
 * and seek bar, the spinner, error and completion notices, panel fading and the cover image. It
 * also covers panel replacement, data source changes and the ratio-aspect attribute. newPlayerView
 * stores the view in playerView, which find and text search through, so it must run before them.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnelix.android.lib.vdplayer.PlayerTestBase;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.view.DefaultMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.EmptyMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VDPlayerViewTest extends PlayerTestBase {

    /**
     * A resource URI for one of the library's drawables, used as the cover image.
     */
    private static final Uri COVER = Uri.parse("android.resource://com.jalnelix.android.lib.vdplayer/" + R.drawable.vd_play_selector_play);

    private VDPlayerView playerView;

    /**
     * A player view shown by an Activity, as an app shows it.
     */
    private VDPlayerView newPlayerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        playerView = new VDPlayerView(activity);
        activity.setContentView(playerView);
        createSurface(videoViewOf(playerView));
        return playerView;
    }

    private View find(int id) {
        return ((View) playerView.getMediaPanel()).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at (10, 10) with one timestamp make a quick tap rather than a drag or long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void playButtonStartsPausesAndShowsThePlayingState() {
        newPlayerView().setDataSource(VIDEO);
        View play = find(R.id.vd_play_img_play);
        // The play button's selected state follows playback: off before start, on while playing,
        // off after pause.
        assertFalse(play.isSelected());
        play.performClick();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, playerView.getState());
        assertTrue(play.isSelected());
        play.performClick();
        assertEquals(PlayStateParams.PAUSE, playerView.getState());
        assertFalse(play.isSelected());
    }

    @Test
    public void textsAndSeekBarFollowPlaybackAndADragSeeks() {
        newPlayerView().setDataSource(VIDEO, null, 125000);
        // Before playback the duration text shows the length passed with the source: 125000 ms = 2
        // min 5 s.
        assertEquals("02:05", text(R.id.vd_play_txt_duration));
        assertFalse(find(R.id.vd_play_seek_bar).isEnabled());
        playerView.start();
        idle(100 + 3400);
        assertEquals("00:03", text(R.id.vd_play_txt_position));
        assertEquals("00:10", text(R.id.vd_play_txt_duration));
        SeekBar seekBar = (SeekBar) find(R.id.vd_play_seek_bar);
        // Once playing, the duration shows the player's 10000 ms and the bar sits at 30 of 100,
        // which is 3000 / 10000.
        assertEquals(30, seekBar.getProgress());
        assertTrue(seekBar.isEnabled());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(40);
        // During the drag, progress 40 of 100 maps to 4000 ms and shows as 00:04 at once; after
        // the drag ends the player sits at 4000.
        assertEquals("00:04", text(R.id.vd_play_txt_position));
        listener.onStopTrackingTouch(seekBar);
        idle(0);
        assertEquals(4000, playerView.getCurrentPosition());
    }

    @Test
    public void spinnerShowsWhilePreparingOrBuffering() {
        newPlayerView().setDataSource(VIDEO);
        View progress = find(R.id.vd_play_img_progress);
        // The spinner is shown by alpha: 1 from start until prepared, and again between info 701
        // and 702.
        assertEquals(0f, progress.getAlpha(), 0);
        playerView.start();
        assertEquals(1f, progress.getAlpha(), 0);
        idle(100);
        assertEquals(0f, progress.getAlpha(), 0);
        lastPlayer().invokeInfoListener(701, 0);
        assertEquals(1f, progress.getAlpha(), 0);
        lastPlayer().invokeInfoListener(702, 0);
        assertEquals(0f, progress.getAlpha(), 0);
    }

    @Test
    public void errorAndCompletionMessages() {
        newPlayerView().setDataSource(VIDEO);
        playerView.start();
        idle(100);
        lastPlayer().invokeErrorListener(100, 0);
        // The error sets hasError, shows the notice with its message and hides the play button.
        assertTrue(playerView.isHasError());
        assertEquals("视频错误", text(R.id.vd_play_txt_notify_message));
        assertEquals(View.VISIBLE, find(R.id.vd_play_ll_notify).getVisibility());
        assertEquals(View.GONE, find(R.id.vd_play_img_play).getVisibility());

        playerView.start(false);
        // start(false) after the error leaves the view in CAN_START; the plain start then plays to
        // the end and clears the error flag.
        assertEquals(PlayStateParams.CAN_START, playerView.getState());
        playerView.start();
        idle(100 + 10000);
        assertFalse(playerView.isHasError());
        assertEquals(PlayStateParams.COMPLETE, playerView.getState());
        assertEquals("END", text(R.id.vd_play_txt_notify_message));
        // At completion the notice reads END and the bar is full; replay restarts at 0 at once and
        // hides the notice.
        assertEquals(100, ((SeekBar) find(R.id.vd_play_seek_bar)).getProgress());
        find(R.id.vd_play_img_replay).performClick();
        assertEquals(PlayStateParams.PLAYING, playerView.getState());
        assertEquals(0, playerView.getCurrentPosition());
        assertEquals(View.GONE, find(R.id.vd_play_ll_notify).getVisibility());
    }

    @Test
    public void panelFadesAfterPlayStartsAndATapShowsIt() {
        newPlayerView().setDataSource(VIDEO);
        playerView.start();
        idle(100);
        View bottom = find(R.id.vd_play_ll_bottom);
        idle(1500);
        // The bottom bar is still fully shown 1.6 s after play began and gone by 2.6 s; a tap
        // brings it and the play button back within 400 ms.
        assertEquals(1f, bottom.getAlpha(), 0);
        idle(1000);
        assertEquals(0f, bottom.getAlpha(), 0);
        tap((View) playerView.getMediaPanel());
        idle(400);
        assertEquals(1f, bottom.getAlpha(), 0);
        assertEquals(1f, find(R.id.vd_play_img_play).getAlpha(), 0);
    }

    @Test
    public void coverShowsBeforeStartAndOnStop() {
        newPlayerView().setDataSource(VIDEO, COVER);
        ImageView cover = (ImageView) find(R.id.vd_play_img_placeholder);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(cover.getDrawable());
        playerView.start();
        // The cover hides on start and stays hidden on a plain pause; pause(true) and stop show it
        // again.
        assertEquals(View.GONE, cover.getVisibility());
        idle(100);
        playerView.pause();
        assertEquals(View.GONE, cover.getVisibility());
        playerView.pause(true);
        assertEquals(View.VISIBLE, cover.getVisibility());
        playerView.start();
        playerView.stop();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(PlayStateParams.CAN_START, playerView.getState());
    }

    @Test
    public void nullPanelBecomesEmptyAndKeepsTheCover() {
        newPlayerView().setDataSource(VIDEO, COVER);
        DefaultMediaPanel old = (DefaultMediaPanel) playerView.getMediaPanel();
        // Null installs an EmptyMediaPanel that keeps the cover URI and the player link; the old
        // panel loses both its player and its parent.
        playerView.setMediaPanel(null);
        assertTrue(playerView.getMediaPanel() instanceof EmptyMediaPanel);
        assertSame(COVER, playerView.getMediaPanel().getPlaceholderImageUri());
        assertSame(playerView, playerView.getMediaPanel().getPlayerView());
        assertNull(old.getPlayerView());
        assertNull(old.getParent());
        playerView.start();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, playerView.getState());
    }

    @Test
    public void sameUriKeepsPlayingAndNullUriStops() {
        newPlayerView().setDataSource(VIDEO);
        playerView.start();
        idle(100);
        // The same URI again leaves playback running; a null URI stops it, and start then stays in
        // CAN_START.
        playerView.setDataSource(VIDEO);
        assertEquals(PlayStateParams.PLAYING, playerView.getState());
        playerView.setDataSource(null);
        playerView.start();
        assertEquals(PlayStateParams.CAN_START, playerView.getState());
    }

    @Test
    public void ratioAspectSetsTheMeasuredHeightAndBackgroundReachesTheVideo() {
        VDPlayerView view = new VDPlayerView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vdp_player_view_ratio_aspect, "1.7778").build());
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        // Exact width: height = 1080 / 1.7778 = 607.5, kept as 607; exact height: width = 720 ×
        // 1.7778 = 1280.0, kept as 1280.
        assertEquals(607, view.getMeasuredHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        assertEquals(1280, view.getMeasuredWidth());
        ColorDrawable background = new ColorDrawable(0xff00ff00);
        view.setVideoBackground(background);
        // The background is set on the inner video view, not on the player view.
        assertSame(background, videoViewOf(view).getBackground());
    }
}
