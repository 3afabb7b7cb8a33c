/*
 * Checks how the logic controller bound to a VDPlayerView starts and pauses playback without
 * direct start calls. It covers auto play by on-screen visibility, one view pausing another, saved
 * positions, auto prepare, and swapping controllers. Each test builds a real Activity whose
 * content is a FrameLayout, adds player views to it, and lets frames redraw the screen so the
 * controller can react. Every view lands in shown, so closeScreen can stop them before the
 * Activity is torn down.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalnelix.android.lib.vdplayer.PlayerTestBase;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayLogicControllerTest extends PlayerTestBase {

    private ActivityController<Activity> activityController;
    private FrameLayout screen;
    private final List<VDPlayerView> shown = new ArrayList<>();

    @Before
    public void showScreen() {
        activityController = Robolectric.buildActivity(Activity.class).setup();
        screen = new FrameLayout(activityController.get());
        activityController.get().setContentView(screen);
        // Robolectric's window manager leaves the window GONE; the device's shows it.
        screen.getViewRootImpl().dispatchAppVisibility(true);
        idle(0);
    }

    @After
    public void closeScreen() {
        for (VDPlayerView view : shown) {
            // Views are stopped before the Activity goes through pause, stop and destroy.
            view.stop();
        }
        activityController.pause().stop().destroy();
    }

    /**
     * A 1080x600 player view at the top of the screen, its surface created.
     */
    private VDPlayerView show(boolean autoPlay) {
        VDPlayerView view = new VDPlayerView(activityController.get());
        view.getDefaultLogicController().setAutoPlay(autoPlay);
        screen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        // The surface is created right after the view is attached, so playback never waits on it.
        createSurface(videoViewOf(view));
        shown.add(view);
        return view;
    }

    /**
     * Draws frames, as the device does while a list is still.
     */
    private void frames() {
        for (int i = 0; i < 3; i++) {
            // Each invalidate plus 16 ms of idling stands for one drawn frame; auto play reacts to
            // these redraws rather than to a start call.
            screen.invalidate();
            idle(16);
        }
    }

    @Test
    public void autoPlayStartsAVisibleViewAndPausesOneScrolledAway() {
        VDPlayerView view = show(true);
        view.setDataSource(VIDEO);
        frames();
        // The extra 100 ms lets the auto-started player finish preparing.
        idle(100);
        assertEquals(PlayStateParams.PLAYING, view.getState());

        // Moving the view 5000 px up takes it off the 600 px-high area; the next frames pause it,
        // and moving it back resumes it.
        view.setTranslationY(-5000);
        frames();
        assertEquals(PlayStateParams.PAUSE, view.getState());

        view.setTranslationY(0);
        frames();
        assertEquals(PlayStateParams.PLAYING, view.getState());
    }

    @Test
    public void playUniquePausesTheFirstWhenASecondStarts() {
        VDPlayerView first = show(false);
        VDPlayerView second = show(false);
        first.setDataSource(VIDEO);
        second.setDataSource(OTHER_VIDEO);
        first.start();
        idle(100);
        second.start();
        idle(100);
        // Starting the second view pauses the first, so only one plays.
        assertEquals(PlayStateParams.PAUSE, first.getState());
        assertEquals(PlayStateParams.PLAYING, second.getState());
    }

    @Test
    public void autoPlayWaitsForAnotherViewToStopPlaying() {
        VDPlayerView first = show(false);
        first.setDataSource(OTHER_VIDEO);
        first.start();
        idle(100);
        VDPlayerView view = show(true);
        view.setDataSource(VIDEO);
        frames();
        // While first still plays, auto play leaves the new view in CAN_START; once first is
        // paused, the next frames start it.
        assertEquals(PlayStateParams.CAN_START, view.getState());
        first.pause();
        frames();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
    }

    @Test
    public void savedPositionIsRestoredAndCompletionDropsIt() {
        VDPlayerView view = show(false);
        view.setDataSource(VIDEO);
        view.start();
        // 100 ms to prepare, then 3500 ms of play; stop saves a position that reads back as 3000
        // give or take 100.
        idle(100 + 3500);
        view.stop();
        long saved = view.getDefaultLogicController().getLastSavePosition(false);
        assertEquals(3000, saved, 100);
        view.start();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
        // The next start resumes within 500 ms after the saved position instead of at 0.
        assertTrue(view.getCurrentPosition() >= saved && view.getCurrentPosition() < saved + 500);
        idle(7000);
        assertEquals(PlayStateParams.COMPLETE, view.getState());
        // Reaching the end drops the saved entry, read back as −1, so a later start begins near 0.
        assertEquals(-1L, view.getDefaultLogicController().getLastSavePosition(false));
        view.stop();
        view.start();
        idle(100);
        assertTrue(view.getCurrentPosition() < 1000);
    }

    @Test
    public void autoPrepareHoldsTheViewPaused() {
        VDPlayerView view = new VDPlayerView(activityController.get());
        view.getDefaultLogicController().setAutoPrepare(true);
        // Added with no layout params and never started: auto prepare still prepares once source
        // and surface exist, and holds at PAUSE at position 0.
        screen.addView(view);
        shown.add(view);
        view.setDataSource(VIDEO);
        createSurface(videoViewOf(view));
        idle(100);
        assertEquals(PlayStateParams.PAUSE, view.getState());
        assertEquals(0, view.getCurrentPosition());
    }

    @Test
    public void setLogicControllerBindsTheNewAndUnbindsTheOld() {
        final List<String> calls = new ArrayList<>();
        VDPlayerView view = show(true);
        // This controller records bind and unBind and does nothing else, so nothing auto-plays
        // while it is in place.
        PlayLogicController controller = new PlayLogicController() {
            @Override
            public void bind(VDPlayerView playerView) {
                calls.add("bind");
            }

            @Override
            public void unBind(VDPlayerView playerView) {
                calls.add("unBind");
            }
        };
        view.setLogicController(controller);
        assertSame(controller, view.getCurrentLogicController());
        // Installing the new controller unbinds the default one, which then holds no view.
        assertEquals(null, view.getDefaultLogicController().getBindPlayerView());
        view.setDataSource(VIDEO);
        frames();
        idle(100);
        assertEquals(PlayStateParams.CAN_START, view.getState());
        view.setLogicController(view.getDefaultLogicController());
        // Switching back unbinds the custom controller, and the default one starts the view on the
        // next frames.
        assertEquals(java.util.Arrays.asList("bind", "unBind"), calls);
        frames();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
    }
}
