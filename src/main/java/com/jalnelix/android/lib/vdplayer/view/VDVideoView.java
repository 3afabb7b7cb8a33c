/*
 * Hosts a surface or texture render view inside a FrameLayout and drives one IMediaPlayer through
 * the PlayStateParams state machine. Three inputs move the state: setDataSource supplies the uri,
 * the render callbacks give or take away the surface, and start, pause, seekTo and stop record or
 * carry out the caller's intent. A player is opened by openVideo only once both uri and surface
 * exist. Until then an intent is parked in a SET_DATA_WITH_* state and replayed when the surface
 * arrives; during preparation it is parked in a PREPARING_* state and replayed by the prepared
 * callback. Transitions go through beforeChangeState and then changeState, and released players
 * are handed to the io executor. Config holds the options, read from XML attributes or a
 * process-wide default, while static providers supply the optional player types.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.IVideoPlayer;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.player.AndroidMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.VDMediaDataSource;
import com.jalnelix.android.lib.vdplayer.widget.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VDVideoView extends FrameLayout implements IVideoPlayer {

    /**
     * Replaces any provider already stored for the type, including one loaded by the static block
     * below. Registering ANDROID_PLAYER has no effect, because createPlayer builds that player
     * directly and never reads the map for it.
     */
    public static void registerPlayerType(PlayerType playerType, MediaPlayerProvider mediaPlayerProvider) {
        sPlayerTypeProviders.put(playerType, mediaPlayerProvider);
    }

    /**
     * render type
     */
    public enum RenderType {

        /**
         * The int values are what getConfigFromXmlAttr compares against the render type XML
         * attribute; changing them changes how existing layouts are read.
         */
        SURFACE_VIEW(1), //  use surface view as player render view
        TEXTURE_VIEW(2);//  use texture view as player render view

        int value;

        RenderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * decode type
     */
    public enum DecodeType {

        SOFTWARE(1), //  use software decoding
        HARDWARE(2);//  use hardware decoding

        int value;

        DecodeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Player Type
     */
    public enum PlayerType {

        /**
         * Only ANDROID_PLAYER is built directly; the other two need a provider in
         * sPlayerTypeProviders, or createPlayer throws IllegalStateException.
         */
        ANDROID_PLAYER(1), //  use Android MediaPlayer
        IJK_PLAYER(2),//  use Ijk Player
        EXO_PLAYER(3);//  use Exo Player

        int value;

        PlayerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Holds the view's options. renderType and aspectRatio take effect only when the render view
     * is built in init, while playerType, isLooping, speed and isInSilenceMode are read again each
     * time openVideo creates a player. The view keeps and mutates the instance it is given, so a
     * Config shared by two views also shares later setLooping and setSpeed changes.
     */
    public static class Config {

        /**
         * Process-wide template; it is never handed out directly, only copied by createDefault.
         */
        @Nullable
        private static Config sDefault;

        /**
         * Affects only configs created afterwards through createDefault, including XML-inflated
         * views that have not yet been constructed; existing views keep their own copies.
         */
        public static void setDefault(@Nullable Config defaultConfig) {
            sDefault = defaultConfig;
        }

        @NonNull
        public static Config createDefault() {
            // With no default set this returns the field defaults: SURFACE_VIEW, ANDROID_PLAYER,
            // HARDWARE, speed 1, pause and both seek directions allowed, keep screen on only while
            // playing.
            if (sDefault == null) {
                return new Config();
            }
            return new Config(sDefault);
        }

        /**
         * player's view aspect
         */
        int aspectRatio = 0;

        /**
         * player's render type
         */
        RenderType           renderType           = RenderType.SURFACE_VIEW;
        /**
         * player type
         */
        PlayerType           playerType           = PlayerType.ANDROID_PLAYER;
        /**
         * is the player keep screen on while attached to window.
         */
        boolean              isKeepScreenOn       = false;
        /**
         * is the player keep screen on while is playing
         */
        boolean              isKeepScreenOnWhilePlaying = true;
        /**
         * decode type
         */
        DecodeType           decodeType           = DecodeType.HARDWARE;
        /**
         * can pause
         */
        boolean              canPause             = true;
        /**
         * can seek to previous position
         */
        boolean              canSeekBack          = true;
        /**
         * can seek to next position
         */
        boolean              canSeekForward       = true;
        /**
         * is looping
         */
        boolean              isLooping            = false;
        /**
         * is in silence mode
         */
        boolean              isInSilenceMode      = false;
        /**
         * extra media player config.
         */
        private Object       extMediaPlayerConfig;
        /**
         * play speed.
         */
        private float speed = 1;

        public Config setAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Config setRenderType(RenderType renderType) {
            this.renderType = renderType;
            return this;
        }

        public Config setPlayerType(PlayerType playerType) {
            this.playerType = playerType;
            return this;
        }

        public Config setKeepScreenOn(boolean keepScreenOn) {
            isKeepScreenOn = keepScreenOn;
            return this;
        }

        public Config setKeepScreenOnWhilePlaying(boolean keepScreenOnWhilePlaying) {
            isKeepScreenOnWhilePlaying = keepScreenOnWhilePlaying;
            return this;
        }

        public Config setDecodeType(DecodeType decodeType) {
            this.decodeType = decodeType;
            return this;
        }

        public Config setCanSeekBack(boolean canSeekBack) {
            this.canSeekBack = canSeekBack;
            return this;
        }

        public Config setCanSeekForward(boolean canSeekForward) {
            this.canSeekForward = canSeekForward;
            return this;
        }

        public Config setCanPause(boolean canPause) {
            this.canPause = canPause;
            return this;
        }

        public Config setInSilenceMode(boolean inSilenceMode) {
            isInSilenceMode = inSilenceMode;
            return this;
        }

        /**
         * This object reaches a player only through MediaPlayerProvider.createMediaPlayer, which
         * receives the whole Config; the ANDROID_PLAYER branch of createPlayer does not pass the
         * config on.
         */
        public Config setExtMediaPlayerConfig(Object extMediaPlayerConfig) {
            this.extMediaPlayerConfig = extMediaPlayerConfig;
            return this;
        }

        public Config setLooping(boolean looping) {
            this.isLooping = looping;
            return this;
        }

        public boolean isLooping() {
            return isLooping;
        }

        public int getAspectRatio() {
            return aspectRatio;
        }

        public RenderType getRenderType() {
            return renderType;
        }

        public PlayerType getPlayerType() {
            return playerType;
        }

        public boolean isKeepScreenOn() {
            return isKeepScreenOn;
        }

        public boolean isKeepScreenOnWhilePlaying() {
            return isKeepScreenOnWhilePlaying;
        }

        public DecodeType getDecodeType() {
            return decodeType;
        }

        public boolean isCanPause() {
            return canPause;
        }

        public boolean isCanSeekBack() {
            return canSeekBack;
        }

        public boolean isCanSeekForward() {
            return canSeekForward;
        }

        public boolean isInSilenceMode() {
            return isInSilenceMode;
        }

        public Object getExtMediaPlayerConfig() {
            return extMediaPlayerConfig;
        }

        public float getSpeed() {
            return speed;
        }

        /**
         * Unlike the other setters this returns void, so it cannot end a chain.
         */
        public void setSpeed(float speed) {
            this.speed = speed;
        }

        private Config() {
        }

        /**
         * Copies every field. extMediaPlayerConfig is copied as a reference, so the copy and the
         * default share the same extra config object.
         */
        private Config(Config config) {
            this.aspectRatio = config.aspectRatio;
            this.renderType = config.renderType;
            this.canPause = config.canPause;
            this.canSeekBack = config.canSeekBack;
            this.canSeekForward = config.canSeekForward;
            this.decodeType = config.decodeType;
            this.extMediaPlayerConfig = config.extMediaPlayerConfig;
            this.isInSilenceMode = config.isInSilenceMode;
            this.isKeepScreenOn = config.isKeepScreenOn;
            this.isKeepScreenOnWhilePlaying = config.isKeepScreenOnWhilePlaying;
            this.isLooping = config.isLooping;
            this.playerType = config.playerType;
            this.speed = config.speed;
        }
    }

    /**
     * Keyed by player type. The static block fills it by reflection, and registerPlayerType adds
     * or overrides entries.
     */
    private static Map<PlayerType, MediaPlayerProvider> sPlayerTypeProviders = new HashMap<>();

    static {
        // Each optional provider is loaded by class name. If its class is absent or cannot be
        // instantiated, the Throwable is swallowed and no entry is stored, so the missing type
        // only fails later, in createPlayer.
        try {
            sPlayerTypeProviders.put(PlayerType.EXO_PLAYER, (MediaPlayerProvider) Class.forName("com.jalnelix.android.lib.vdplayer.exo.ExoPlayerProvider").newInstance());
        } catch (Throwable ignored) {
        }
        try {
            sPlayerTypeProviders.put(PlayerType.IJK_PLAYER, (MediaPlayerProvider) Class.forName("com.jalnelix.android.lib.vdplayer.ijk.IjkPlayerProvider").newInstance());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Implementations build the IMediaPlayer for one PlayerType and receive the view's live
     * Config, including extMediaPlayerConfig and decodeType.
     */
    public interface MediaPlayerProvider {
        IMediaPlayer createMediaPlayer(Context context, Config config);
    }

    /**
     * Play params
     */
    public enum PlayStateParams {
        /**
         * Neither uri nor surface is known.
         */
        IDLE,

        /**
         * SET_DATA has a uri but no surface. Each WITH_* variant additionally records the action
         * that onSurfaceCreated will carry out, with the seek target held in seekPosition.
         */
        SET_DATA,
        SET_DATA_WITH_START,
        SET_DATA_WITH_PAUSE,
        SET_DATA_WITH_SEEK,
        SET_DATA_WITH_SEEK_PAUSE,

        /**
         * SUR_CRET has a surface but no uri; CAN_START has both but no player yet, and start()
         * opens one from here.
         */
        SUR_CRET,
        CAN_START,

        /**
         * A player is preparing asynchronously. The suffix names what onPrepared will do: seek to
         * seekPosition, stay paused, or both.
         */
        PREPARING,
        PREPARING_SEEK,
        PREPARING_PAUSE,
        PREPARING_SEEK_PAUSE,

        /**
         * PLAYING_WAIT_FOR_SIZE counts as playing, but the player is not running until
         * onSurfaceChanged reports a new surface size and starts it.
         */
        PLAYING,
        PLAYING_WAIT_FOR_SIZE,
        PAUSE,

        /**
         * Reached only from PLAYING through the completion callback; start() ignores it, while
         * seekTo() restarts playback from it.
         */
        COMPLETE;

        public boolean isPause() {
            return this == SET_DATA_WITH_PAUSE || this == PAUSE || this == SET_DATA_WITH_SEEK_PAUSE || this == PREPARING_PAUSE || this == PREPARING_SEEK_PAUSE;
        }

        public boolean isComplete() {
            return this == COMPLETE;
        }

        /**
         * Only the states without pending intent count as stopped, so the SET_DATA_WITH_* states
         * report isStarted() true even though no player exists yet.
         */
        public boolean isStopped() {
            return this == IDLE || this == SET_DATA || this == CAN_START || this == SUR_CRET;
        }

        public boolean isStarted() {
            return !isStopped();
        }

        public boolean isPreparing() {
            return this == PREPARING || this == PREPARING_PAUSE || this == PREPARING_SEEK || this == PREPARING_SEEK_PAUSE;
        }

        public boolean isPlaying() {
            return this == PLAYING || this == PLAYING_WAIT_FOR_SIZE;
        }

        public boolean isSeek() {
            return this == PREPARING_SEEK || this == PREPARING_SEEK_PAUSE || this == SET_DATA_WITH_SEEK || this == SET_DATA_WITH_SEEK_PAUSE;
        }
    }

    /**
     * config
     */
    private                   Config                   config;
    /**
     * current state
     */
    @NonNull
    private PlayStateParams    currentState         = PlayStateParams.IDLE;
    /**
     * video uri
     */
    private                   Uri                                           uri;
    /**
     * surface holder
     */
    private                   IRenderView.ISurfaceHolder                     surfaceHolder = null;
    /**
     * video width
     */
    private                   int                      videoWidth;
    /**
     * video height
     */
    private                   int                      videoHeight;
    /**
     * surface width
     */
    private                   int                      surfaceWidth;
    /**
     * surface height
     */
    private                   int                      surfaceHeight;
    /**
     * video rotation degree
     */
    private                   int                      videoRotationDegree;
    /**
     * media player
     */
    private                   IMediaPlayer             mediaPlayer;
    /**
     * app context
     */
    private                   Context                  appContext;
    /**
     * render view
     */
    private                   IRenderView              renderView;
    /**
     * audio manager
     */
    private                   AudioManager             audioManager;
    /**
     * is mute
     */
    private                   boolean                  isMute = false;
    /**
     * current buffer percentage
     */
    private                   int                      currentBufferPercentage;

    /**
     * on info listener
     */
    private                   IMediaPlayer.OnInfoListener onInfoListener;

    /**
     * is or not in buffering
     */
    private                   boolean                  isBuffering = false;

    /**
     * play state listeners
     */
    private                   List<OnStateListener>    stateListenerList = new ArrayList<>();

    private                   List<OnSeekListener>     onSeekListenerList = new ArrayList<>();

    private                   List<OnDataSourceChangeListener> onDataSourceChangeListenerList = new ArrayList<>();

    /**
     * if in seek state, seekPosition represent target position
     */
    private                   long                     seekPosition;

    public VDVideoView(Context context) {
        super(context);
        init(context, null, 0, null);
    }

    /**
     * The given config is kept as is, not copied, so later view calls such as setLooping write
     * into the caller's object.
     */
    public VDVideoView(Context context, Config config) {
        super(context);
        init(context, null, 0, config);
    }

    public VDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, null);
    }

    public VDVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, null);
    }

    public void setExtMediaPlayerConfig(Object playerConfig) {
        this.config.setExtMediaPlayerConfig(playerConfig);
    }

    public PlayerType getPlayerType() {
        return config.playerType;
    }

    public PlayStateParams getState() {
        return currentState;
    }

    /**
     * Never opens a player itself. From IDLE or SUR_CRET it only moves one step toward CAN_START.
     * In the SET_DATA and CAN_START family the state is kept, so a pending start or pause survives
     * the new uri. Any state with a player is stopped, which ends in CAN_START, and the caller
     * must call start() again.
     */
    @Override
    public void setDataSource(Uri uri) {
        PlayStateParams newState = null;
        boolean needStop = false;
        Uri oldUri = getVideoUri();
        switch (currentState) {
            case IDLE:
                newState = PlayStateParams.SET_DATA;
                break;
            case SUR_CRET:
                newState = PlayStateParams.CAN_START;
                break;
            case CAN_START:
            case SET_DATA:
            case SET_DATA_WITH_PAUSE:
            case SET_DATA_WITH_START:
            case SET_DATA_WITH_SEEK:
            case SET_DATA_WITH_SEEK_PAUSE:
                break;
            default:
                needStop = true;
                break;
        }
        this.uri = uri;
        // Resetting the target matters for a parked seek: in SET_DATA_WITH_SEEK the state
        // survives, so the next prepare seeks to 0 rather than to a position in the old video.
        seekPosition = 0;
        // Clears the old video's size from the render view; the new size arrives through
        // updateVideoSize once the next player reports it.
        renderView.setVideoSize(0, 0);
        if (needStop) {
            // this.uri is assigned first, so stop leaves the view in CAN_START already pointing at
            // the new uri.
            stop();
        } else if (newState != null) {
            beforeChangeState(newState);
            changeState(newState);
        }
        // Runs after the state handling, so listeners see the new state; oldUri is null the first
        // time a source is set.
        for (OnDataSourceChangeListener listener : onDataSourceChangeListenerList) {
            listener.onDataSourceChange(oldUri, uri);
        }
    }

    public boolean canSeekBack() {
        return config.canSeekBack;
    }

    public boolean canSeekForward() {
        return config.canSeekForward;
    }

    public boolean canPause() {
        return config.canPause;
    }

    /**
     * ADJUST_MUTE acts on the device-wide music stream, not on this player alone. In silence mode
     * the call is ignored, since the player's own volume is already 0.
     */
    public void setMute(boolean mute) {
        if (config.isInSilenceMode) {
            return;
        }
        isMute = mute;
        if (mute) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        }
    }

    public boolean isMute() {
        // Silence mode always reads as muted, even when setMute was never called.
        return config.isInSilenceMode || isMute;
    }

    /**
     * v is an absolute music-stream index: negatives become 0, but values above the stream maximum
     * are passed to AudioManager unchanged.
     */
    @Override
    public void setVolume(int v) {
        if (config.isInSilenceMode) {
            return;
        }
        if (v < 0) {
            v = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public Uri getVideoUri() {
        return uri;
    }

    public void addStateListener(OnStateListener stateListener) {
        stateListenerList.add(stateListener);
    }

    public void removeStateListener(OnStateListener stateListener) {
        stateListenerList.remove(stateListener);
    }

    /**
     * States without a player keep their uri and surface. The SET_DATA_WITH_* states drop the
     * parked intent and fall back to SET_DATA. Every state with a player releases it and lands in
     * CAN_START, so a later start() prepares again from the beginning.
     */
    @Override
    public void stop() {
        switch (currentState) {
            case IDLE:
            case SUR_CRET:
            case CAN_START:
            case SET_DATA:
                break;
            case SET_DATA_WITH_PAUSE:
            case SET_DATA_WITH_START:
            case SET_DATA_WITH_SEEK:
            case SET_DATA_WITH_SEEK_PAUSE:
                beforeChangeState(PlayStateParams.SET_DATA);
                changeState(PlayStateParams.SET_DATA);
                break;
            default:
                beforeChangeState(PlayStateParams.CAN_START);
                // Cleared so a later PREPARING_SEEK entered without a new seekTo cannot reuse the
                // old target.
                seekPosition = 0;
                release();
                changeState(PlayStateParams.CAN_START);
        }
    }

    /**
     * Where no player exists yet, this only rewrites the parked intent from pause to start,
     * keeping any seek, and the surface or prepared callback acts on it later. Only CAN_START and
     * PAUSE touch a player here. Other states, including COMPLETE and PLAYING, are ignored.
     */
    @Override
    public void start() {
        switch (currentState) {
            case CAN_START:
                beforeChangeState(PlayStateParams.PREPARING);
                // If openVideo returns false, the state stays CAN_START; listeners have already
                // seen beforeStateChange for PREPARING. On an exception, openVideo has called
                // errorListener, which in CAN_START only releases.
                if (openVideo()) {
                    changeState(PlayStateParams.PREPARING);
                }
                break;
            case SET_DATA:
                justChangeState(PlayStateParams.SET_DATA_WITH_START);
                break;
            case SET_DATA_WITH_PAUSE:
                justChangeState(PlayStateParams.SET_DATA_WITH_START);
                break;
            case SET_DATA_WITH_SEEK_PAUSE:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK);
                break;
            case PREPARING_SEEK_PAUSE:
                justChangeState(PlayStateParams.PREPARING_SEEK);
                break;
            case PREPARING_PAUSE:
                justChangeState(PlayStateParams.PREPARING);
                break;
            case PAUSE:
                // The video and surface sizes are compared before the player resumes. If they
                // differ and the render view wants to wait, the player stays paused in
                // PLAYING_WAIT_FOR_SIZE until onSurfaceChanged starts it.
                if (needWaitForSizeChange(videoWidth, videoHeight)) {
                    justChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                } else {
                    beforeChangeState(PlayStateParams.PLAYING);
                    mediaPlayer.start();
                    changeState(PlayStateParams.PLAYING);
                }
                break;
            default:
        }
    }

    /**
     * Mirrors start(): parked and preparing states only switch to their pause variants, and
     * onPrepared later pauses the player. Only PLAYING and PLAYING_WAIT_FOR_SIZE call the player
     * directly.
     */
    @Override
    public void pause() {
        if (!config.canPause) {
            return;
        }
        switch (currentState) {
            case SET_DATA_WITH_START:
                justChangeState(PlayStateParams.SET_DATA_WITH_PAUSE);
                break;
            case SET_DATA_WITH_SEEK:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK_PAUSE);
                break;
            case PLAYING:
                beforeChangeState(PlayStateParams.PAUSE);
                mediaPlayer.pause();
                changeState(PlayStateParams.PAUSE);
                break;
            case PLAYING_WAIT_FOR_SIZE:
                beforeChangeState(PlayStateParams.PAUSE);
                mediaPlayer.pause();
                changeState(PlayStateParams.PAUSE);
                break;
            case PREPARING:
                justChangeState(PlayStateParams.PREPARING_PAUSE);
                break;
            case PREPARING_SEEK:
                justChangeState(PlayStateParams.PREPARING_SEEK_PAUSE);
                break;
            default:
        }
    }

    @Override
    public long getDuration() {
        // Before preparation finishes, including all PREPARING_* states, this returns -1 and no
        // player is queried.
        if (isAfterPrepared()) {
            return (int) mediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    @Override
    public long getCurrentPosition() {
        if (isAfterPrepared()) {
            return (int) mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Accepted in every state with a player or a parked start, pause or preparation. States
     * without a player store the target in a seek variant, and onPrepared applies it after
     * preparation.
     */
    @Override
    public void seekTo(long pos) {
        // Before preparation getCurrentPosition() is 0, so any positive target counts as forward.
        // With canSeekForward false, seekTo(5000) in PREPARING is rejected because 0 < 5000. A
        // target equal to the current position passes both checks.
        if (getCurrentPosition() > pos && !config.canSeekBack) {
            return;
        }
        if (getCurrentPosition() < pos && !config.canSeekForward) {
            return;
        }
        boolean isSeeked = false;
        // Stored before the state check, so in a state already waiting on a seek (PREPARING_SEEK,
        // SET_DATA_WITH_SEEK and their pause forms) a second call replaces the target silently,
        // without notifying seek listeners.
        seekPosition = pos;
        switch (currentState) {
            case SET_DATA_WITH_PAUSE:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK_PAUSE);
                isSeeked = true;
                break;
            case SET_DATA_WITH_START:
                justChangeState(PlayStateParams.SET_DATA_WITH_SEEK);
                isSeeked = true;
                break;
            case PREPARING_PAUSE:
                justChangeState(PlayStateParams.PREPARING_SEEK_PAUSE);
                isSeeked = true;
                break;
            case PAUSE:
                // A prepared player seeks immediately without a state change; seekCompleteListener
                // may then pause it to wait for a size change.
                mediaPlayer.seekTo(pos);
                isSeeked = true;
                break;
            case PLAYING:
                mediaPlayer.seekTo(pos);
                isSeeked = true;
                break;
            case PLAYING_WAIT_FOR_SIZE:
                mediaPlayer.seekTo(pos);
                isSeeked = true;
                break;
            case PREPARING:
                justChangeState(PlayStateParams.PREPARING_SEEK);
                isSeeked = true;
                break;
            // The player is started before seeking so that playback resumes at pos rather than
            // staying completed.
            case COMPLETE:
                beforeChangeState(PlayStateParams.PLAYING);
                mediaPlayer.start();
                mediaPlayer.seekTo(pos);
                changeState(PlayStateParams.PLAYING);
                isSeeked = true;
                break;
            default:
                break;
        }
        // Listeners get the requested position as soon as the request is accepted, before the
        // player reports the seek as complete.
        if (isSeeked) {
            for (OnSeekListener listener : onSeekListenerList) {
                listener.onSeek(this, pos);
            }
        }
    }

    @Override
    public boolean isStarted() {
        return currentState.isStarted();
    }

    @Override
    public boolean isPreparing() {
        return currentState.isPreparing();
    }

    /**
     * True only while a prepared player exists; PREPARING_* states are excluded because the player
     * cannot yet report duration or position.
     */
    @Override
    public boolean isAfterPrepared() {
        return mediaPlayer != null && (currentState == PlayStateParams.PLAYING || currentState == PlayStateParams.PAUSE || currentState == PlayStateParams.PLAYING_WAIT_FOR_SIZE || currentState == PlayStateParams.COMPLETE);
    }

    @Override
    public boolean isPlaying() {
        return currentState.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return currentState.isPause();
    }

    @Override
    public boolean isBuffering() {
        return isBuffering;
    }

    @Override
    public boolean isComplete() {
        return currentState.isComplete();
    }

    @Override
    public boolean isStopped() {
        return currentState.isStopped();
    }

    @Override
    public int getBufferPercentage() {
        // The percentage comes from bufferingUpdateListener and is reset to 0 by openVideo for
        // each new player.
        if (mediaPlayer != null) {
            return currentBufferPercentage;
        }
        return 0;
    }

    @Override
    public void setLooping(boolean looping) {
        // Stored in the config as well, so the next player created by openVideo keeps the setting.
        this.config.isLooping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean isLooping() {
        // The player's value wins on a mismatch; it is copied back into the config, so the next
        // player inherits it.
        if (mediaPlayer != null && config.isLooping != mediaPlayer.isLooping()) {
            config.isLooping = mediaPlayer.isLooping();
            LogUtil.e("VDVideoView", "video view's looping status not same as media player");
        }
        return config.isLooping;
    }

    @Override
    public void setSpeed(float speed) {
        // Kept in the config so openVideo applies it to every later player; the current player, if
        // any, changes at once.
        this.config.speed = speed;
        if (mediaPlayer != null) {
            mediaPlayer.setSpeed(speed);
        }
    }

    public void addOnSeekListener(OnSeekListener seekListener) {
        onSeekListenerList.add(seekListener);
    }

    public void removeOnSeekListener(OnSeekListener seekListener) {
        onSeekListenerList.remove(seekListener);
    }

    public void addOnDataSourceChangeListener(OnDataSourceChangeListener listener) {
        onDataSourceChangeListenerList.add(listener);
    }

    public void removeOnDataSourceChangeListener(OnDataSourceChangeListener listener) {
        onDataSourceChangeListenerList.remove(listener);
    }

    /**
     * Builds a player for config.playerType without attaching listeners or a source; openVideo
     * does that. The optional types need their provider in sPlayerTypeProviders, or this throws
     * IllegalStateException.
     */
    public IMediaPlayer createPlayer() {
        IMediaPlayer mediaPlayer = null;
        switch (config.playerType) {
            case ANDROID_PLAYER:
                mediaPlayer = new AndroidMediaPlayer();
                break;
            case IJK_PLAYER:
                MediaPlayerProvider ijkProvider = sPlayerTypeProviders.get(PlayerType.IJK_PLAYER);
                if (ijkProvider == null) {
                    throw new IllegalStateException("need ijk media provider, please compile it");
                }
                mediaPlayer = ijkProvider.createMediaPlayer(getContext(), config);
                break;
            case EXO_PLAYER:
                MediaPlayerProvider exoProvider = sPlayerTypeProviders.get(PlayerType.EXO_PLAYER);
                if (exoProvider == null) {
                    throw new IllegalStateException("need exo media provider, please compile it");
                }
                mediaPlayer = exoProvider.createMediaPlayer(getContext(), config);
                break;
            default:
        }

        // Silence mode zeroes the player's own volume, while openVideo also skips audio focus and
        // the stream type for it.
        if (config.isInSilenceMode) {
            mediaPlayer.setVolume(0, 0);
        }

        return mediaPlayer;
    }

    private void init(Context context, AttributeSet attrs, int defStyle, Config config) {
        // Keeps an Application context for the audio service and data source, so the player does
        // not hold onto an Activity context.
        if (context instanceof Application) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }

        // use default config if exist and attrs not declare it.
        if (config == null) {
            // Each attribute missing from the XML falls back to the value from
            // Config.createDefault(), not to the field defaults.
            config = getConfigFromXmlAttr(context, attrs, defStyle);
        }

        this.config = config;

        // set render type
        initRenders(config.renderType);

        // initialize audio
        if (!isInEditMode()) {
            // Skipped in the layout editor preview. Without this, audioManager stays null, and
            // setMute, setVolume and the audio focus calls would fail.
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }

        videoWidth = 0;
        videoHeight = 0;

        // Taking focus on creation lets the view receive key events without being tapped first.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This whole-attached-lifetime mode excludes the playing-only mode handled in changeState,
        // which acts only when isKeepScreenOn is false.
        if (config.isKeepScreenOn) {
            setKeepScreenOn(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (config.isKeepScreenOn) {
            setKeepScreenOn(false);
        }
    }

    /**
     * Resets buffering and rotation and gives up the player, but leaves currentState, uri,
     * surfaceHolder and the video size alone, so callers must set the state themselves.
     */
    private void release() {
        isBuffering = false;

        if (mediaPlayer != null) {
            // The display is detached here on the calling thread, so the surface is free before
            // the release task runs.
            mediaPlayer.setDisplay(null);
            // The player's release runs on the io executor, while the field is cleared at once, so
            // code after this sees no player, even if the old one is still shutting down.
            VExecutorManager.INSTANCE.io().submit(new ReleaseRunnable(mediaPlayer));
            mediaPlayer = null;
            // Mirrors openVideo, which requests focus only outside silence mode.
            if (!config.isInSilenceMode) {
                audioManager.abandonAudioFocus(null);
            }
        }

        // Rotation belongs to the released video; the next player reports its own through the info
        // callback.
        if (videoRotationDegree != 0) {
            videoRotationDegree = 0;
            if (renderView != null) {
                renderView.setVideoRotation(0);
            }
        }
    }

    /**
     * Holds the player so it can still be released after the view has dropped its reference.
     */
    private static class ReleaseRunnable implements Runnable {

        final IMediaPlayer mediaPlayer;

        private ReleaseRunnable(IMediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void run() {
            mediaPlayer.release();
        }
    }

    /**
     * set player view configurations
     */
    public Config getConfigFromXmlAttr(Context context, AttributeSet attr, int defStyle) {
        // The defaults are copied first and then overwritten, so each attribute left out of the
        // XML keeps the process-wide default.
        Config config = Config.createDefault();
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.VDVideoView, defStyle, 0);
        config.setAspectRatio(a.getInt(R.styleable.VDVideoView_vdp_video_view_aspect, config.aspectRatio))
                .setKeepScreenOn(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_keep_screen_on, config.isKeepScreenOn))
                .setKeepScreenOnWhilePlaying(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_keep_screen_on_while_playing, config.isKeepScreenOnWhilePlaying))
                .setCanPause(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_can_pause, config.canPause))
                .setCanSeekBack(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_can_seek_back, config.canSeekBack))
                .setCanSeekForward(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_can_seek_forward, config.canSeekForward))
                .setInSilenceMode(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_silence_mode, config.isInSilenceMode))
                .setLooping(a.getBoolean(R.styleable.VDVideoView_vdp_video_view_looping, config.isLooping));

        // Unrecognized numbers are ignored: a render_type value of 3 matches neither RenderType,
        // so the default stays.
        int renderType = a.getInt(R.styleable.VDVideoView_vdp_video_view_render_type, config.renderType.getValue());
        if (renderType == RenderType.SURFACE_VIEW.getValue()) {
            config.setRenderType(RenderType.SURFACE_VIEW);
        } else if (renderType == RenderType.TEXTURE_VIEW.getValue()) {
            config.setRenderType(RenderType.TEXTURE_VIEW);
        }
        int playerType = a.getInt(R.styleable.VDVideoView_vdp_video_view_player_type, config.playerType.getValue());
        if (playerType == PlayerType.IJK_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.IJK_PLAYER);
        } else if (playerType == PlayerType.ANDROID_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.ANDROID_PLAYER);
        } else if (playerType == PlayerType.EXO_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.EXO_PLAYER);
        }
        int decodeType = a.getInt(R.styleable.VDVideoView_vdp_video_view_decode_type, config.decodeType.getValue());
        if (decodeType == DecodeType.SOFTWARE.getValue()) {
            config.setDecodeType(DecodeType.SOFTWARE);
        } else if (decodeType == DecodeType.HARDWARE.getValue()) {
            config.setDecodeType(DecodeType.HARDWARE);
        }

        // The TypedArray is only read before this line; it must not be used after recycling.
        a.recycle();

        return config;
    }

    /**
     * use Texture view or SurfaceView
     *
     * @param renderView the view to render video
     */
    private void setRenderView(IRenderView renderView) {
        // Unhooking the old view clears the display, so the player stops drawing into its surface,
        // and removes the callback, so that view's surface events no longer reach this class.
        if (this.renderView != null) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }

            View renderUIView = this.renderView.getView();
            this.renderView.removeRenderCallback(surfaceHolderCallback);
            this.renderView = null;
            removeView(renderUIView);
        }

        // With null, the old view is removed and none replaces it, leaving renderView null;
        // needWaitForSizeChange then always answers true.
        if (renderView == null) {
            return;
        }

        this.renderView = renderView;
        // Aspect ratio, known video size and rotation are replayed so a new view shows the current
        // video correctly at once.
        renderView.setAspectRatio(config.aspectRatio);
        if (videoWidth > 0 && videoHeight > 0) {
            renderView.setVideoSize(videoWidth, videoHeight);
        }

        View renderUIView = this.renderView.getView();
        // WRAP_CONTENT with CENTER leaves the render view to size itself and keeps it centred in
        // this frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);

        // Registered after addView, so any surface events for the new view reach
        // surfaceHolderCallback.
        this.renderView.addRenderCallback(surfaceHolderCallback);
        this.renderView.setVideoRotation(videoRotationDegree);
    }

    /**
     * init render view when use SurfaceView or TextureView
     *
     * @param renderType the texture to render video
     */
    private void initRenders(RenderType renderType) {
        IRenderView renderView = null;
        switch (renderType) {
            case SURFACE_VIEW:
                renderView = new SurfaceRenderView(getContext());
                break;
            case TEXTURE_VIEW:
                renderView = new TextureRenderView(getContext());
                break;
            default:
        }
        setRenderView(renderView);
    }

    /**
     * play states changers
     */
    protected void justChangeState(PlayStateParams newState) {
        // Used where no player action happens between the two notifications, only a change of
        // parked intent.
        beforeChangeState(newState);
        changeState(newState);
    }

    /**
     * before change state
     */
    protected void beforeChangeState(PlayStateParams newState) {
        // currentState still holds the old state here, so listeners can read it.
        LogUtil.i("VDVideoView", "Before Change state: " + newState);
        for (OnStateListener listener : stateListenerList) {
            listener.beforeStateChange(currentState, newState);
        }
    }

    /**
     * after changed state
     */
    private void changeState(PlayStateParams newState) {
        LogUtil.i("VDVideoView", "Change state: " + newState);
        // Listeners are called after currentState is assigned, so getState() already returns
        // newState from inside onStateChange.
        PlayStateParams oldState = currentState;
        currentState = newState;
        for (OnStateListener listener : stateListenerList) {
            listener.onStateChange(oldState, newState);
        }
        // When isKeepScreenOn is set, attach and detach manage the flag, so this block leaves it
        // alone. Otherwise the screen stays on in the states that are playing or about to play,
        // and any other state clears it.
        if (!config.isKeepScreenOn && config.isKeepScreenOnWhilePlaying) {
            if (newState == PlayStateParams.PLAYING || newState == PlayStateParams.SET_DATA_WITH_START || newState == PlayStateParams.PREPARING || newState == PlayStateParams.PREPARING_SEEK || newState == PlayStateParams.PLAYING_WAIT_FOR_SIZE) {
                setKeepScreenOn(true);
            } else {
                setKeepScreenOn(false);
            }
        }
    }

    private boolean openVideo() {
        // Both inputs are needed: the uri for the source, and the surface to bind before
        // prepareAsync.
        if (uri == null || surfaceHolder == null) {
            // not ready for playback just yet, will try again later
            return false;
        }

        // Drops any earlier player first, so only one player is bound to the surface at a time.
        release();

        if (!config.isInSilenceMode) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // May throw IllegalStateException for a missing provider; that exception is not caught
        // below and reaches the caller.
        mediaPlayer = createPlayer();

        // set looping
        mediaPlayer.setLooping(this.config.isLooping);
        // set playing speed
        mediaPlayer.setSpeed(config.speed);

        // Listeners are attached before the source is set, so no callback from this player is
        // missed.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        // A new player starts with nothing buffered, so the previous player's percentage must not
        // carry over.
        currentBufferPercentage = 0;
        try {
            // Uses the Application context, so the player does not keep a reference to an
            // Activity.
            mediaPlayer.setDataSource(appContext, new VDMediaDataSource(uri));
            bindSurfaceHolder(mediaPlayer, surfaceHolder);
            if (!config.isInSilenceMode) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Returns immediately; preparedListener later moves the state out of PREPARING_*.
            mediaPlayer.prepareAsync();

            requestLayout();
            invalidate();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // The error listener is called by hand, so state listeners hear the failure and the
            // half-built player is released. The false return tells the caller to skip its
            // changeState.
            LogUtil.e("Unable to open content: " + uri, e);
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return false;
        }
    }

    /**
     * A null player does nothing; a null holder detaches the display instead of binding.
     */
    private void bindSurfaceHolder(IMediaPlayer mp, IRenderView.ISurfaceHolder holder) {
        if (mp == null)
            return;

        if (holder == null) {
            mp.setDisplay(null);
            return;
        }

        holder.bindToMediaPlayer(mp);
    }


    /**
     * With no render view this is always true. Otherwise it waits only if the render view asks to
     * and the surface does not yet match the video: a 1920x1080 video on a 1080x608 surface
     * differs, so the player holds in PLAYING_WAIT_FOR_SIZE until onSurfaceChanged.
     */
    private boolean needWaitForSizeChange(int newWidth, int newHeight) {
        if (renderView == null) {
            return true;
        }
        return renderView.shouldWaitForResize() && (newWidth != surfaceWidth || newHeight != surfaceHeight);
    }

    /**
     * A field initializer, so it already exists when the constructor calls init and setRenderView
     * registers it.
     */
    IRenderView.IRenderCallback surfaceHolderCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int width, int height) {
            // Events from a render view that has since been replaced are ignored, so a late
            // callback cannot change state or replace surfaceHolder.
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceCreated: unmatched render callback");
                return;
            }
            // The new surface moves IDLE to SUR_CRET and SET_DATA to CAN_START, and turns a parked
            // start, pause or seek into the matching PREPARING_* state by opening the player.
            boolean needOpenVideo = false;
            PlayStateParams newState;
            switch (currentState) {
                case IDLE:
                    newState = PlayStateParams.SUR_CRET;
                    break;
                case SET_DATA:
                    newState = PlayStateParams.CAN_START;
                    break;
                case SET_DATA_WITH_PAUSE:
                    needOpenVideo = true;
                    newState = PlayStateParams.PREPARING_PAUSE;
                    break;
                case SET_DATA_WITH_START:
                    needOpenVideo = true;
                    newState = PlayStateParams.PREPARING;
                    break;
                case SET_DATA_WITH_SEEK:
                    needOpenVideo = true;
                    newState = PlayStateParams.PREPARING_SEEK;
                    break;
                case SET_DATA_WITH_SEEK_PAUSE:
                    needOpenVideo = true;
                    newState = PlayStateParams.PREPARING_SEEK_PAUSE;
                    break;
                default:
                    LogUtil.e("surface create after open video: " + currentState);
                    // A surface arriving while a player already exists means that player belongs
                    // to an old surface, so it is released and the view waits in CAN_START for
                    // start().
                    newState = PlayStateParams.CAN_START;
            }
            beforeChangeState(newState);
            // Assigned before openVideo, which returns false without a holder.
            surfaceHolder = holder;
            if (newState == PlayStateParams.CAN_START) {
                release();
                changeState(newState);
            } else if (needOpenVideo) {
                // On an exception, errorListener has already moved the state to CAN_START. If
                // openVideo returns false without one, the parked state stays.
                if (openVideo()) {
                    changeState(newState);
                }
            } else {
                changeState(newState);
            }
        }

        @Override
        public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int width, int height) {
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceChanged: unmatched render callback");
                return;
            }
            // Recorded in every state, so needWaitForSizeChange can compare later video sizes with
            // the current surface.
            surfaceWidth = width;
            surfaceHeight = height;
            switch (currentState) {
                // Any size change ends the wait; the sizes are not compared again before the
                // player starts.
                case PLAYING_WAIT_FOR_SIZE:
                    beforeChangeState(PlayStateParams.PLAYING);
                    mediaPlayer.start();
                    changeState(PlayStateParams.PLAYING);
                    break;
                default:
                    LogUtil.e("surface changed without in waiting size changed state: " + currentState);
                    break;
            }
        }

        @Override
        public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceDestroyed: unmatched render callback");
                return;
            }
            // States without a player keep their parked intent. SUR_CRET goes back to IDLE. Every
            // other state drops to SET_DATA, keeping the uri but losing the playing or paused
            // position, so after a new surface the caller must start() again.
            PlayStateParams newState = null;
            switch (currentState) {
                case IDLE:
                case SET_DATA:
                case SET_DATA_WITH_PAUSE:
                case SET_DATA_WITH_START:
                case SET_DATA_WITH_SEEK:
                case SET_DATA_WITH_SEEK_PAUSE:
                    break;
                case SUR_CRET:
                    newState = PlayStateParams.IDLE;
                    break;
                default:
                    newState = PlayStateParams.SET_DATA;
            }
            if (newState != null) {
                beforeChangeState(newState);
            }
            // The holder is cleared before release so nothing can rebind to the dying surface; the
            // state change is announced only after the player is gone.
            surfaceHolder = null;
            // after we return from this we can't use the surface any more
            release();
            if (newState != null) {
                changeState(newState);
            }
        }
    };

    /**
     * The size is stored even when it is zero, but only a full non-zero size is passed to the
     * render view.
     */
    void updateVideoSize(int newVideoWidth, int newVideoHeight) {
        videoWidth = newVideoWidth;
        videoHeight = newVideoHeight;
        if (videoWidth != 0 && videoHeight != 0) {
            if (renderView != null) {
                renderView.setVideoSize(videoWidth, videoHeight);
            }
        }
    }

    /**
     * Only a running player is paused to wait; in other states the new size is just stored, and
     * start() or onPrepared check it later.
     */
    IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height) {
            updateVideoSize(width, height);
            switch (currentState) {
                case PLAYING:
                    if (needWaitForSizeChange(videoWidth, videoHeight)) {
                        beforeChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                        mediaPlayer.pause();
                        changeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    }
                    break;
                default:
            }

        }
    };

    /**
     * Reads the size from the prepared player first, so the needWaitForSizeChange checks below see
     * the real video dimensions.
     */
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            updateVideoSize(iMediaPlayer.getVideoWidth(), iMediaPlayer.getVideoHeight());
            switch (currentState) {
                case PREPARING_SEEK_PAUSE:
                    beforeChangeState(PlayStateParams.PAUSE);
                    // The parked target is applied before pausing, so the first frame shown is at
                    // seekPosition.
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.pause();
                    changeState(PlayStateParams.PAUSE);
                    break;
                case PREPARING_PAUSE:
                    beforeChangeState(PlayStateParams.PAUSE);
                    mediaPlayer.pause();
                    changeState(PlayStateParams.PAUSE);
                    break;
                case PREPARING:
                    // Only a plain PREPARING start checks the size; the seek variants start at
                    // once, and seekCompleteListener may pause them afterwards.
                    if (needWaitForSizeChange(videoWidth, videoHeight)) {
                        justChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    } else {
                        beforeChangeState(PlayStateParams.PLAYING);
                        mediaPlayer.start();
                        changeState(PlayStateParams.PLAYING);
                    }
                    break;
                case PREPARING_SEEK:
                    beforeChangeState(PlayStateParams.PLAYING);
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    changeState(PlayStateParams.PLAYING);
                    break;
                default:
                    LogUtil.e("prepared without in preparing state: " + currentState);
                    break;
            }
        }
    };

    /**
     * Only PLAYING moves to COMPLETE; from there seekTo can restart playback.
     */
    IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            switch (currentState) {
                case PLAYING:
                    justChangeState(PlayStateParams.COMPLETE);
                    break;
                default:
                    LogUtil.e("complete without playing state: " + currentState);
            }
        }
    };

    IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, what, extra);
            }
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    LogUtil.d("MEDIA_INFO_BUFFERING_START:");
                    // Reset to false by release, so a player released mid-buffering does not leave
                    // the flag set.
                    isBuffering = true;
                    for (OnStateListener stateListener : stateListenerList) {
                        stateListener.onBufferingStart();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogUtil.d("MEDIA_INFO_BUFFERING_END:");
                    isBuffering = false;
                    for (OnStateListener stateListener : stateListenerList) {
                        stateListener.onBufferingEnd();
                    }
                    break;
                case 10001: // video rotation changed, extra is the degree
                    videoRotationDegree = extra;
                    LogUtil.d("MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null)
                        renderView.setVideoRotation(extra);
                    break;
                default:
                    break;
            }
            // Returning true reports every info event as handled.
            return true;
        }
    };

    /**
     * Invoked by the player and also called directly by openVideo when setting the data source
     * fails.
     */
    IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            // Listeners hear the error while the state is still the old one. The states listed
            // below only release; the rest release and fall back to CAN_START, so start() opens a
            // new player. A pending action ends there too, since its player was opened by a new
            // surface.
            for (OnStateListener stateListener : stateListenerList) {
                stateListener.onError(framework_err, impl_err);
            }
            switch (currentState) {
                case IDLE:
                case SUR_CRET:
                case CAN_START:
                case SET_DATA:
                    release();
                    break;
                default:
                    beforeChangeState(PlayStateParams.CAN_START);
                    release();
                    changeState(PlayStateParams.CAN_START);
                    break;
            }
            return true;
        }
    };

    IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
            // Only the latest value is kept; getBufferPercentage reports it while a player exists.
            currentBufferPercentage = percent;
        }
    };

    /**
     * A finished seek can leave the video and surface sizes different, so a running player is
     * paused to wait; in PAUSE nothing changes.
     */
    IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer iMediaPlayer) {
            switch (currentState) {
                case PLAYING:
                    if (needWaitForSizeChange(videoWidth, videoHeight)) {
                        beforeChangeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                        mediaPlayer.pause();
                        changeState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    }
                    break;
                default:
                    LogUtil.e("seek complete without in seeking state: " + currentState);
            }
        }
    };

    /**
     * on play state listener
     */
    public interface OnStateListener {
        /**
         * beforeStateChange will be called before state changed
         */
        void beforeStateChange(@NonNull PlayStateParams oldState, @NonNull PlayStateParams newState);

        /**
         * onStateChange will be called after state changed
         */
        void onStateChange(@NonNull PlayStateParams oldState, @NonNull PlayStateParams newState);

        /**
         * on buffering start
         */
        void onBufferingStart();

        /**
         * on buffering end
         */
        void onBufferingEnd();

        /**
         * on media player error
         */
        void onError(int frameworkErr, int implErr);
    }

    /**
     * Called only when seekTo accepts a request in a handled state, with the requested position,
     * not the position the player reaches.
     */
    public interface OnSeekListener {
        void onSeek(VDVideoView videoView, long position);
    }

    /**
     * Called at the end of setDataSource, after any stop or state change for the new uri has
     * finished.
     */
    public interface OnDataSourceChangeListener {
        void onDataSourceChange(@Nullable Uri oldUri, @Nullable Uri newUri);
    }

}
