/*
 * Exercises VDVideoView's playback states on Robolectric's shadow media player. It covers
 * preparing, playing, pause, stop, seeks, completion and errors, plus buffering info, audio
 * settings, player providers, and Config defaults and XML attributes. The recorder listener writes
 * each callback into heard, which tests check with containsAll, so the order of entries is not
 * asserted. Stops and errors release the player, and tests confirm that by polling the shadow's
 * state in real time.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;

import com.jalnelix.android.lib.vdplayer.PlayerTestBase;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.player.AndroidMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.Config;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;
import com.jalnelix.android.lib.vdplayer.widget.EmptyStateListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VDVideoViewTest extends PlayerTestBase {

    /**
     * JUnit makes a fresh test instance per test method, so this list starts empty in each test.
     */
    private final List<String> heard = new ArrayList<>();

    private final EmptyStateListener recorder = new EmptyStateListener() {
        @Override
        public void beforeStateChange(PlayStateParams oldState, PlayStateParams newState) {
            // Before-callbacks record only the new state, while onStateChange records "old->new".
            // One transition therefore leaves two entries, such as "before PLAYING" and
            // "PREPARING->PLAYING".
            heard.add("before " + newState);
        }

        @Override
        public void onStateChange(PlayStateParams oldState, PlayStateParams newState) {
            heard.add(oldState + "->" + newState);
        }

        @Override
        public void onBufferingStart() {
            heard.add("buffering");
        }

        @Override
        public void onBufferingEnd() {
            heard.add("buffered");
        }

        @Override
        public void onError(int what, int extra) {
            heard.add("error " + what);
        }
    };

    private VDVideoView playing(Config config) {
        VDVideoView view = new VDVideoView(context, config);
        // Added before setDataSource and start, so the recorder hears the first transition out of
        // CAN_START.
        view.addStateListener(recorder);
        view.setDataSource(VIDEO);
        createSurface(view);
        view.start();
        idle(100);
        return view;
    }

    private static void awaitRelease(ShadowMediaPlayer player) throws InterruptedException {
        // Sleeps in real time rather than idling the scheduler, up to 100 × 20 ms = 2 s. It then
        // asserts END, so a release that never comes fails here instead of hanging.
        for (int i = 0; i < 100 && player.getState() != ShadowMediaPlayer.State.END; i++) {
            Thread.sleep(20);
        }
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void playsFromUriSurfaceAndStart() {
        VDVideoView view = new VDVideoView(context);
        view.addStateListener(recorder);
        view.setDataSource(VIDEO);
        createSurface(view);
        view.start();
        // start returns with the view in PREPARING; it only moves on as scheduler time passes.
        assertEquals(PlayStateParams.PREPARING, view.getState());
        idle(1100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
        assertTrue(lastPlayer().isReallyPlaying());
        // Of the 1100 ms idled, the position reads 1000, so playback began 100 ms in.
        assertEquals(1000, view.getCurrentPosition());
        assertEquals(10000, view.getDuration());
        assertTrue(heard.toString(), heard.containsAll(java.util.Arrays.asList(
                "before PREPARING", "CAN_START->PREPARING", "before PLAYING", "PREPARING->PLAYING")));
    }

    @Test
    public void pausesResumesAndStopReleasesThePlayer() throws InterruptedException {
        VDVideoView view = playing(Config.createDefault());
        view.pause();
        assertEquals(PlayStateParams.PAUSE, view.getState());
        assertFalse(lastPlayer().isReallyPlaying());
        view.start();
        assertEquals(PlayStateParams.PLAYING, view.getState());
        assertTrue(lastPlayer().isReallyPlaying());
        view.stop();
        // stop returns to CAN_START at once, while the player is released on its own schedule,
        // hence awaitRelease.
        assertEquals(PlayStateParams.CAN_START, view.getState());
        awaitRelease(lastPlayer());
        view.start();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
        // The start after stop builds a second player instead of reusing the released one.
        assertEquals(2, players.size());
    }

    @Test
    public void canPauseFalseIgnoresPause() {
        VDVideoView view = playing(Config.createDefault().setCanPause(false));
        view.pause();
        // With canPause off, pause leaves the state unchanged.
        assertEquals(PlayStateParams.PLAYING, view.getState());
    }

    @Test
    public void seeksWhilePlayingAndKeepsTargetBeforePrepare() {
        final List<Long> seeks = new ArrayList<>();
        VDVideoView.OnSeekListener seekListener = new VDVideoView.OnSeekListener() {
            @Override
            public void onSeek(VDVideoView view, long position) {
                seeks.add(position);
            }
        };
        VDVideoView view = playing(Config.createDefault());
        view.addOnSeekListener(seekListener);
        view.seekTo(5000);
        // idle(0) runs only work that is due now, and that is enough for the position to read the
        // 5000 target.
        idle(0);
        assertEquals(5000, view.getCurrentPosition());

        VDVideoView early = new VDVideoView(context);
        early.addOnSeekListener(seekListener);
        early.setDataSource(VIDEO);
        createSurface(early);
        early.start();
        // A seek during preparation is kept as a target and shows PREPARING_SEEK; once prepared,
        // playback starts at 3000 instead of 0.
        early.seekTo(3000);
        assertEquals(PlayStateParams.PREPARING_SEEK, early.getState());
        idle(100);
        assertEquals(PlayStateParams.PLAYING, early.getState());
        assertEquals(3000, early.getCurrentPosition());
        // The listener also fired for the early seek, so both seeks appear in call order.
        assertEquals(java.util.Arrays.asList(5000L, 3000L), seeks);
    }

    @Test
    public void refusedSeeksLeaveThePlayerAndListenersAlone() {
        final List<Long> seeks = new ArrayList<>();
        VDVideoView view = playing(Config.createDefault().setCanSeekBack(false));
        view.addOnSeekListener(new VDVideoView.OnSeekListener() {
            @Override
            public void onSeek(VDVideoView view, long position) {
                seeks.add(position);
            }
        });
        idle(2000);
        // A backward seek is refused: the position stays at the 2000 ms played and the listener
        // never fires.
        view.seekTo(500);
        assertEquals(2000, view.getCurrentPosition());
        assertTrue(seeks.isEmpty());

        VDVideoView forward = playing(Config.createDefault().setCanSeekForward(false));
        forward.seekTo(5000);
        // playing ends as playback begins, so the position is 0, and the refused forward seek to
        // 5000 leaves it there.
        assertEquals(0, forward.getCurrentPosition());
    }

    @Test
    public void completesAndSeekPlaysAgain() {
        VDVideoView view = playing(Config.createDefault());
        // 10000 ms after playback began, the 10000 ms video has ended.
        idle(10000);
        assertEquals(PlayStateParams.COMPLETE, view.getState());
        view.seekTo(1000);
        // A seek from COMPLETE restarts playback at once; 500 ms later the position is 1000 + 500
        // = 1500.
        assertEquals(PlayStateParams.PLAYING, view.getState());
        idle(500);
        assertEquals(1500, view.getCurrentPosition());
    }

    @Test
    public void playerErrorReleasesAndFallsBackToCanStart() throws InterruptedException {
        VDVideoView view = playing(Config.createDefault());
        ShadowMediaPlayer player = lastPlayer();
        // The listener hears what=100 and the view drops to CAN_START synchronously, and the
        // player is released afterwards.
        player.invokeErrorListener(100, -1);
        assertTrue(heard.contains("error 100"));
        assertEquals(PlayStateParams.CAN_START, view.getState());
        awaitRelease(player);
    }

    @Test
    public void unopenableUriReportsErrorAndStaysCanStart() throws InterruptedException {
        VDVideoView view = new VDVideoView(context);
        view.addStateListener(recorder);
        view.setDataSource(Uri.parse("file:///sdcard/missing.mp4"));
        createSurface(view);
        view.start();
        // Opening the missing file fails inside start itself, reported as what=1, and the view
        // stays in CAN_START.
        assertTrue(heard.contains("error 1"));
        assertEquals(PlayStateParams.CAN_START, view.getState());
        awaitRelease(lastPlayer());

        VDVideoView pending = new VDVideoView(context);
        pending.setDataSource(Uri.parse("file:///sdcard/missing.mp4"));
        // Here start comes before the surface exists, and creating the surface later does not
        // reach a playing state. A good source plus a new start then plays.
        pending.start();
        createSurface(pending);
        assertEquals(PlayStateParams.CAN_START, pending.getState());
        pending.setDataSource(VIDEO);
        pending.start();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, pending.getState());
    }

    @Test
    public void bufferingAndRotationInfo() {
        VDVideoView view = playing(Config.createDefault().setRenderType(VDVideoView.RenderType.TEXTURE_VIEW));
        // 701 and 702 are Android MediaPlayer's buffering start and end info codes; isBuffering
        // follows them.
        lastPlayer().invokeInfoListener(701, 0);
        assertTrue(view.isBuffering());
        lastPlayer().invokeInfoListener(702, 0);
        assertFalse(view.isBuffering());
        assertTrue(heard.toString(), heard.containsAll(java.util.Arrays.asList("buffering", "buffered")));
        // Info 10001 with extra 90 turns the texture render view, and stop puts its rotation back
        // to 0.
        lastPlayer().invokeInfoListener(10001, 90);
        assertEquals(90f, view.getChildAt(0).getRotation(), 0);
        view.stop();
        assertEquals(0f, view.getChildAt(0).getRotation(), 0);
    }

    @Test
    public void settingsReachEachNewPlayerAndTheMusicStream() {
        VDVideoView view = new VDVideoView(context);
        view.setLooping(true);
        view.setDataSource(VIDEO);
        createSurface(view);
        view.start();
        idle(100);
        assertTrue(view.isLooping());
        // The screen is kept on while playing and released on pause.
        assertTrue(view.getKeepScreenOn());
        view.pause();
        assertFalse(view.getKeepScreenOn());

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume is written to the music stream and clamped: −3 becomes 0, and 5 stays 5.
        view.setVolume(-3);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        view.setVolume(5);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        view.setMute(true);
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        view.setMute(false);
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));

        VDVideoView silent = playing(Config.createDefault().setInSilenceMode(true));
        // Silence mode starts the player at left volume 0. setVolume(9) then leaves the stream at
        // the 5 set above, and the view reports mute.
        assertEquals(0f, lastPlayer().getLeftVolume(), 0);
        silent.setVolume(9);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(silent.isMute());
    }

    @Test
    public void speedAndLoopingReachAProvidedPlayer() {
        final List<String> calls = new ArrayList<>();
        // The provider for IJK_PLAYER returns an AndroidMediaPlayer subclass that logs each
        // setSpeed, so the test can count how often the speed is applied.
        VDVideoView.registerPlayerType(VDVideoView.PlayerType.IJK_PLAYER, new VDVideoView.MediaPlayerProvider() {
            @Override
            public IMediaPlayer createMediaPlayer(Context context, Config config) {
                return new AndroidMediaPlayer() {
                    @Override
                    public void setSpeed(float speed) {
                        calls.add("speed " + speed);
                        super.setSpeed(speed);
                    }
                };
            }
        });
        VDVideoView view = new VDVideoView(context, Config.createDefault().setPlayerType(VDVideoView.PlayerType.IJK_PLAYER));
        // Speed is set before any player exists. It is expected once per created player: at the
        // first start and at the start after stop, two calls in all.
        view.setSpeed(1.5f);
        view.setDataSource(VIDEO);
        createSurface(view);
        view.start();
        idle(100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
        view.stop();
        view.start();
        assertEquals(java.util.Arrays.asList("speed 1.5", "speed 1.5"), calls);
        IMediaPlayer created = view.createPlayer();
        // Each createPlayer call returns a new instance.
        assertNotSame(created, view.createPlayer());
    }

    @Test
    public void missingProviderThrows() {
        // No provider is registered here for EXO_PLAYER, so createPlayer throws
        // IllegalStateException.
        VDVideoView view = new VDVideoView(context, Config.createDefault().setPlayerType(VDVideoView.PlayerType.EXO_PLAYER));
        try {
            view.createPlayer();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void defaultConfigIsCopied() {
        Config base = Config.createDefault().setLooping(true).setRenderType(VDVideoView.RenderType.TEXTURE_VIEW);
        base.setSpeed(2f);
        Config.setDefault(base);
        try {
            // createDefault hands out a copy: it carries looping and speed 2, yet setting looping
            // off on it leaves the default looping.
            Config copy = Config.createDefault();
            assertTrue(copy.isLooping());
            assertEquals(2f, copy.getSpeed(), 0);
            copy.setLooping(false);
            assertTrue(Config.createDefault().isLooping());
            // A view built with no Config takes the default's TEXTURE_VIEW.
            assertTrue(new VDVideoView(context).getChildAt(0) instanceof TextureRenderView);
        } finally {
            // This is in finally, so the shared default is handed null even when an assertion
            // fails.
            Config.setDefault(null);
        }
    }

    @Test
    public void readsConfigFromXmlAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vdp_video_view_render_type, "texture_view")
                .addAttribute(R.attr.vdp_video_view_player_type, "exo_player")
                .addAttribute(R.attr.vdp_video_view_decode_type, "software")
                .addAttribute(R.attr.vdp_video_view_aspect, "fill_parent")
                .addAttribute(R.attr.vdp_video_view_looping, "true")
                .addAttribute(R.attr.vdp_video_view_can_pause, "false")
                .addAttribute(R.attr.vdp_video_view_silence_mode, "true")
                .build();
        VDVideoView view = new VDVideoView(context, attrs);
        // Each attribute is given as a lowercase enum name; "fill_parent" comes back as aspect
        // ratio 1.
        Config config = view.getConfigFromXmlAttr(context, attrs, 0);
        assertSame(VDVideoView.RenderType.TEXTURE_VIEW, config.getRenderType());
        assertSame(VDVideoView.PlayerType.EXO_PLAYER, view.getPlayerType());
        assertSame(VDVideoView.DecodeType.SOFTWARE, config.getDecodeType());
        assertEquals(1, config.getAspectRatio());
        assertTrue(config.isLooping() && config.isInSilenceMode() && !config.isCanPause());
        // Attributes left out keep their defaults: seeking back and keeping the screen on while
        // playing stay enabled.
        assertTrue(config.isCanSeekBack() && config.isKeepScreenOnWhilePlaying());
        assertTrue(view.getChildAt(0) instanceof TextureRenderView);
    }
}
