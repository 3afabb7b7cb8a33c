package com.jalnelix.android.lib.vdplayer.player;

import android.net.Uri;

/**
 * The source that a player opens: the video's Uri.
 */
public class VDMediaDataSource {

    private final Uri uri;

    public VDMediaDataSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
