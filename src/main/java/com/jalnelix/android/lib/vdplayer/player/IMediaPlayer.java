/*
 * Gathers what the player view needs from a media engine into one interface, so a render view
 * binds through setDisplay or setSurface and callers never touch the platform player. Events come
 * back through the seven nested listener interfaces.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The media player that VDVideoView drives. Each listener is called with the IMediaPlayer itself.
 */
public interface IMediaPlayer {

    void setLooping(boolean looping);

    boolean isLooping();

    /**
     * AndroidMediaPlayer keeps a speed set before setDataSource and applies it once the source is
     * set.
     */
    void setSpeed(float speed);

    void setVolume(float leftVolume, float rightVolume);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * AndroidMediaPlayer passes on the IOException that MediaPlayer throws when the source cannot
     * be opened.
     */
    void setDataSource(Context context, VDMediaDataSource dataSource) throws IOException;

    /**
     * SurfaceRenderView's holder binds through setDisplay, and TextureRenderView's through
     * setSurface.
     */
    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setAudioStreamType(int streamType);

    void prepareAsync();

    void start();

    void pause();

    /**
     * Positions and durations are in milliseconds.
     */
    void seekTo(long msec);

    long getDuration();

    long getCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    void release();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * In AndroidMediaPlayer, returning true tells MediaPlayer the error was handled.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        /**
         * In AndroidMediaPlayer, percent is MediaPlayer's buffered share of the source, from 0 to
         * 100.
         */
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }
}
