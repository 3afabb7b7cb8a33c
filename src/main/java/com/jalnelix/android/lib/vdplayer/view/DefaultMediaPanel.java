/*
 * Playback control overlay for a VDPlayerView: it inflates a layout, binds its child views, and
 * shows the player's state through the play button, spinner, seek bar, time labels, notice text
 * and placeholder image. All display work goes through updateState, which runs on each player
 * listener callback, on seek bar changes, and about once a second while playing via
 * updateRunnable. The panel fades between shown and hidden with one ValueAnimator. The enabled
 * flag records which of the two it is and decides whether touches reach the child controls or the
 * panel itself. Auto-hide is scheduled through hideRunnable and is held off while the seek bar is
 * touched.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.activity.VideoActivity;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

import java.util.Locale;

public class DefaultMediaPanel extends FrameLayout implements IMediaPanel {

    private VDPlayerView playerView;
    private Uri placeholderImageUri;

    private ImageView imgPlay;
    private ImageView imgFullScreen;
    private ImageView imgReplay;
    private ImageView imgProgress;
    private ImageView imgPlaceholder;
    private TextView txtPosition;
    private TextView txtDuration;
    private TextView txtNotify;

    private SeekBar seekBar;

    private LinearLayout llNotifyLayout;
    private LinearLayout llBottomLayout;

    private Animation loadingAnimation;

    private ValueAnimator displayAnimator;

    /**
     * True while the panel is shown; while false, onInterceptTouchEvent takes every touch away
     * from the child controls.
     */
    private boolean enabled = true;
    /**
     * Set while a finger is on the seek bar so hidePanel does nothing during a drag.
     */
    private boolean disableHidePanel = false;

    private int layoutResId = R.layout.vd_play_layout_default_media_panel;
    /**
     * A negative value means no fallback; updateState only uses it when the player reports a
     * negative duration.
     */
    private long defaultDuration = -1;

    public DefaultMediaPanel(Context context) {
        super(context);
        init(context);
    }

    public DefaultMediaPanel(Context context, int layoutId) {
        super(context);
        // The field initializer has already run by this point, so this overrides the default
        // layout before init inflates it.
        this.layoutResId = layoutId;
        init(context);
    }

    public DefaultMediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultMediaPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void error(@Nullable String msg, @Nullable Throwable e) {
        showError();
    }

    @Override
    public void setPlayerView(VDPlayerView player) {
        // Detach from the old player first, or its state changes would keep driving this panel.
        if (playerView != null) {
            playerView.removeStateListener(stateListener);
        }
        this.playerView = player;
        if (playerView != null) {
            playerView.addStateListener(stateListener);
            // Syncs the controls at once instead of waiting for the next callback.
            updateState();
        }
    }

    @Override
    public void setPlaceholderImage(Uri uri) {
        // Only stored; the image is loaded on the next showPlaceholderImage.
        placeholderImageUri = uri;
    }

    @Override
    public void setDefaultDuration(long millis) {
        defaultDuration = millis;
        updateState();
    }

    @Override
    public void showPlaceholderImage() {
        imgPlaceholder.setImageURI(placeholderImageUri);
        imgPlaceholder.setVisibility(VISIBLE);
    }

    @Override
    public void hidePlaceholderImage() {
        imgPlaceholder.setVisibility(GONE);
    }

    @Override
    public VDPlayerView getPlayerView() {
        return playerView;
    }

    @Override
    public Uri getPlaceholderImageUri() {
        return placeholderImageUri;
    }

    @Override
    public View getControllerView() {
        return this;
    }

    private void inflateContentView() {
        inflate(getContext(), layoutResId, this);
    }

    private VDVideoView.OnStateListener stateListener = new VDVideoView.OnStateListener() {
        @Override
        public void beforeStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {

        }

        @Override
        public void onStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {
            // The seek bar is enabled only once the player is past preparation, so it cannot seek
            // before a duration exists.
            updateState();

            if (playerView != null && playerView.isAfterPrepared()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
            }

            if (playerView != null && playerView.isPlaying()) {
                // Each change to a playing state restarts a 2 second auto-hide countdown.
                removeCallbacks(hideRunnable);
                postDelayed(hideRunnable, 2000);
            }
        }

        @Override
        public void onBufferingStart() {
            updateState();
        }

        @Override
        public void onBufferingEnd() {
            updateState();
        }


        @Override
        public void onError(int what, int extra) {
            showError();
        }
    };

    /**
     * Order matters: views must exist before they are looked up, and they must be found before
     * setupViews wires listeners to them.
     */
    private void init(Context context) {
        inflateContentView();
        findViews();
        setupViews();
    }

    /**
     * Subclasses override this and setupViews and must call super; both run from the constructor,
     * before subclass field initializers.
     */
    void findViews() {
        imgPlay = findViewById(R.id.vd_play_img_play);
        imgFullScreen = findViewById(R.id.vd_play_img_full_screen);
        txtPosition = findViewById(R.id.vd_play_txt_position);
        txtDuration = findViewById(R.id.vd_play_txt_duration);
        llBottomLayout = findViewById(R.id.vd_play_ll_bottom);
        seekBar = findViewById(R.id.vd_play_seek_bar);
        imgReplay = findViewById(R.id.vd_play_img_replay);
        llNotifyLayout = findViewById(R.id.vd_play_ll_notify);
        txtNotify = findViewById(R.id.vd_play_txt_notify_message);
        imgProgress = findViewById(R.id.vd_play_img_progress);
        imgPlaceholder = findViewById(R.id.vd_play_img_placeholder);
    }

    void setupViews() {
        imgPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView == null) {
                    return;
                }

                // Starts when not started, when paused, or when complete (a complete player counts
                // as not playing here).
                if (playerView.isStarted() && !playerView.isPaused()) {
                    playerView.pause();
                } else {
                    playerView.start();
                }
            }
        });
        imgFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView == null) {
                    return;
                }
                playerView.start();
                // Playback is started before the full-screen screen opens. A context that is not
                // an Activity needs FLAG_ACTIVITY_NEW_TASK to start one.
                Intent intent = VideoActivity.getStartIntent(getContext(), playerView.getVideoUri(), null);
                if (getContext() instanceof Activity) {
                    getContext().startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });

        loadingAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(2200);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        imgProgress.setPivotY(0.5f);
        imgProgress.setPivotX(0.5f);
        // dp2px(1) on a 2.75 density screen is (int)(2.75 + 0.5) = 3 px of stroke.
        imgProgress.setImageDrawable(new LoadingDrawable(Color.WHITE, dp2px(1)));
        hideProgress();

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any press or move cancels a pending hide and blocks hiding; lifting or
                // cancelling schedules a hide 3 seconds later.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        disableHidePanel = false;
                        postDelayed(hideRunnable, 3000);
                        break;
                    default:
                        removeCallbacks(hideRunnable);
                        disableHidePanel = true;
                        break;

                }
                // Returning false lets the SeekBar handle the touch itself.
                return false;
            }
        });
        seekBar.setEnabled(false);

        imgReplay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
                playerView.seekTo(0);
            }
        });

        // Being clickable, the bottom bar consumes taps, so a tap on it shows the panel instead of
        // reaching onTouchEvent and hiding it.
        llBottomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel();
            }
        });

        // Each show or hide restarts this animator, which drives the alpha of the controls through
        // onDisplayAnimatorUpdate.
        displayAnimator = new ValueAnimator();
        displayAnimator.setDuration(300);
        displayAnimator.addUpdateListener(showAnimationListener);

        isProgressShowing = true;
    }

    /**
     * Subclasses extend this to fade extra views in step.
     */
    void onDisplayAnimatorUpdate(float value) {
        llBottomLayout.setAlpha(value);
        imgPlay.setAlpha(value);
    }

    private int dp2px(float dp) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return (int) (dp * dm.density + 0.5);
    }

    private void showError() {
        imgPlay.setVisibility(GONE);
        imgProgress.setVisibility(GONE);
        llNotifyLayout.setVisibility(VISIBLE);
        txtNotify.setText("视频错误");
    }

    private void showComplete() {
        imgPlay.setVisibility(GONE);
        imgProgress.setVisibility(GONE);
        llNotifyLayout.setVisibility(VISIBLE);
        txtNotify.setText("END");
    }

    private void showContent() {
        imgPlay.setVisibility(VISIBLE);
        imgProgress.setVisibility(VISIBLE);
        llNotifyLayout.setVisibility(GONE);
    }

    private boolean isProgressShowing;

    private void showProgress() {
        if (isProgressShowing) {
            return;
        }
        isProgressShowing = true;
        // The flag keeps repeated updateState calls from restarting the rotation on every tick.
        imgProgress.startAnimation(loadingAnimation);
        imgProgress.setAlpha(1f);
    }

    private void hideProgress() {
        if (!isProgressShowing) {
            return;
        }

        isProgressShowing = false;
        imgProgress.clearAnimation();
        imgProgress.setAlpha(0f);
    }

    private boolean isDragSeekBar = false;
    private boolean isProgressChanged = false;
    private int dragProgress = 0;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            dragProgress = progress;
            // While this flag is set, updateState shows the time under the thumb and does not
            // write the player position back into the bar. Only the user's own changes set it.
            isProgressChanged = fromUser;
            updateState();
            isProgressChanged = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While dragging, updateState shows the time under the thumb and leaves the bar where
            // the finger put it.
            isDragSeekBar = true;
            dragProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragSeekBar = false;
            dragProgress = seekBar.getProgress();

            if (playerView != null && playerView.getDuration() > 0) {
                // For example, progress 40 on a 200000 ms video seeks to 80000 ms. Nothing happens
                // when the duration is not yet known.
                playerView.seekTo(dragProgress * playerView.getDuration() / 100);
            }
        }
    };

    /**
     * Order: notice state, spinner, play button and panel visibility, then the time labels and
     * bar, then the next tick or the placeholder. With no player it does nothing.
     */
    private void updateState() {
        if (playerView == null) {
            return;
        }
        // A complete player takes priority over an error when choosing the notice.
        if (playerView.isComplete()) {
            showComplete();
        } else if (playerView.isHasError()) {
            showError();
        } else {
            showContent();
        }

        if (playerView.isPreparing() || playerView.isBuffering()) {
            showProgress();
        } else {
            hideProgress();
        }

        if (playerView.isStarted() && !playerView.isPaused() && !playerView.isComplete()) {
            imgPlay.setSelected(true);
        } else {
            imgPlay.setSelected(false);
            // Paused, stopped or finished playback keeps the panel visible.
            showPanel();
        }

        long duration = playerView.getDuration();
        if (duration < 0 && defaultDuration >= 0) {
            duration = defaultDuration;
        }

        // On completion the position is pinned to the duration so the bar reads full.
        long position = playerView.isComplete() ? duration : playerView.getCurrentPosition();

        txtDuration.setText(getTimeTxt(duration));
        if (isDragSeekBar || isProgressChanged) {
            // For example, dragProgress 40 with a 200000 ms duration shows 80000 ms as "01:20".
            txtPosition.setText(getTimeTxt(dragProgress * duration / 100));
        } else {
            txtPosition.setText(getTimeTxt(position));
            // A position of 50000 in 200000 ms gives 25. A zero duration gives 0 and avoids
            // dividing by zero.
            seekBar.setProgress(duration == 0 ? 0 : (int) (100 * position / duration));
        }

        if (playerView.isPlaying()) {
            hidePlaceholderImage();
            removeCallbacks(updateRunnable);
            // Lands the next refresh on the next whole second. For example, position 12340 gives a
            // 660 ms delay, and the previous pending tick is dropped first.
            postDelayed(updateRunnable, 1000 - position % 1000);
        } else if (!playerView.isStarted()) {
            showPlaceholderImage();
        }
    }


    private ValueAnimator.AnimatorUpdateListener showAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            onDisplayAnimatorUpdate((float) animation.getAnimatedValue());
        }
    };

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When hidden, the panel takes every touch so that a tap reveals it rather than pressing a
        // hidden button.
        return !enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift counts as a tap. A tap on the shown panel during playback hides it;
        // a tap on the hidden panel shows it and schedules a hide 3 seconds later if still
        // playing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (enabled) {
                if (playerView != null && playerView.isPlaying()) {
                    hidePanel();
                }
            } else {
                showPanel();
                if (playerView.isStarted() && !playerView.isPaused() && !playerView.isComplete() && !disableHidePanel) {
                    removeCallbacks(hideRunnable);
                    postDelayed(hideRunnable, 3000);
                }
            }
        }
        // Always consumes the gesture so the ACTION_UP arrives here.
        return true;
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanel();
        }
    };

    private final int PANEL_SHOW = 1;
    private final int PANEL_HIDE = 2;

    /**
     * Starts at neither state, so the first showPanel or hidePanel always runs.
     */
    private int panelShowState = -1;

    private void hidePanel() {
        if (disableHidePanel) {
            return;
        }

        if (panelShowState == PANEL_HIDE) {
            return;
        }
        panelShowState = PANEL_HIDE;

        enabled = false;
        // Animating from the current alpha lets a reversal mid-fade continue smoothly. Cancelling
        // first stops the opposite fade from overwriting it.
        final float startValue = llBottomLayout.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(startValue, 0);
        displayAnimator.start();
    }

    private void showPanel() {
        if (panelShowState == PANEL_SHOW) {
            return;
        }
        panelShowState = PANEL_SHOW;

        enabled = true;
        // A pending auto-hide would undo this show, so it is dropped.
        removeCallbacks(hideRunnable);

        final float startValue = llBottomLayout.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(startValue, 1);
        displayAnimator.start();
    }

    private String getTimeTxt(long time) {
        if (time < 0) {
            time = 0;
        }
        // Minutes are not wrapped at 60: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
        // Negative times show as "00:00".
        return String.format(Locale.getDefault(), "%02d:%02d", time / 60000, (time / 1000) % 60);
    }
}
