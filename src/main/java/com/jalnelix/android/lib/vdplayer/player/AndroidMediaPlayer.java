/*
 * Adapts android.media.MediaPlayer to IMediaPlayer. Most calls pass straight to one MediaPlayer
 * made with the object, and each listener is wrapped so it receives this adapter rather than the
 * platform player. The only state of its own is the playback speed: speed and hasDataSource hold
 * it until setDataSource makes it applicable, and after that setSpeed applies it at once.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * IMediaPlayer over android.media.MediaPlayer. Each listener hears this AndroidMediaPlayer as its
 * player.
 */
public class AndroidMediaPlayer implements IMediaPlayer {

    /**
     * One MediaPlayer per adapter, created with it and never replaced.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Starts at 1, normal speed, so a source set without any setSpeed call still gets speed 1
     * applied.
     */
    private float speed = 1;
    /**
     * Set by setDataSource and never cleared, so once true every setSpeed applies directly.
     */
    private boolean hasDataSource;

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    /**
     * A player without a data source refuses PlaybackParams, so the speed is kept and applied once
     * one is set.
     */
    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        if (hasDataSource) {
            applySpeed();
        }
    }

    /**
     * PlaybackParams exist from API 23. Setting a speed starts a paused player, so a player that is
     * not playing is paused again.
     */
    private void applySpeed() {
        // Below API 23 the speed is stored but has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Read before the change so the pause below only undoes a start that setPlaybackParams
            // caused; a player that was already playing keeps playing.
            boolean wasPlaying = mediaPlayer.isPlaying();
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            // Example: a paused player is set to speed 2; setPlaybackParams starts it, so
            // isPlaying is true while wasPlaying is false, and it is paused again with the new
            // speed kept.
            if (!wasPlaying && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // A null listener clears the platform listener instead of wrapping null, so a wrapper
        // never calls a missing listener; the setters below follow the same pattern.
        mediaPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mediaPlayer.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(AndroidMediaPlayer.this, width, height);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's return value goes back to MediaPlayer, which calls its completion
                // listener when the error is reported as unhandled.
                return listener.onError(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mediaPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The listener's boolean is passed back to MediaPlayer unchanged.
                return listener.onInfo(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mediaPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mediaPlayer.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setDataSource(Context context, VDMediaDataSource dataSource) throws IOException {
        // Only the Uri of the data source reaches MediaPlayer. If opening it throws IOException,
        // hasDataSource is not set and the speed stays pending.
        mediaPlayer.setDataSource(context, dataSource.getUri());
        hasDataSource = true;
        // Applies the speed kept by earlier setSpeed calls, or the default 1.
        applySpeed();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(long msec) {
        // MediaPlayer.seekTo takes int milliseconds, so the long position is narrowed by the cast.
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getDuration() {
        // MediaPlayer's int milliseconds are widened to long; it reports -1 when no duration is
        // available.
        return mediaPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }
}
