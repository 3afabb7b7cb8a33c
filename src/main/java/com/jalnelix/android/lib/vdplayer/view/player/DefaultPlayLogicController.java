/*
 * Controls auto-play, auto-pause, position restore and single-player playback for one bound view.
 * Each frame, onMoveStateUpdate starts the view when enough of it shows and scrolling is slow, and
 * pauses it otherwise. State changes save or restore the position, auto-prepare the player and,
 * with playUnique, pause the other view recorded as playing. isAutoPause marks a pause made by
 * this logic, which later lets it resume that view.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.lang.ref.WeakReference;

public final class DefaultPlayLogicController extends BasePlayLogicController {
    /**
     * Multiplied by display density in the constructor to give pixels per second, e.g. 300 at
     * density 3.
     */
    private static final int MIN_VELOCITY = 100; //100dp
    private float autoPlayVisibleAreaRatio = 0.5f;
    private float autoPlayMinVelocity;
    private boolean autoPlay;
    private boolean autoPrepare = false;
    private boolean autoSeek = true;
    /**
     * Only pauses flagged here are resumed by auto-play and let auto-seek run after a pause.
     */
    private boolean isAutoPause = false;
    private boolean playUnique = true;
    /**
     * Shared by all instances and weak, so a cleared reference reads as no current player.
     */
    private static WeakReference<VDPlayerView> sCurrentPlayerView;

    public float getAutoPlayMinVelocity() {
        return autoPlayMinVelocity;
    }

    public void setAutoPlayMinVelocity(float autoPlayMinVelocity) {
        this.autoPlayMinVelocity = autoPlayMinVelocity;
    }

    public float getAutoPlayVisibleAreaRatio() {
        return autoPlayVisibleAreaRatio;
    }

    public void setAutoPlayVisibleAreaRatio(float autoPlayVisibleAreaRatio) {
        this.autoPlayVisibleAreaRatio = autoPlayVisibleAreaRatio;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean isAutoPlay) {
        this.autoPlay = isAutoPlay;
        VDPlayerView playerView = getBindPlayerView();
        if (playerView != null) {
            // Requests a redraw so the frame listeners run again and apply the new setting.
            playerView.postInvalidate();
        }
    }

    public boolean isAutoPrepare() {
        return autoPrepare;
    }

    public void setAutoPrepare(boolean autoPrepare) {
        this.autoPrepare = autoPrepare;
    }

    public boolean isAutoSeek() {
        return autoSeek;
    }

    public void setAutoSeek(boolean autoSeek) {
        this.autoSeek = autoSeek;
    }

    public boolean isPlayUnique() {
        return playUnique;
    }

    public void setPlayUnique(boolean isPlayUnique) {
        playUnique = isPlayUnique;
    }


    public DefaultPlayLogicController(@NonNull Context context) {
        autoPlayMinVelocity = MIN_VELOCITY * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onSeek(VDVideoView vdVideoView, long seekPosition) {
        super.onSeek(vdVideoView, seekPosition);
        saveCurPosition();
    }

    @Override
    protected void onMoveStateUpdate(float moveSpeedX, float moveSpeedY, boolean lastFrameVisible, Rect lastVisibleRect) {
        VDPlayerView playerView = getBindPlayerView();
        if (playerView == null || !autoPlay || playerView.isHasError()) {
            return;
        }

        boolean startAim = false;

        boolean visibleNow = false;
        if (lastFrameVisible) {
            // The visible area must strictly exceed the ratio of the full area. Example: a 400x300
            // view at 0.5 needs over 60000, so 400x160 = 64000 qualifies.
            visibleNow = ((float) lastVisibleRect.width() * lastVisibleRect.height()) > ((float) playerView.getWidth() * playerView.getHeight() * autoPlayVisibleAreaRatio)
                            && playerView.getWindowVisibility() == View.VISIBLE;
        }

        //可见面积不足时需要暂停播放
        if (visibleNow) {
            VDPlayerView currentPlayerView = sCurrentPlayerView == null ? null : sCurrentPlayerView.get();
            // Starts only a stopped view or one auto-paused here, only if the recorded view is
            // absent, this one, or idle, and only below autoPlayMinVelocity on both axes.
            startAim = (playerView.isStopped() || (playerView.isPaused() && isAutoPause))
                    && (currentPlayerView == null || currentPlayerView == playerView
                        || currentPlayerView.isStopped() || currentPlayerView.isPaused() || currentPlayerView.isComplete());
            float maxVelocity = Math.max(Math.abs(moveSpeedX), Math.abs(moveSpeedY));
            if (startAim && maxVelocity < autoPlayMinVelocity) {
                playerView.start(false);
            }
        } else {
            // A started view is paused and flagged so it resumes when visible again; an unstarted
            // one is paused with true and not flagged.
            if (!playerView.isPaused()) {
                if (playerView.isStarted()) {
                    playerView.pause(false);
                    isAutoPause = true;
                } else {
                    playerView.pause(true);
                }
            }
        }
    }

    @Override
    public void beforeStateChange(@NonNull VDVideoView.PlayStateParams oldState, @NonNull VDVideoView.PlayStateParams newState) {

    }

    @Override
    public void onStateChange(@NonNull VDVideoView.PlayStateParams oldState, @NonNull VDVideoView.PlayStateParams newState) {
        super.onStateChange(oldState, newState);
        final VDPlayerView playerView = getBindPlayerView();
        if (playerView == null) {
            isAutoPause = false;
            return;
        }
        if (newState.isSeek()) {
            saveCurPosition();
        }
        if (newState.isPlaying()) {
            // Removing first keeps a single save loop per view.
            playerView.removeCallbacks(saveRunnable);
            playerView.post(saveRunnable);
        }

        // Restores the saved position when playback truly starts, unless resuming from a caller's
        // pause or leaving completion; the seek is posted to run after this transition.
        if (autoSeek
                && newState.isStarted() && !newState.isComplete() && !newState.isPause()
                && (!oldState.isPause() || isAutoPause) && !oldState.isComplete()) {
            //seek
            final long prePosition = getLastSavePosition(true);
            // Nothing is done for -1, 0 or the position already playing.
            if (prePosition > 0 && prePosition != playerView.getCurrentPosition()) {
                //Handler中执行，不影响当前状态转移
                playerView.post(new Runnable() {
                    @Override
                    public void run() {
                        playerView.seekTo(prePosition);
                    }
                });
            }
        }

        // New data, a new surface or idle discards an earlier automatic pause, as does actual
        // playback below.
        if (newState == VDVideoView.PlayStateParams.SET_DATA
                || newState == VDVideoView.PlayStateParams.SUR_CRET
                || newState == VDVideoView.PlayStateParams.IDLE) {
            isAutoPause = false;
        }
        if (newState.isStarted() && !newState.isPause()) {
            isAutoPause = false;
        }


        if (autoPrepare && !playerView.isHasError()
                && (newState == VDVideoView.PlayStateParams.SET_DATA
                    || newState == VDVideoView.PlayStateParams.SUR_CRET
                    || newState == VDVideoView.PlayStateParams.CAN_START)) {
            //auto prepare
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!playerView.isStarted()) {
                        playerView.start();
                        playerView.pause();
                        isAutoPause = true;
                    }
                }
            });
        }

        checkMultiPlayer(playerView);


        if (playerView.isComplete()) {
            getLastSavePosition(true);
        }

    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingEnd() {

    }

    @Override
    public void onError(int frameworkError, int implError) {

    }

    private void checkMultiPlayer(VDPlayerView playerView) {
        if (!playUnique) {
            return;
        }
        // A playing view pauses the other recorded playing view, flags that pause through its
        // default controller and becomes the record; a view that stops clears the record only if
        // it holds it.
        if (playerView.isPlaying() || (playerView.isStarted() && !playerView.isPaused())) {
            VDPlayerView currentPlayView = sCurrentPlayerView == null ? null : sCurrentPlayerView.get();
            if (currentPlayView != null && currentPlayView != playerView && currentPlayView.isStarted() && !currentPlayView.isPaused()) {
               currentPlayView.pause();
               currentPlayView.getDefaultLogicController().isAutoPause = true;
            }
            if (currentPlayView != playerView) {
                sCurrentPlayerView = new WeakReference<>(playerView);
            }
        } else {
            VDPlayerView currentPlayView = sCurrentPlayerView == null ? null : sCurrentPlayerView.get();
            if (currentPlayView == playerView) {
                sCurrentPlayerView = null;
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the state is playing and stops once it is not.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            final VDPlayerView playerView = getBindPlayerView();
            if (playerView == null) {
                return;
            }
            if (playerView.getState().isPlaying()) {
                saveCurPosition();
                playerView.postDelayed(this, 1000);
            }
        }
    };
}
