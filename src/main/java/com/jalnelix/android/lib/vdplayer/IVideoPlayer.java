package com.jalnelix.android.lib.vdplayer;

import android.net.Uri;

/**
 * What a video player offers its callers: a source, playback control and its state.
 */
public interface IVideoPlayer {

    void setDataSource(Uri uri);

    void start();

    void pause();

    void stop();

    long getDuration();

    long getCurrentPosition();

    void seekTo(long pos);

    void setVolume(int volume);

    boolean isStarted();

    boolean isPreparing();

    boolean isAfterPrepared();

    boolean isPlaying();

    boolean isPaused();

    boolean isBuffering();

    boolean isComplete();

    boolean isStopped();

    int getBufferPercentage();

    boolean isLooping();

    void setLooping(boolean looping);

    void setSpeed(float speed);
}
