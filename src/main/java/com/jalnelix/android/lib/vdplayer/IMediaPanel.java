package com.jalnelix.android.lib.vdplayer;

import android.net.Uri;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

/**
 * The controls that a VDPlayerView lays over its video, and the cover image shown while no frame
 * is.
 */
public interface IMediaPanel {

    void error(String msg, Throwable e);

    void setPlayerView(VDPlayerView player);

    VDPlayerView getPlayerView();

    void setPlaceholderImage(Uri uri);

    Uri getPlaceholderImageUri();

    void showPlaceholderImage();

    void hidePlaceholderImage();

    void setDefaultDuration(long millis);

    View getControllerView();
}
