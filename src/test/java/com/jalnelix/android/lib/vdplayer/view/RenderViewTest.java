/*
 * Checks how VDVideoView places and drives its child render view, found at child index 0. It
 * checks that playback starts with each render type and that a SurfaceView render waits for its
 * surface to settle. It also checks where the child lands for the fit and fill aspect modes and
 * after a 90 degree rotation. The layout cases use playLaidOut, which plays a 1920x1080 video and
 * only then measures and lays the view out at exact sizes.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.PlayerTestBase;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.Config;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.RenderType;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RenderViewTest extends PlayerTestBase {

    /**
     * Plays a 1920x1080 video in a VDVideoView laid out at width x height.
     */
    private VDVideoView playLaidOut(Config config, int width, int height) {
        // The listener is installed before the view is built, so the player the view creates
        // already reports the video size. Each shadow is also recorded in the shared players list.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                ReflectionHelpers.setField(shadow, "videoWidth", 1920);
                ReflectionHelpers.setField(shadow, "videoHeight", 1080);
                players.add(shadow);
            }
        });
        VDVideoView view = new VDVideoView(context, config);
        view.setDataSource(VIDEO);
        createSurface(view);
        view.start();
        idle(100);
        // Layout runs after 100 ms of playback, so the video size is known when the child is
        // sized; both specs are EXACTLY, so the video view itself takes width x height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private static void assertBounds(View view, int left, int top, int width, int height) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
        assertEquals(left, view.getLeft());
        assertEquals(top, view.getTop());
    }

    @Test
    public void bothRenderTypesPlay() {
        for (RenderType type : RenderType.values()) {
            VDVideoView view = new VDVideoView(context, Config.createDefault().setRenderType(type));
            view.setDataSource(VIDEO);
            createSurface(view);
            view.start();
            idle(100);
            // The render type's name is the assertion message, so a failure names the type that
            // did not reach PLAYING.
            assertEquals(type.name(), PlayStateParams.PLAYING, view.getState());
            assertTrue(lastPlayer().isReallyPlaying());
        }
    }

    @Test
    public void surfaceViewWaitsForTheSurfaceToTakeTheVideoSize() {
        VDVideoView view = new VDVideoView(context);
        view.setDataSource(VIDEO);
        createSurface(view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The surface first reports 1080x608; with that pending size, start leaves the view in
            // PLAYING_WAIT_FOR_SIZE and the player idle.
            callback.surfaceChanged(holder, 0, 1080, 608);
        }
        view.start();
        idle(100);
        assertEquals(PlayStateParams.PLAYING_WAIT_FOR_SIZE, view.getState());
        assertTrue(!lastPlayer().isReallyPlaying());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // A further surfaceChanged, here 0x0, moves the view to PLAYING and starts the player
            // at once, with no idling.
            callback.surfaceChanged(holder, 0, 0, 0);
        }
        assertEquals(PlayStateParams.PLAYING, view.getState());
        assertTrue(lastPlayer().isReallyPlaying());
    }

    @Test
    public void aspectRatioSizesTheRenderViewInsideTheVideoView() {
        VDVideoView fit = playLaidOut(Config.createDefault(), 1080, 1080);
        // Fit: width limits, so height = 1080 × 1080 / 1920 = 607.5, kept as 607, and top = (1080
        // − 607) / 2 = 236 after the half is dropped.
        assertBounds(fit.getChildAt(0), 0, 236, 1080, 607);

        VDVideoView fill = playLaidOut(Config.createDefault().setAspectRatio(IRenderView.AR_ASPECT_FILL_PARENT), 1080, 1080);
        // Fill: height limits, so width = 1080 × 1920 / 1080 = 1920 and left = (1080 − 1920) / 2 =
        // −420, cropping 420 px from each side.
        assertBounds(fill.getChildAt(0), -420, 0, 1920, 1080);
    }

    @Test
    public void rotationTurnsATextureView() {
        VDVideoView view = playLaidOut(Config.createDefault().setRenderType(RenderType.TEXTURE_VIEW), 1080, 1920);
        // Info 10001 with extra 90 sets the rotation; a new measure and layout are needed before
        // the bounds show it.
        lastPlayer().invokeInfoListener(10001, 90);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        View renderView = view.getChildAt(0);
        assertEquals(90f, renderView.getRotation(), 0);
        // The turned child keeps the landscape 1920x1080 size and is centred in the 1080x1920
        // view: left = (1080 − 1920) / 2 = −420 and top = (1920 − 1080) / 2 = 420.
        assertBounds(renderView, -420, 420, 1920, 1080);
    }
}
