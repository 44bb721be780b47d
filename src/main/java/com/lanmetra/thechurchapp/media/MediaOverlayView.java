/*
 * Overlays playback controls, a video frame and album-art views on an optional content view, and
 * keeps them in step with the shared MediaPlayer instance. commonInit inflates the layout through
 * data binding and registers a property callback. From then on, each player change runs either
 * refreshPlaybackState or refreshMediaViews, and both reach updateControlsState. The controls fade
 * out through one AnimatorSet, started by a tap or by a handler message queued three seconds ahead
 * while video plays. onAnimationEnd then reports the final visibility through
 * notifyControlsVisibility, which emits an event over ReactPlatformBridge and toggles the system
 * bars. Window insets come from onApplyWindowInsets on API 28+, or from the decor view after
 * layout on older APIs, and are pushed into binding variable 20.
 */
package com.lanmetra.thechurchapp.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.DeviceInfo;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.PlaybackState;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Serves as its own animator listener for the fade-out set and as its own click listener, so a tap
 * anywhere on the overlay reaches onClick.
 */
public final class MediaOverlayView extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener {
    /**
     * Static, so the last system UI state seen is shared by every instance and is kept across
     * release and commonInit; it starts at 0.
     */
    private static int systemUiFlags;

    private ViewDataBinding binding;
    /**
     * Last player state seen by refreshMediaViews; starting at Idle forces the first refresh to
     * choose between the video frame and album art.
     */
    private PlaybackState playerState = PlaybackState.Idle;
    /**
     * The handler holds its owner only through a weak reference and drops messages once that
     * reference is cleared.
     */
    private final Handler handler = new OverlayHandler(this);
    private AnimatorSet controlsAnimator = null;
    /**
     * Intended visibility of the controls; fadeOutControls clears it before the fade starts and
     * onAnimationEnd reads it when the fade finishes.
     */
    private boolean controlsVisible = true;
    /**
     * Replaced rather than mutated whenever insets are recomputed, so each new Rect must be pushed
     * into binding variable 20 through applyInsetsToMedia.
     */
    public Rect systemInsets = new Rect();
    private View contentView = null;
    private final Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
        // PROPERTY_STATE refreshes the playback state, every other property refreshes the media views
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (propertyId == MediaPlayer.PROPERTY_STATE) {
                refreshPlaybackState();
            } else {
                refreshMediaViews();
            }
        }
    };

    /**
     * view may be null; when given, it is added at index 0 of the overlay holder, so it draws
     * beneath the holder's other children.
     */
    public MediaOverlayView(Context context, View view) {
        super(context);
        contentView = view;
        commonInit();
    }

    /**
     * Also runs from onConfigurationChanged after release, so it must rebuild everything release
     * tore down, including re-registering the property callback. In the layout editor it only
     * inflates the plain layout and skips binding and player wiring.
     */
    private void commonInit() {
        if (isInEditMode()) {
            ViewHelper.inflate(R.layout.media_layout, this, getContext());
            return;
        }
        binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_layout, this, true);
        // Binding variables: 10 is the player, 20 the system insets
        binding.setVariable(10, MediaPlayer.getInstance());
        binding.setVariable(20, systemInsets);
        ViewHelper.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);
        if (contentView != null) {
            ConstraintLayout parent = findViewById(R.id.omni_overlay_holder_view);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // Constraining all four edges to the parent centers the wrap-content view inside the
            // holder.
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            parent.addView(contentView, 0, params);
        }
        setClipChildren(false);
        setClipToPadding(false);
        // Must run before anything can queue an auto-hide message, because the handler
        // dereferences controlsAnimator when the message arrives.
        setupControlAnimations();
        refreshMediaViews();
        // Added last and removed in release; onConfigurationChanged calls release before
        // commonInit, so the callback is not registered twice.
        MediaPlayer.getInstance().addOnPropertyChangedCallback(this.propertyCallback);
    }

    /**
     * Animates alpha from opaque to transparent; reversing it returns alpha to 1.
     */
    private Animator createFadeOutAnimator(View target) {
        return ObjectAnimator.ofFloat(target, "alpha", 1.0f, 0.0f);
    }

    // On API 31+ flags is 1 while the system bars are visible; earlier it holds the system UI visibility flags
    private void handleSystemUiVisibility(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only a change from hidden to visible shows the controls; a repeated 1 is ignored
            // because systemUiFlags already holds 1.
            if (flags == 1 && systemUiFlags != flags) {
                notifyControlsVisibility(true);
            }
            systemUiFlags = flags;
            return;
        }
        // XOR keeps only the flags that changed. For example, old = HIDE_NAVIGATION and new = 0
        // gives diff = HIDE_NAVIGATION with the flag now clear, meaning the navigation bar has
        // just reappeared, so the controls are shown.
        int diff = flags ^ systemUiFlags;
        systemUiFlags = flags;
        if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            notifyControlsVisibility(true);
        }
    }

    private void setupControlAnimations() {
        // Taps on the overlay itself go to onClick.
        setOnClickListener(this);
        Animator fadeOutTop = createFadeOutAnimator(findViewById(R.id.top_controls));
        Animator fadeOutBottom = createFadeOutAnimator(findViewById(R.id.bottom_controls));
        Animator fadeOutTopGradient = createFadeOutAnimator(findViewById(R.id.media_top_gradient));
        Animator fadeOutBottomGradient = createFadeOutAnimator(findViewById(R.id.media_bottom_gradient));
        controlsAnimator = new AnimatorSet();
        // All four views fade together, so fadeOutControls and the handler treat the first child
        // animator's isStarted as the state of the whole set.
        this.controlsAnimator.playTogether(fadeOutTop, fadeOutBottom, fadeOutTopGradient, fadeOutBottomGradient);
        // 750 ms is the auto-hide fade; onClick shortens it to 250 ms for tap-driven hides, and
        // the handler sets it back to 750.
        this.controlsAnimator.setDuration(750);
        this.controlsAnimator.setInterpolator(new AccelerateInterpolator());
        this.controlsAnimator.addListener(this);
        final WeakReference<MediaOverlayView> overlayRef = new WeakReference<>(this);
        // Below API 31, visibility changes come from this listener; from API 31,
        // onApplyWindowInsets feeds handleSystemUiVisibility instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    MediaOverlayView overlayView = overlayRef.get();
                    if (overlayView == null) {
                        return;
                    }
                    overlayView.handleSystemUiVisibility(visibility);
                }
            });
        }
        // From API 28 the initial value is shouldKeepControlsVisible(), so controls start shown only when
        // they cannot auto-hide.
        if (!isAndroidPOrLater()) {
            notifyControlsVisibility(true);
        } else {
            notifyControlsVisibility(shouldKeepControlsVisible());
        }
    }

    /**
     * Snaps the faded views back: each child animator gets zero duration and is reversed, which
     * jumps its alpha back to 1. The listener is detached here and re-attached by fadeOutControls
     * before the next fade. The set's duration stays 0 until onClick or the handler sets it again.
     */
    private void cancelControlAnimations() {
        if (this.controlsAnimator != null) {
            this.controlsAnimator.removeListener(this);
            this.controlsAnimator.setDuration(0);
            for (Animator animator : this.controlsAnimator.getChildAnimations()) {
                animator.setDuration(0);
                ((ObjectAnimator) animator).reverse();
            }
        }
    }

    /**
     * Any pending message of this kind is always removed, so passing false only cancels. A new one
     * is queued only while video is enabled and playing. delayMs is the delay in ms.
     */
    private void postAutoHide(int what, int delayMs, boolean schedule) {
        this.handler.removeMessages(what);
        if (schedule && MediaPlayer.getInstance().getState() == PlaybackState.Started && MediaPlayer.getInstance().isVideoEnabled()) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(what), delayMs);
        }
    }

    /**
     * True only when a video item is playing with video enabled, nothing forces the controls to
     * stay, and they are currently meant to be shown, so already-hidden controls are not hidden
     * again.
     */
    private boolean shouldAutoHide() {
        return isPlaybackReady() && !shouldKeepControlsVisible() && this.controlsVisible;
    }

    /**
     * Any one condition keeps the controls on screen: no window focus, a load error, non-video
     * content, seeking, buffering, or any state other than Started.
     */
    private boolean shouldKeepControlsVisible() {
        return !hasWindowFocus() || MediaPlayer.getInstance().wasLoadError || !MediaPlayer.getInstance().isVideo || MediaPlayer.getInstance().isSeeking() || MediaPlayer.getInstance().isBuffering() || MediaPlayer.getInstance().getState() != PlaybackState.Started;
    }

    /**
     * In picture-in-picture, every control and gradient stays hidden whatever visible says, and
     * the top gradient also needs video content. Hidden views use INVISIBLE, so they keep their
     * layout space.
     */
    private void setControlsVisibility(boolean visible) {
        ViewHelper.setVisibility(findViewById(R.id.top_controls), visible && !MediaPlayer.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewHelper.setVisibility(findViewById(R.id.bottom_controls), visible && !MediaPlayer.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewHelper.setVisibility(findViewById(R.id.media_top_gradient), visible && MediaPlayer.getInstance().isVideo && !MediaPlayer.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewHelper.setVisibility(findViewById(R.id.media_bottom_gradient), visible && !MediaPlayer.getInstance().isPictureInPicture(), View.INVISIBLE, false);
    }

    private void showSystemBars(boolean visible) {
        // Only a FullscreenFragmentActivity host can change the system bars; any other context
        // ignores the request.
        if (getContext() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity) getContext()).setSystemBarsVisible(visible);
        }
    }

    /**
     * Central visibility switch: the playControlsWillAppear event with its show flag goes out
     * first, then local state and views follow. updateControlsState may re-show the views when
     * something requires the controls to stay, and may queue the next auto-hide, before the system
     * bars are set to visible.
     */
    private void notifyControlsVisibility(boolean visible) {
        ReactPlatformBridge.Companion.emitEvent(getContext(), "playControlsWillAppear", new HashMap<String, Object>() {
            {
                put("show", visible);
            }
        });
        this.controlsVisible = visible;
        setControlsVisibility(visible);
        updateControlsState();
        showSystemBars(visible);
    }

    private boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Rebinds variable 20 because systemInsets may now be a different Rect, then executes pending
     * bindings at once so the layout picks up the new insets immediately. After release has
     * cleared the binding, this does nothing.
     */
    private void applyInsetsToMedia() {
        if (this.binding != null) {
            this.binding.setVariable(20, this.systemInsets);
            this.binding.notifyPropertyChanged(20);
            this.binding.executePendingBindings();
        }
    }

    /**
     * Used below API 28: insets are read from the activity's decor view once this overlay has a
     * nonzero width. Outside a FullscreenFragmentActivity, no listener is added.
     */
    private void waitForLayoutForInsets() {
        View decorView = null;
        if (getContext() instanceof FullscreenFragmentActivity) {
            decorView = ((FullscreenFragmentActivity) getContext()).getWindow().getDecorView();
        }
        if (decorView == null) {
            return;
        }
        final View decor = decorView;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // A zero-width frame leaves the listener registered, so it retries on each
                // pre-draw until layout has given the overlay a size.
                if (MediaOverlayView.this.getWidth() > 0) {
                    if (MediaOverlayView.this.getViewTreeObserver().isAlive()) {
                        MediaOverlayView.this.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    if (decor != null) {
                        MediaOverlayView.this.systemInsets = DeviceInfo.getSystemInsets(decor);
                        MediaOverlayView.this.applyInsetsToMedia();
                    }
                }
                // Returning true lets the current frame draw in every case.
                return true;
            }
        });
    }

    /**
     * Cancels any queued hide first, so each call restarts the three-second timer from now. It
     * forces the controls and bars back on when shouldKeepControlsVisible holds, and requeues the
     * hide only if shouldAutoHide; the two conditions cannot both be true.
     */
    private void updateControlsState() {
        scheduleAutoHide(false);
        if (shouldKeepControlsVisible()) {
            setControlsVisibility(true);
            showSystemBars(true);
        }
        if (shouldAutoHide()) {
            scheduleAutoHide(true);
        }
        updateOverlayVisibility();
    }

    /**
     * Requires a current item that is video, with video enabled and the player in Started.
     */
    private boolean isPlaybackReady() {
        PlaybackState state = MediaPlayer.getInstance().getState();
        return MediaPlayer.getInstance().getCurrentItem() != null && MediaPlayer.getInstance().isVideo && MediaPlayer.getInstance().isVideoEnabled() && state == PlaybackState.Started;
    }

    /**
     * Undoes commonInit: it unhooks from the player, releases the top controls and video frame,
     * drops the binding so applyInsetsToMedia becomes a no-op, resets the fade, and empties both
     * the holder and the overlay. playerState returns to Idle, so the next refreshMediaViews
     * decides again between video and album art.
     */
    public void release() {
        MediaPlayer.getInstance().removeOnPropertyChangedCallback(this.propertyCallback);
        MediaTopControls mediaTopControls = findViewById(R.id.top_controls);
        if (mediaTopControls != null) {
            mediaTopControls.release();
        }
        MediaVideoFrame mediaVideoFrame = findViewById(R.id.video_frame);
        if (mediaVideoFrame != null) {
            mediaVideoFrame.release();
        }
        this.binding = null;
        cancelControlAnimations();
        ConstraintLayout holder = findViewById(R.id.omni_overlay_holder_view);
        holder.removeAllViews();
        removeAllViews();
        this.playerState = PlaybackState.Idle;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    /**
     * Runs after a fade completes, when fadeOutControls has already set controlsVisible to false.
     * If the player now requires the controls, for example because it left Started during the
     * fade, the value is forced back to true. After reporting, cancelControlAnimations restores
     * alpha to 1, so hidden views stay INVISIBLE and a later show only changes visibility.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (shouldKeepControlsVisible()) {
            this.controlsVisible = true;
        }
        notifyControlsVisibility(this.controlsVisible);
        cancelControlAnimations();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WindowInsets defaultInsets = super.onApplyWindowInsets(insets);
        // Insets are recorded only while controlsVisible is true, so the values kept are those
        // from when the controls were last on screen.
        if (isAndroidPOrLater() && this.controlsVisible) {
            this.systemInsets = new Rect();
            this.systemInsets.top = defaultInsets.getSystemWindowInsetTop();
            this.systemInsets.bottom = defaultInsets.getSystemWindowInsetBottom();
            this.systemInsets.left = defaultInsets.getSystemWindowInsetLeft();
            this.systemInsets.right = defaultInsets.getSystemWindowInsetRight();
            applyInsetsToMedia();
        }
        // From API 31, bar visibility arrives here as 1 or 0 instead of through the legacy
        // visibility listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (defaultInsets.isVisible(WindowInsets.Type.systemBars())) {
                handleSystemUiVisibility(1);
            } else {
                handleSystemUiVisibility(0);
            }
        }
        return defaultInsets;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Below API 28, onApplyWindowInsets records no insets, so they are read from the decor
        // view after layout instead.
        if (!isInEditMode() && !isAndroidPOrLater()) {
            waitForLayoutForInsets();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps act only while a video is playing: visible controls fade out over 250 ms, and
        // hidden ones are restored at full opacity and shown at once.
        if (isPlaybackReady() && MediaPlayer.getInstance().getState() == PlaybackState.Started) {
            if (this.controlsVisible) {
                this.controlsAnimator.setDuration(250);
                fadeOutControls();
                return;
            }
            cancelControlAnimations();
            notifyControlsVisibility(true);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole overlay for the new configuration by reinflating the layout, except
        // in picture-in-picture, where it is left as it is.
        if (!MediaPlayer.getInstance().isPictureInPicture()) {
            release();
            commonInit();
            if (!isAndroidPOrLater()) {
                waitForLayoutForInsets();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // shouldKeepControlsVisible depends on hasWindowFocus, so focus changes re-evaluate the controls.
        updateControlsState();
    }

    /**
     * Handles only message 1, the auto-hide queued by scheduleAutoHide; other codes, and messages
     * arriving after the overlay is gone, are ignored.
     */
    private static class OverlayHandler extends Handler {
        private final WeakReference<MediaOverlayView> ownerRef;

        OverlayHandler(MediaOverlayView overlayView) {
            this.ownerRef = new WeakReference<>(overlayView);
        }

        @Override
        public void handleMessage(Message message) {
            MediaOverlayView overlayView = this.ownerRef.get();
            if (overlayView == null) {
                return;
            }
            if (message.what != 1) {
                return;
            }
            // Rechecks shouldAutoHide when the message is delivered, since playback or focus may
            // have changed during the delay, and skips the fade if one is already running.
            if (overlayView.shouldAutoHide() && !overlayView.controlsAnimator.getChildAnimations().get(0).isStarted()) {
                overlayView.controlsAnimator.setDuration(750);
                overlayView.fadeOutControls();
            }
        }
    }

    /**
     * Runs on every player property except state. Each child view present is updated, then the
     * choice between video frame and album art is remade only on the first refresh after Idle or
     * while the player is Preparing. For example, Idle to Started makes the choice, while Started
     * to Paused skips it.
     */
    public void refreshMediaViews() {
        MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
        if (videoFrame != null) {
            videoFrame.update();
        }
        MediaBackgroundView mediaBackgroundView = findViewById(R.id.media_background_view);
        if (mediaBackgroundView != null) {
            mediaBackgroundView.update();
        }
        MediaInfoView mediaInfoView = findViewById(R.id.media_info_view);
        if (mediaInfoView != null) {
            mediaInfoView.update();
        }
        MediaTopControls mediaTopControls = findViewById(R.id.top_controls);
        if (mediaTopControls != null) {
            mediaTopControls.updateState();
        }
        MediaBottomControls mediaBottomControls = findViewById(R.id.bottom_controls);
        if (mediaBottomControls != null) {
            mediaBottomControls.updateState();
        }
        PlaybackState oldState = this.playerState;
        PlaybackState newState = this.playerState = MediaPlayer.getInstance().getState();
        if (oldState == PlaybackState.Idle || newState == PlaybackState.Preparing) {
            // Album art shows for non-video items or when video is disabled, unless the load
            // failed. For example, isVideo true, video disabled and no error gives true, so the
            // video frame is hidden.
            boolean showAlbumArt = !MediaPlayer.getInstance().wasLoadError && (!MediaPlayer.getInstance().isVideo || !MediaPlayer.getInstance().isVideoEnabled());
            ViewHelper.setVisible(findViewById(R.id.video_frame), !showAlbumArt);
            ViewHelper.setVisible(findViewById(R.id.media_background_view), showAlbumArt);
            ViewHelper.setVisible(findViewById(R.id.media_info_view), showAlbumArt);
            ImageView gradient = findViewById(R.id.media_bottom_gradient);
            if (gradient != null) {
                gradient.setImageResource(MediaPlayer.getInstance().isVideo ? R.drawable.nowplaying_bottom_controls_gradient_dark : R.drawable.nowplaying_bottom_controls_gradient_light);
            }
        }
        // Checked on every refresh: the shutter view is visible exactly while video is not
        // rendering.
        ViewHelper.setVisible(findViewById(R.id.video_shutter_view), !MediaPlayer.getInstance().isVideoRendering());
        updateControlsState();
    }

    /**
     * Reruns notifyControlsVisibility with the current value, so the emitted event, the views and
     * the auto-hide timer follow the new state. In picture-in-picture, any dialogs opened from the
     * controls are dismissed.
     */
    public void refreshPlaybackState() {
        notifyControlsVisibility(this.controlsVisible);
        updateOverlayVisibility();
        MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
        if (videoFrame != null) {
            videoFrame.update();
        }
        if (MediaPlayer.getInstance().isPictureInPicture()) {
            MediaBottomControls bottomControls = findViewById(R.id.bottom_controls);
            if (bottomControls != null) {
                bottomControls.dismissDialog();
            }
            MediaTopControls topControls = findViewById(R.id.top_controls);
            if (topControls != null) {
                topControls.dismissDialog();
            }
        }
    }

    /**
     * The holder, including any content view passed to the constructor, is hidden in
     * picture-in-picture.
     */
    public void updateOverlayVisibility() {
        ViewHelper.setVisible(findViewById(R.id.omni_overlay_holder_view), !MediaPlayer.getInstance().isPictureInPicture());
    }

    /**
     * Marks the controls hidden before animating, so onAnimationEnd sees false unless something
     * forces them back. While the set is already running, the start is skipped. Otherwise the
     * listener is detached and re-added, leaving exactly one registration after
     * cancelControlAnimations removed it, and the system bars hide at the start of the fade.
     */
    public void fadeOutControls() {
        this.controlsVisible = false;
        scheduleAutoHide(false);
        if (!this.controlsAnimator.getChildAnimations().get(0).isStarted()) {
            this.controlsAnimator.removeAllListeners();
            this.controlsAnimator.addListener(this);
            this.controlsAnimator.start();
            showSystemBars(false);
        }
    }

    public void scheduleAutoHide(boolean schedule) {
        // Message 1 after 3000 ms; passing false only cancels the pending one.
        postAutoHide(1, 3000, schedule);
    }
}
