/*
 * Shows video on a TextureView. When its SurfaceTexture becomes available, a Surface is wrapped
 * around it and kept in surface, and the shared ISurfaceHolder hands that Surface to a player
 * through setSurface. Every registered IRenderCallback hears of creation, size changes and
 * destruction. Video size, rotation and aspect ratio go to a RenderMeasure and request a new
 * layout, and rotation also turns the view itself. bindToMediaPlayer passes whatever surface
 * holds, which is null before the texture is available and after it is destroyed.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextureView render view. The player draws on a Surface made from its SurfaceTexture; it needs
 * no resize wait and turns by the video's rotation.
 */
public class TextureRenderView extends TextureView implements IRenderView {

    private final RenderMeasure measure = new RenderMeasure();
    private final List<IRenderCallback> renderCallbacks = new ArrayList<>();
    /**
     * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private Surface surface;

    private final ISurfaceHolder surfaceHolder = new ISurfaceHolder() {
        @NonNull
        @Override
        public IRenderView getRenderView() {
            return TextureRenderView.this;
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            mp.setSurface(surface);
        }
    };

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Made before the callbacks run, so a callback that binds a player right away gets
                // this Surface.
                surface = new Surface(surfaceTexture);
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceCreated(surfaceHolder, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                for (IRenderCallback callback : renderCallbacks) {
                    // TextureView reports no pixel format, so 0 is passed.
                    callback.onSurfaceChanged(surfaceHolder, 0, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                for (IRenderCallback callback : renderCallbacks) {
                    callback.onSurfaceDestroyed(surfaceHolder);
                }
                // Released only after every callback has heard of the destruction, so a callback
                // can still unbind the player from this Surface.
                surface.release();
                surface = null;
                // Returning true tells the TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        measure.setVideoSize(videoWidth, videoHeight);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        measure.setVideoRotation(degree);
        // setRotation turns the view about its centre, and the measure swaps width and height at
        // 90 and 270 degrees. Example: a 1920x1080 video turned 90 degrees in a 1080x1920 box is
        // scaled as 1080x1920 and measured as 1920x1080, which appears 1080x1920 once the view is
        // turned.
        setRotation(degree);
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measure.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void addRenderCallback(@NonNull IRenderCallback callback) {
        renderCallbacks.add(callback);
    }

    @Override
    public void removeRenderCallback(@NonNull IRenderCallback callback) {
        renderCallbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measure.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measure.getMeasuredWidth(), measure.getMeasuredHeight());
    }
}
