package com.jalnelix.android.lib.vdplayer;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.lib.vdplayer.view.player.BasePlayLogicController;
import com.jalnelix.android.lib.vdplayer.view.player.DefaultPlayLogicController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric is the device: a 10 s video that prepares in 100 ms, and surfaces created by hand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    protected static final Uri VIDEO = Uri.parse("file:///sdcard/video.mp4");
    protected static final Uri OTHER_VIDEO = Uri.parse("file:///sdcard/other.mp4");

    protected Application context;
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * The controllers' state is static, so shared by the tests that one sandbox runs: each test
     * starts with no view playing and no position saved.
     */
    @Before
    public void setUpDevice() {
        ReflectionHelpers.setStaticField(DefaultPlayLogicController.class, "sCurrentPlayerView", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(BasePlayLogicController.class, "positionCache").clear();
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, OTHER_VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    protected ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates the surface of the render view that the VDVideoView holds. A surface view's size is
     * left unreported, so it matches the 0x0 video that Robolectric's player reports.
     */
    protected static void createSurface(ViewGroup videoView) {
        View renderView = videoView.getChildAt(0);
        if (renderView instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) renderView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else {
            ((TextureView) renderView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 608);
        }
    }

    protected static VDVideoView videoViewOf(ViewGroup playerView) {
        return (VDVideoView) playerView.getChildAt(0);
    }
}
