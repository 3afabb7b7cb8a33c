/*
 * IMediaPanel that displays nothing: as a plain View it stores the player and placeholder URI and
 * hands them back, and every display call is left empty. It can stand in wherever a panel is
 * required but no controls should appear.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

public class EmptyMediaPanel extends View implements IMediaPanel {

    VDPlayerView player;
    Uri placeholderImageUri;

    public EmptyMediaPanel(Context context) {
        super(context);
    }

    public EmptyMediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyMediaPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void error(@Nullable String msg, @Nullable Throwable e) {

    }

    @Override
    public void setPlayerView(VDPlayerView player) {
        // Only stored; no state listener is added, so this panel never reacts to the player.
        this.player = player;
    }

    @Override
    public void setPlaceholderImage(Uri uri) {
        placeholderImageUri = uri;
    }

    /**
     * The duration, error and placeholder display calls are all ignored, so callers see no change.
     */
    @Override
    public void setDefaultDuration(long millis) {

    }

    @Override
    public void showPlaceholderImage() {

    }

    @Override
    public void hidePlaceholderImage() {

    }

    @Override
    public VDPlayerView getPlayerView() {
        return player;
    }

    @Override
    public View getControllerView() {
        return this;
    }

    @Override
    public Uri getPlaceholderImageUri() {
        return placeholderImageUri;
    }
}
