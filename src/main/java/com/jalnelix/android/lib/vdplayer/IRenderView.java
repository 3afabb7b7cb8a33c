package com.jalnelix.android.lib.vdplayer;

import android.support.annotation.NonNull;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;

/**
 * The view a video is drawn on. It tells its callbacks when its surface comes and goes, and sizes
 * itself from the video size, the video's rotation and the aspect ratio.
 */
public interface IRenderView {

    /**
     * The whole video shows inside the view, keeping its proportions. The default.
     */
    int AR_ASPECT_FIT_PARENT = 0;
    /**
     * The video fills the view, keeping its proportions; what overflows is cut off.
     */
    int AR_ASPECT_FILL_PARENT = 1;

    View getView();

    /**
     * True when the player must wait for the surface to take the video's size before it starts.
     */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoRotation(int degree);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(@NonNull IRenderCallback callback);

    void removeRenderCallback(@NonNull IRenderCallback callback);

    interface ISurfaceHolder {

        @NonNull
        IRenderView getRenderView();

        void bindToMediaPlayer(IMediaPlayer mp);
    }

    interface IRenderCallback {

        void onSurfaceCreated(@NonNull ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(@NonNull ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(@NonNull ISurfaceHolder holder);
    }
}
