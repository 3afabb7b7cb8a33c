/*
 * Implements every VDVideoView.OnStateListener callback as a no-op, so a subclass can override
 * only the state, buffering or error events it needs.
 */
package com.jalnelix.android.lib.vdplayer.widget;

import android.support.annotation.NonNull;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class EmptyStateListener implements VDVideoView.OnStateListener {
    @Override
    public void beforeStateChange(@NonNull VDVideoView.PlayStateParams lastState, @NonNull VDVideoView.PlayStateParams currentState) {
    }

    @Override
    public void onStateChange(@NonNull VDVideoView.PlayStateParams lastState, @NonNull VDVideoView.PlayStateParams currentState) {
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingEnd() {
    }

    /**
     * Errors are ignored unless a subclass overrides this method.
     */
    @Override
    public void onError(int what, int extra) {
    }
}
