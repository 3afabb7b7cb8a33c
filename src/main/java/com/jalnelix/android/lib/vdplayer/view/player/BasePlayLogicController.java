/*
 * Measures where each bound player view sits on screen every frame and passes that to subclass
 * playback logic, and keeps a shared cache of playback positions keyed by video URI. bind
 * subscribes the controller to attach, state, seek and data-source events. While the view is
 * attached it sits in a static list tied to shared draw and pre-draw listeners. After each draw,
 * the next pre-draw pass re-sorts the list if needed, then calls calculateFrame for each
 * controller, which measures visibility and velocity and calls onMoveStateUpdate.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePlayLogicController implements PlayLogicController, VDVideoView.OnDataSourceChangeListener, View.OnAttachStateChangeListener, VDVideoView.OnStateListener, VDVideoView.OnSeekListener {
    /**
     * Last movement speed of the visible rectangle in pixels per second; it keeps its old value on
     * frames where updateVelocity computes nothing.
     */
    private float moveSpeedX = 0;
    private float moveSpeedY = 0;
    @Nullable
    private VDPlayerView bindPlayerView;
    /**
     * Reused output of getGlobalVisibleRect; cleared on unbind and compared across controllers
     * when sorting.
     */
    private Rect lastVisibleRect = new Rect();
    private boolean lastFrameVisible = false;

    public float getMoveSpeedX() {
        return moveSpeedX;
    }

    public float getMoveSpeedY() {
        return moveSpeedY;
    }

    @Nullable
    public VDPlayerView getBindPlayerView() {
        return bindPlayerView;
    }

    public Rect getLastVisibleRect() {
        return lastVisibleRect;
    }

    public boolean isLastFrameVisible() {
        return lastFrameVisible;
    }

    @Override
    public void bind(final VDPlayerView playerView) {
        // Releases the previously bound view first, so its listeners stop calling this controller.
        if (bindPlayerView != null) {
            unBind(bindPlayerView);
        }
        bindPlayerView = playerView;
        playerView.addOnAttachStateChangeListener(this);
        playerView.addStateListener(this);
        playerView.addOnSeekListener(this);
        playerView.addOnDataSourceChangeListener(this);
        // A view that is not yet attached gets its frame listener from onViewAttachedToWindow once
        // it attaches.
        if (ViewCompat.isAttachedToWindow(playerView)) {
            addFrameListener(playerView);
        }
    }

    @Override
    public void unBind(final VDPlayerView playerView) {
        // Only the currently bound view is released; any other view, or null, is ignored.
        // Visibility is reset so a later bind starts from an empty rectangle.
        if (bindPlayerView == playerView && playerView != null) {
            playerView.removeOnAttachStateChangeListener(this);
            playerView.removeStateListener(this);
            removeFrameListener(playerView);
            playerView.removeOnSeekListener(this);
            playerView.removeOnDataSourceChangeListener(this);
            bindPlayerView = null;
            lastFrameVisible = false;
            lastVisibleRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // This listener is registered only while a view is bound, so reaching here unbound is
        // treated as an error.
        if (bindPlayerView == null) {
            throw new IllegalArgumentException("should not run here, view: " + v);
        }
        addFrameListener(bindPlayerView);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (bindPlayerView == null) {
            throw new IllegalStateException("should not run here, view: " + v);
        }
        removeFrameListener(bindPlayerView);
    }

    public void saveCurPosition() {
        final VDPlayerView playerView = bindPlayerView;
        if (playerView == null) {
            return;
        }
        if (playerView.getVideoUri() == null) {
            return;
        }
        long curPosition = playerView.getCurrentPosition();
        Uri uri = playerView.getVideoUri();
        // A nonzero position is stored unless playback is complete; a completed video has its
        // entry removed instead.
        if (uri != null && curPosition != 0L && playerView.getState() != VDVideoView.PlayStateParams.COMPLETE) {
            positionCache.put(uri.toString(), curPosition);
        } else if (uri != null && playerView.getState() == VDVideoView.PlayStateParams.COMPLETE) {
            positionCache.remove(uri.toString());
        }
    }

    @Override
    public void onSeek(VDVideoView vdVideoView, long seekPosition) {

    }

    /**
     * Returns -1 when nothing is bound, the view has no URI, or nothing was saved; with remove
     * true the entry is consumed and returned only once.
     */
    public long getLastSavePosition(boolean remove) {
        final VDPlayerView playerView = bindPlayerView;
        if (playerView == null) {
            return -1;
        }
        if (playerView.getVideoUri() == null) {
            return -1;
        }
        String url = playerView.getVideoUri().toString();
        Long position = positionCache.get(url);
        if (position == null) {
            return -1L;
        }
        if (remove) {
            positionCache.remove(url);
        }
        return position;
    }

    public void clearLastSavePositon() {
        final VDPlayerView playerView = bindPlayerView;
        if (playerView == null) {
            return;
        }
        if (playerView.getVideoUri() == null) {
            return;
        }

        String url = playerView.getVideoUri().toString();
        positionCache.remove(url);
    }

    protected void calculateFrame() {
        if (bindPlayerView == null) {
            return;
        }
        // Visibility must be measured first, because updateVelocity reads lastVisibleRect.
        lastFrameVisible = bindPlayerView.getGlobalVisibleRect(lastVisibleRect);
        updateVelocity();
        onMoveStateUpdate(moveSpeedX, moveSpeedY, lastFrameVisible, lastVisibleRect);
    }

    @Override
    public void onDataSourceChange(@Nullable Uri oldData, @Nullable Uri newData) {
        // A new source counts as never played, so its play time resets and the shared list is
        // re-sorted on the next pre-draw pass.
        lastPlayTime = 0;
        isSortDirty = true;
    }

    @Override
    public void onStateChange(@NonNull VDVideoView.PlayStateParams oldState, @NonNull VDVideoView.PlayStateParams newState) {
        if(newState.isPlaying()) {
            lastPlayTime = AnimationUtils.currentAnimationTimeMillis();
            isSortDirty = true;
        }
    }

    //attributes for sort
    protected long lastPlayTime = 0;
    /**
     * Later lastPlayTime is greater; with equal times a visible frame beats a hidden one, then a
     * smaller top, then a smaller left. Example: two unplayed visible views with tops 100 and 400
     * give 1 for the top-100 one, so it sorts after the other.
     */
    protected int compare(BasePlayLogicController o2) {
        if (this.lastPlayTime == o2.lastPlayTime) {
            //playTime equal,compare other attribute
            if(lastFrameVisible != o2.lastFrameVisible) {
                return lastFrameVisible ? 1 : -1;
            }
            int top = lastVisibleRect == null ? -Integer.MAX_VALUE : lastVisibleRect.top;
            int left = lastVisibleRect == null ? -Integer.MAX_VALUE : lastVisibleRect.left;
            int otop = o2.lastVisibleRect == null ? -Integer.MAX_VALUE : o2.lastVisibleRect.top;
            int oleft =  o2.lastVisibleRect == null ? -Integer.MAX_VALUE : o2.lastVisibleRect.left;

            if(top == otop) {
                return left < oleft ? 1 : (left == oleft ? 0 : -1);
            } else {
                return top < otop ? 1 : (top == otop ? 0 : -1);
            }

        } else {
            return this.lastPlayTime < o2.lastPlayTime ? -1 : 1;
        }
    }

    protected abstract void onMoveStateUpdate(float moveSpeedX, float moveSpeedY, boolean lastFrameVisible, Rect lastVisibleRect);

    /**
     * Edges and time of the previous sample; tmpPreTime stays 0 until the first call, which only
     * records a baseline.
     */
    private long tmpPreTime = 0;
    private int tmpPreTop = 0;
    private int tmpPreLeft = 0;
    private int tmpPreRight = 0;
    private int tmpPreBottom = 0;

    private void updateVelocity() {
        long crtTime = AnimationUtils.currentAnimationTimeMillis();
        // Needs more than 5 ms since the last sample. The left-edge change is used, or the right
        // edge when the left did not move, as with a view clipped at the left; vertical works the
        // same way.
        if (tmpPreTime != 0 && crtTime - tmpPreTime > 5) {
            int dx = lastVisibleRect.left - tmpPreLeft;
            dx = dx == 0 ? lastVisibleRect.right - tmpPreRight : dx ;
            int dy = lastVisibleRect.top - tmpPreTop;
            dy = dy == 0 ? lastVisibleRect.bottom - tmpPreBottom : dy;

            // Example: left moves from 200 to 170 in 20 ms, giving -30 * 1000 / 20 = -1500 px/s.
            moveSpeedX = dx * 1000f / (crtTime - tmpPreTime);
            moveSpeedY = dy * 1000f / (crtTime - tmpPreTime);
        }

        tmpPreTime = crtTime;
        tmpPreTop = lastVisibleRect.top;
        tmpPreBottom = lastVisibleRect.bottom;
        tmpPreLeft = lastVisibleRect.left;
        tmpPreRight = lastVisibleRect.right;
    }


    /**
     * Shared by all controllers: saved positions by URI string, and every attached bound view that
     * gets frame callbacks.
     */
    private static Map<String, Long> positionCache = new HashMap<>();
    private static List<VDPlayerView> playerViewList = new ArrayList<>();
    private static void addFrameListener(VDPlayerView playerView) {
        playerViewList.add(playerView);
        playerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        playerView.getViewTreeObserver().addOnDrawListener(drawListener);
    }

    private static void removeFrameListener(VDPlayerView playerView) {
        playerViewList.remove(playerView);
        playerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        playerView.getViewTreeObserver().removeOnDrawListener(drawListener);
    }

    /**
     * Each draw sets isFrameDirty and the first pre-draw after it clears it, so the per-frame work
     * runs at most once per draw.
     */
    private static boolean isFrameDirty = true;
    private static boolean isSortDirty = true;
    private static ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (isFrameDirty) {
                isFrameDirty = false;

                if(isSortDirty) {
                    isSortDirty = false;
                    // Ascending order means the reverse loop below visits the most recently
                    // played, then visible, then top-most views first.
                    Collections.sort(playerViewList, comparator);
                }

                int size = playerViewList.size();
                for (int i = size - 1; i >= 0 ; i--) {
                    VDPlayerView playerView = playerViewList.get(i);
                    if (playerView.getCurrentLogicController() instanceof BasePlayLogicController) {
                            ((BasePlayLogicController) playerView.getCurrentLogicController()).calculateFrame();
                    }
                }
            }
            return true;
        }
    };

    private static ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            isFrameDirty = true;
        }
    };

    /**
     * Views without a BasePlayLogicController rank lowest, so they sort to the front and the loop
     * skips them.
     */
    private static Comparator<VDPlayerView> comparator = new Comparator<VDPlayerView>() {

        @Override
        public int compare(VDPlayerView o1, VDPlayerView o2) {
            BasePlayLogicController ctl1 = null, ctl2 = null;
            if (o1.getCurrentLogicController() instanceof BasePlayLogicController) {
                ctl1 = (BasePlayLogicController)o1.getCurrentLogicController();
            }
            if (o2.getCurrentLogicController() instanceof BasePlayLogicController) {
                ctl2 = (BasePlayLogicController)o2.getCurrentLogicController();
            }
            if (ctl1 != null && ctl2 != null) {
                return ctl1.compare(ctl2);
            } else {
                int rank1 = ctl1 == null ? 0 : 1;
                int rank2 = ctl2 == null ? 0 : 1;
                return rank1 < rank2 ? -1 : (rank1 == rank2 ? 0 : 1);
            }
        }
    };
}
