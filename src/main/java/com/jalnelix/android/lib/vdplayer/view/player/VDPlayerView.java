/*
 * Wraps a VDVideoView in a FrameLayout, puts a swappable media panel above it and binds a
 * pluggable logic controller, exposing the IVideoPlayer calls by forwarding them to the video
 * view. Playback calls also drive the panel's placeholder image: start hides it, stop shows it,
 * and pause shows it only on request. The hasError flag is shared between the internal state
 * listener and start(boolean). The listener sets the flag on error and clears it once playback
 * moves past the early states, and start(boolean) can use it to refuse to play after a failure. An
 * optional aspect ratio makes onMeasure derive one side from the other.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.IVideoPlayer;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.view.DefaultMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.EmptyMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class VDPlayerView extends FrameLayout implements IVideoPlayer {

    @NonNull
    private VDVideoView videoView;
    /**
     * Width divided by height; a value of zero or below turns off ratio sizing in onMeasure. The
     * -1 initializer runs before init, so it is also the fallback when the XML attribute is
     * absent.
     */
    private float viewAspectRatio = -1;
    /**
     * Set by the state listener's onError and cleared when a new data source is set, when start
     * goes ahead, or when the player reaches a state past the early setup ones.
     */
    private boolean hasError;
    // 控制逻辑
    private PlayLogicController logicController;
    /**
     * Built in a field initializer, which runs after the super constructor, so getContext() is
     * already usable; init binds it as the first logic controller.
     */
    @NonNull
    private DefaultPlayLogicController defaultPlayLogicController =
            new DefaultPlayLogicController(getContext());

    public VDPlayerView(@NonNull Context context) {
        super(context);
        init(context, null, 0, null);
    }

    /**
     * Builds the video view from the given config instead of from XML attributes; a null config
     * behaves like the one-argument constructor.
     */
    public VDPlayerView(@NonNull Context context, VDVideoView.Config config) {
        super(context);
        init(context, null, 0, config);
    }

    public VDPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, null);
    }

    public VDPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, null);
    }

    /**
     * defStyleRes is passed only to the superclass; the styled attributes and the video view use
     * defStyleAttr alone.
     */
    @TargetApi(21)
    public VDPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, null);
    }

    /**
     * Unbinds the previous controller before binding the new one, so only one controller is bound
     * to this view at a time. The argument must not be null, since bind is called on it directly.
     */
    public void setLogicController(PlayLogicController controller) {
        if (this.logicController != null) {
            this.logicController.unBind(this);
        }
        logicController = controller;
        logicController.bind(this);
    }

    public PlayLogicController getCurrentLogicController() {
        return logicController;
    }

    public DefaultPlayLogicController getDefaultLogicController() {
        return defaultPlayLogicController;
    }

    public float getViewAspectRatio() {
        return viewAspectRatio;
    }

    /**
     * A relayout is requested only when the value actually changes.
     */
    public void setViewAspectRatio(float viewAspectRatio) {
        if (viewAspectRatio != this.viewAspectRatio) {
            this.viewAspectRatio = viewAspectRatio;
            requestLayout();
        }
    }

    public Uri getVideoUri() {
        return videoView.getVideoUri();
    }

    public boolean isHasError() {
        return hasError;
    }

    //region control panel

    @NonNull
    public IMediaPanel getMediaPanel() {
        return mediaPanel;
    }

    @NonNull
    private IMediaPanel mediaPanel;

    /**
     * A null panel is replaced by an EmptyMediaPanel, so mediaPanel holds a panel after init. The
     * old panel is detached, its controller view is removed, and its placeholder image carries
     * over to the new panel. The new controller view is added at full size only if it exists and
     * has no parent, so a view already attached elsewhere is not added again.
     */
    public void setMediaPanel(@Nullable IMediaPanel panel) {
        IMediaPanel target = panel;
        if (target == null) {
            target = new EmptyMediaPanel(getContext());
        }
        if (this.mediaPanel != null) {
            this.mediaPanel.setPlayerView(null);
            removeView(mediaPanel.getControllerView());
            target.setPlaceholderImage(this.mediaPanel.getPlaceholderImageUri());
        }
        this.mediaPanel = target;
        if (target.getControllerView() != null && target.getControllerView().getParent() == null) {
            addView(target.getControllerView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        target.setPlayerView(this);
    }

    //endregion

    //region VideoView代理

    public VDVideoView.PlayStateParams getState() {
        // Reports IDLE when the video view does not exist yet.
        return videoView == null ? VDVideoView.PlayStateParams.IDLE : videoView.getState();
    }

    public void addStateListener(VDVideoView.OnStateListener stateListener) {
        videoView.addStateListener(stateListener);
    }

    public void removeStateListener(VDVideoView.OnStateListener stateListener) {
        videoView.removeStateListener(stateListener);
    }

    public void addOnSeekListener(VDVideoView.OnSeekListener listener) {
        videoView.addOnSeekListener(listener);
    }

    public void removeOnSeekListener(VDVideoView.OnSeekListener listener) {
        videoView.removeOnSeekListener(listener);
    }

    public void addOnDataSourceChangeListener(VDVideoView.OnDataSourceChangeListener onDataSourceChangeListener) {
        videoView.addOnDataSourceChangeListener(onDataSourceChangeListener);
    }

    public void removeOnDataSourceChangeListener(VDVideoView.OnDataSourceChangeListener onDataSourceChangeListener) {
        videoView.removeOnDataSourceChangeListener(onDataSourceChangeListener);
    }

    public void setVideoBackground(Drawable background) {
        videoView.setBackground(background);
    }

    //endregion

    //region IVideoPlayer

    @Override
    public void setDataSource(Uri videoUri) {
        setDataSource(videoUri, null);
    }

    public void setDataSource(@Nullable Uri videoUri, @Nullable Uri imageUri) {
        setDataSource(videoUri, imageUri, -1);
    }

    /**
     * The placeholder image and default duration are always applied to the panel, even when the
     * video is unchanged. Passing the same non-null URI as the current one returns early, so
     * playback is not reset; a null URI falls through and stops the current video. The shorter
     * overloads pass -1 as the default duration.
     */
    public void setDataSource(@Nullable Uri videoUri, @Nullable Uri imageUri, long defaultDuration) {
        mediaPanel.setPlaceholderImage(imageUri);
        mediaPanel.setDefaultDuration(defaultDuration);
        if (videoUri != null) {
            if (videoUri.equals(videoView.getVideoUri())) {
                return;
            }
        }
        // A new source clears any earlier error and stops the old playback before switching.
        hasError = false;
        videoView.stop();
        videoView.setDataSource(videoUri);
    }

    @Override
    public void start() {
        // The no-argument form ignores a previous error and retries.
        start(true);
    }

    /**
     * With ignoreFailedStart false, a player whose last attempt failed stays stopped. Nothing
     * happens when no video URI is set, so the placeholder stays visible.
     */
    public void start(boolean ignoreFailedStart) {
        if (!ignoreFailedStart && hasError) {
            return;
        }
        if (videoView.getVideoUri() == null) {
            return;
        }
        hasError = false;
        videoView.start();
        mediaPanel.hidePlaceholderImage();
    }

    @Override
    public void pause() {
        pause(false);
    }

    /**
     * The placeholder is drawn over the paused frame only when needShowCover is true; the
     * no-argument pause leaves the frame visible.
     */
    public void pause(boolean needShowCover) {
        videoView.pause();
        if (needShowCover) {
            mediaPanel.showPlaceholderImage();
        }
    }

    @Override
    public void stop() {
        videoView.stop();
        // Unlike pause, stop always brings the placeholder back.
        mediaPanel.showPlaceholderImage();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(long pos) {
        videoView.seekTo(pos);
    }

    @Override
    public void setVolume(int volume) {
        videoView.setVolume(volume);
    }

    @Override
    public boolean isStarted() {
        return videoView.isStarted();
    }

    @Override
    public boolean isPreparing() {
        return videoView.isPreparing();
    }

    @Override
    public boolean isAfterPrepared() {
        return videoView.isAfterPrepared();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return videoView.isPaused();
    }

    @Override
    public boolean isBuffering() {
        return videoView.isBuffering();
    }

    @Override
    public boolean isComplete() {
        return videoView.isComplete();
    }

    @Override
    public boolean isStopped() {
        return videoView.isStopped();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean isLooping() {
        return videoView.isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        videoView.setLooping(looping);
    }

    @Override
    public void setSpeed(float speed) {
        if (videoView != null) {
            videoView.setSpeed(speed);
        }
    }

    //endregion

    private VDVideoView.OnStateListener videoStateListener = new VDVideoView.OnStateListener() {
        @Override
        public void beforeStateChange(@NonNull VDVideoView.PlayStateParams lastState, @NonNull VDVideoView.PlayStateParams currentState) {

        }

        @Override
        public void onStateChange(@NonNull VDVideoView.PlayStateParams lastState, @NonNull VDVideoView.PlayStateParams currentState) {
            // Any state outside the four early setup states counts as progress and clears the
            // error flag; IDLE, SET_DATA, CAN_START and SUR_CRET leave it as it was.
            switch (currentState) {
                case IDLE:
                case SET_DATA:
                case CAN_START:
                case SUR_CRET:
                    break;
                default:
                    hasError = false;
                    break;
            }
        }

        @Override
        public void onBufferingStart() {
        }

        @Override
        public void onBufferingEnd() {
        }

        @Override
        public void onError(int what, int extra) {
            // Marks the failure so that start(false) refuses to play until the flag is cleared.
            hasError = true;
        }
    };


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the normal measured size that the ratio is then applied to.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewAspectRatio > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int scaleWidth;
            int scaleHeight;
            // 仅高度固定时按高度推算宽度，否则按宽度推算高度
            if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                // For example, a ratio of 16/9 with an exact height of 900 and a loose width gives
                // a width of (int)(900 * 1.777...) = 1600.
                scaleWidth = (int) (getMeasuredHeight() * viewAspectRatio);
                scaleHeight = getMeasuredHeight();
            } else {
                // With an exact width of 1080 and a ratio of 16/9, the height is (int)(1080 /
                // 1.777...) = 607, the fraction being truncated.
                scaleWidth = getMeasuredWidth();
                scaleHeight = (int) (scaleWidth / viewAspectRatio);
            }
            // Measuring again with exact specs makes the children, including the video view and
            // the panel, fill the ratio-sized box.
            super.onMeasure(MeasureSpec.makeMeasureSpec(scaleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaleHeight, MeasureSpec.EXACTLY));
        }
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr, VDVideoView.Config config) {
        // 读取属性
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VDPlayerView, defStyleAttr, 0);
        // Falls back to the current field value, -1, when the attribute is not set.
        viewAspectRatio = a.getFloat(R.styleable.VDPlayerView_vdp_player_view_ratio_aspect, viewAspectRatio);
        a.recycle();
        if (config == null) {
            // Without a config, the same XML attributes and style configure the video view.
            videoView = new VDVideoView(context, attrs, defStyleAttr);
        } else {
            videoView = new VDVideoView(context, config);
        }
        videoView.setBackgroundColor(Color.BLACK);
        // Registers the listener that keeps hasError in step with the video view's states and
        // errors.
        videoView.addStateListener(videoStateListener);
        // Added before the panel, so the panel's controller view is drawn above the video.
        addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // mediaPanel is still null here, so no old panel is detached and no placeholder is carried
        // over.
        setMediaPanel(new DefaultMediaPanel(context));
        // The controller is bound last, once the video view and the panel exist.
        setLogicController(defaultPlayLogicController);
    }
}
