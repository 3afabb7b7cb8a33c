package com.jalnelix.android.lib.vdplayer.view.player;

/**
 * Decides when a VDPlayerView plays. VDPlayerView.setLogicController binds one at a time.
 */
public interface PlayLogicController {

    void bind(VDPlayerView playerView);

    void unBind(VDPlayerView playerView);
}
