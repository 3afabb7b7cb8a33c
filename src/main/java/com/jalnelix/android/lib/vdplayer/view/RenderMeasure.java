package com.jalnelix.android.lib.vdplayer.view;

import android.view.View;

import com.jalnelix.android.lib.vdplayer.IRenderView;

/**
 * The measuring that both render views share: the video's size, turned at 90 and 270 degrees,
 * scaled into the space the parent offers to fit inside it or to fill it.
 */
class RenderMeasure {

    private int videoWidth;
    private int videoHeight;
    private int videoRotationDegree;
    private int aspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;
    private int measuredWidth;
    private int measuredHeight;

    void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    void setVideoRotation(int videoRotationDegree) {
        this.videoRotationDegree = videoRotationDegree;
    }

    void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * A 1920x1080 video in 1080x1080 measures 1080x607 to fit and 1920x1080 to fill. Turned by 90
     * degrees it is scaled as 1080x1920, and the result is turned back, since the view rotates.
     */
    void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean turned = videoRotationDegree == 90 || videoRotationDegree == 270;
        int width = turned ? videoHeight : videoWidth;
        int height = turned ? videoWidth : videoHeight;
        if (width <= 0 || height <= 0) {
            measuredWidth = View.getDefaultSize(0, widthMeasureSpec);
            measuredHeight = View.getDefaultSize(0, heightMeasureSpec);
            return;
        }
        int boxWidth = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? width : View.MeasureSpec.getSize(widthMeasureSpec);
        int boxHeight = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? height : View.MeasureSpec.getSize(heightMeasureSpec);
        float scaleX = (float) boxWidth / width;
        float scaleY = (float) boxHeight / height;
        float scale = aspectRatio == IRenderView.AR_ASPECT_FILL_PARENT ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        width = (int) (width * scale);
        height = (int) (height * scale);
        measuredWidth = turned ? height : width;
        measuredHeight = turned ? width : height;
    }

    int getMeasuredWidth() {
        return measuredWidth;
    }

    int getMeasuredHeight() {
        return measuredHeight;
    }
}
