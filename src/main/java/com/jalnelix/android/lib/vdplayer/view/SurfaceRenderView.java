/*
 * Shows video on a SurfaceView. Platform SurfaceHolder callbacks are forwarded to every registered
 * IRenderCallback with one ISurfaceHolder, which binds a player through setDisplay on this view's
 * holder. The on-screen size comes from a RenderMeasure fed by setVideoSize and setAspectRatio,
 * and each of these requests a new layout. Rotation calls are ignored, so the measure always
 * treats the video as unturned.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView render view. Its surface takes the video's fixed size, so the player waits for
 * that resize; it cannot rotate.
 */
public class SurfaceRenderView extends SurfaceView implements IRenderView {

    private final RenderMeasure measure = new RenderMeasure();
    /**
     * Callbacks run in the order they were added. The list accepts duplicates, which are then
     * called twice, and remove drops only the first match.
     */
    private final List<IRenderCallback> renderCallbacks = new ArrayList<>();

    /**
     * One holder serves the whole life of the view, so callbacks receive the same object for
     * create, change and destroy.
     */
    private final ISurfaceHolder surfaceHolder = new ISurfaceHolder() {
        @NonNull
        @Override
        public IRenderView getRenderView() {
            return SurfaceRenderView.this;
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            mp.setDisplay(getHolder());
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                for (IRenderCallback callback : renderCallbacks) {
                    // surfaceCreated gives no size, so 0x0 is passed; the real size arrives with
                    // surfaceChanged, which the platform calls after creation.
                    callback.onSurfaceCreated(surfaceHolder, 0, 0);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                for (IRenderCallback callback : renderCallbacks) {
                    // Forwards the platform's pixel format and the new size unchanged.
                    callback.onSurfaceChanged(surfaceHolder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                for (IRenderCallback callback : renderCallbacks) {
                    // surfaceDestroyed runs while the surface is still valid, so a callback can
                    // detach the player before the surface goes.
                    callback.onSurfaceDestroyed(surfaceHolder);
                }
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    /**
     * 0x0 gives the surface back to the layout's size until the next video reports its own.
     */
    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        measure.setVideoSize(videoWidth, videoHeight);
        if (videoWidth > 0 && videoHeight > 0) {
            // The surface buffer takes the video's pixel size while onMeasure still decides the
            // view's size on screen, so the buffer is scaled into the view.
            getHolder().setFixedSize(videoWidth, videoHeight);
        } else {
            getHolder().setSizeFromLayout();
        }
        requestLayout();
    }

    /**
     * The measure's rotation stays 0, so onMeasure never swaps width and height for this view.
     */
    @Override
    public void setVideoRotation(int degree) {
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
