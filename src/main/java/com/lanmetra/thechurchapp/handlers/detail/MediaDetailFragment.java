/*
 * Builds a media detail screen from a MediaDetailHandler. It sizes a poster from the screen width,
 * shows a video play overlay, a share menu and the title and description text, a divider, and two
 * GridLayouts of navigation buttons, with a listen button first in the upper grid.
 * initializeContent calls initializePlaylist and then runs the setup steps in a fixed order.
 * Between onCreateView and onDestroyView the fragment listens to PlaylistLibrary, so the download
 * icon follows the item's download state; onResume and tab activation refresh it too. Starting a
 * download plays an animation in a fullscreen dialog that shrinks a copy of the artwork toward the
 * app menu button.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.MediaPlayer;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ActivityUtils;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceInfo;
import com.lanmetra.util.JsonUtils;
import com.lanmetra.util.PosterLoader;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.FullscreenDialog;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.util.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaDetailFragment extends HandlerFragment implements PlaylistLibrary.Listener {

    private static final int ID_SUBTITLE = R.id.detail_subtitle;
    private static final int LAYOUT_BUTTON = R.layout.button;
    private static final int ID_POSTER_CONTAINER = R.id.detail_poster_container;
    private static final int ID_DESCRIPTION = R.id.detail_description;
    private static final int LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD = R.layout.button_listen_with_download;
    private static final int LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD = R.layout.button_listen_no_download;
    private static final int ID_POSTBUTTONS = R.id.detail_post_buttons;
    private static final int ID_PREBUTTONS = R.id.detail_pre_buttons;
    private static final int ID_ARTWORK = R.id.detail_artwork;
    private static final int ID_TITLE = R.id.detail_title;
    private static final int ID_ALT1 = R.id.detail_alt1;
    private static final int ID_ALT2 = R.id.detail_alt2;
    private static final int ID_ALT3 = R.id.detail_alt3;

    private static final String TAG = "MediaDetailFragment";

    /**
     * Created anew by each showDownloadDialog call and dismissed by the animation listener when
     * the fly-to-menu animation ends.
     */
    private Dialog downloadDialog = null;

    private PlaylistItem item = null;

    /**
     * The no-argument constructor leaves this null. Only setupSharingView and onLibraryChanged
     * test for null, so the other setup paths need the handler constructor.
     */
    private MediaDetailHandler mediaDetail = null;

    /**
     * Hands the handler to HandlerFragment and also keeps it here with its MediaDetailHandler
     * type, so media-specific calls need no cast.
     */
    @SuppressLint("ValidFragment")
    public MediaDetailFragment(MediaDetailHandler handler) {
        super(handler);
        mediaDetail = handler;
    }

    public MediaDetailFragment() {}

    /**
     * The view must be added before its layout params are read: views inflated with a null parent
     * only get GridLayout.LayoutParams from the grid's addView. Gravity alternates with the child
     * count after the add. The 1st, 3rd and later odd children hug the left and even children hug
     * the right, which in a two-column grid pushes each column to its outer edge.
     */
    private void addViewToGrid(View v, GridLayout grid, int buttonWidth, int buttonHeight, int buttonMarginTop) {
        grid.addView(v);

        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams)v.getLayoutParams();
        int gravity = (grid.getChildCount() % 2 == 1) ? Gravity.LEFT : Gravity.RIGHT;
        layoutParams.setGravity(gravity);
        layoutParams.width = buttonWidth;
        layoutParams.height = buttonHeight;
        layoutParams.topMargin = buttonMarginTop;

        v.setLayoutParams(layoutParams);
    }

    /**
     * Makes a second ImageView holding the artwork's drawable, so the real artwork stays in place
     * while the copy flies away. The copy is placed at the poster container's window coordinates
     * as left and top margins. For a container laid out at (0, 200) with size 1080x607, the copy
     * gets margins 0 and 200 and the same size. That position and the container's height drive the
     * scale and translation math in the dialog's show listener.
     */
    private void displayDownloadAnimation() {
        ImageView animImage = new ImageView(getActivity());

        ImageView imageView = getView().findViewById(ID_ARTWORK);
        animImage.setImageDrawable(imageView.getDrawable());

        // Wrapping the artwork's params in RelativeLayout.LayoutParams is what makes the cast on
        // the next line valid, since the copy is later placed in a RelativeLayout.
        animImage.setLayoutParams(new RelativeLayout.LayoutParams(imageView.getLayoutParams()));
        RelativeLayout.LayoutParams animLayoutParams =  (RelativeLayout.LayoutParams)animImage.getLayoutParams();

        // position the animation image view at the same place as the poster container
        ViewGroup posterContainer = getView().findViewById(ID_POSTER_CONTAINER);
        ViewGroup.LayoutParams posterLayoutParams = posterContainer.getLayoutParams();

        int[] xy = new int[2];
        posterContainer.getLocationInWindow(xy);
        animLayoutParams.leftMargin = xy[0];
        animLayoutParams.topMargin = xy[1];

        int height = posterLayoutParams.height;

        // Only explicit pixel sizes are copied. Zero or negative values (such as MATCH_PARENT or
        // WRAP_CONTENT) leave the copy with the artwork's own size.
        if (posterLayoutParams.width > 0 || posterLayoutParams.height > 0) {
            if (posterLayoutParams.width > 0)
                animLayoutParams.width = posterLayoutParams.width;

            if (posterLayoutParams.height > 0)
                animLayoutParams.height = posterLayoutParams.height;

            animImage.setLayoutParams(animLayoutParams);
        }

        showDownloadDialog(animImage, xy[1], animLayoutParams.leftMargin, height);
    }

    /**
     * Reads the item's state from PlaylistLibrary rather than from the handler, because the
     * library's copy is the one whose downloadState changes. ONLINE_FILE and UNKNOWN start a
     * download. The event is logged and the animation plays only when downloadItem reports the
     * item was enqueued. Pending, in-progress and completed downloads send the user to the
     * downloads screen instead. Any state not listed here does nothing.
     */
    private void downloadAudio() {
        PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());

        switch (item.downloadState) {
            case ONLINE_FILE:
            case UNKNOWN:
                boolean isEnqueued = PlaylistLibrary.downloadItem(item);
                if (isEnqueued) {
                    AnalyticsTracker.INSTANCE.logEvent("download_started_from_media_detail", null);
                    displayDownloadAnimation();
                }

                break;

            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_PENDING:
            case DOWNLOAD_COMPLETE:
                NavigationHandler.navigate("mediaDownloads", null, getContext());
                break;
        }
    }

    /**
     * Returns null when there is no audio, and setupButtonGrid then adds no extra button. The
     * downloadable layout has an extra cap view wired to downloadAudio. In both layouts the main
     * area plays the audio, and both are tinted with the block colour while the icon and label use
     * primaryAccent.
     */
    private ViewGroup getAudioButtonView(boolean hasAudio, boolean isAudioDownloadable) {
        ViewGroup buttonContainer = null;

        if (hasAudio) {
            ColorPalette palette = ApplicationInstance.getThemePalette();

            if (isAudioDownloadable) {
                buttonContainer = (ViewGroup) ViewHelper.inflate(LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD, null, getActivity());

                View actionCap = buttonContainer.findViewById(R.id.detail_play_audio_button_action_cap);

                ViewHelper.tint(actionCap, palette.block);
                actionCap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAudio();
                    }
                });
            } else {
                buttonContainer = (ViewGroup)ViewHelper.inflate(LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD, null, getActivity());
            }

            View mainAction = buttonContainer.findViewById(R.id.detail_play_audio_button_action_main);
            mainAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio();
                }
            });
            ViewHelper.tint(mainAction, palette.block);

            ViewHelper.tint(buttonContainer.findViewById(R.id.button_listen_imageview), palette.primaryAccent);
            ViewHelper.setTextColor(buttonContainer, R.id.button_listen_textview, palette.primaryAccent);
        }

        return buttonContainer;
    }

    /**
     * Returns MATCH_PARENT except for a grid with exactly two columns (a null grid also gives
     * MATCH_PARENT). For two columns the usable width is the screen width times the ratio
     * resource, minus one column gap, split in half. With a 1080 px screen, ratio 0.9 and a 20 px
     * gap: gridWidth = 972 and buttonWidth = (972 - 20) / 2 = 476.
     */
    private int getButtonWidthForGridLayout(GridLayout grid) {
        int buttonWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        boolean is2ColumnGrid = (grid != null && grid.getColumnCount() == 2);
        if (is2ColumnGrid) {
            int horizContentSize = DeviceInfo.getDisplayMetrics().widthPixels;
            int buttonSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);
            float gridWidth = horizContentSize * ActivityUtils.getDimensionRatio(R.dimen.detail_button_grid_width_ratio);

            buttonWidth = (int)((gridWidth - buttonSpacing)/2.0f);

            Log.d(TAG, "2 column grid --> gridWidth(px)=" + gridWidth + " buttonWidth (px)=" + buttonWidth);
        }

        return buttonWidth;
    }

    /**
     * Only the end callback does work: it dismisses the fullscreen dialog that hosts the flying
     * artwork, which returns the user to the detail screen.
     */
    private Animation.AnimationListener getDownloadAnimationListener() {
        return new Animation.AnimationListener() {

            private void animationComplete() {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Building the animation inside onShow means it starts only once the dialog and the artwork
     * copy are on screen. The AnimationSet is created with shareInterpolator true, so the fade,
     * scale and move all use the accelerate-decelerate curve.
     */
    private DialogInterface.OnShowListener getDownloadDialogOnShowListener(final View posterView, final int posterY, final int posterX, final int posterHeight) {
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

                // Get the hamburger
                View menuButton = getActivity().findViewById(R.id.app_menu_button);

                // Animate from this location
                int[] xyMenuButton = new int[]{0,0};
                // When no menu button is found, the target stays at the window origin with height
                // 0, so the artwork still animates toward the top-left corner.
                if (menuButton != null) {
                    menuButton.getLocationInWindow(xyMenuButton);
                }

                final int menuButtonHeight = (menuButton != null) ? menuButton.getHeight() : 0;

                // Fade out
                Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(600);

                // Scale to the height of the hamburger
                int menuButtonHeightPx = ViewHelper.dpToPx(30.0);
                // The target size is the menu button height minus 30dp, as a fraction of the
                // poster height. For example, a menu button 126 px high at density 3 (30dp = 90
                // px) with a 607 px poster gives (126 - 90) / 607 ≈ 0.059.
                float scale = (float)(menuButtonHeight - menuButtonHeightPx) / posterHeight;

                // The pivot is the view's own top-left corner, so scaling does not move that
                // corner and the translation below can be worked out from top-left positions
                // alone.
                Animation scaleAnimation = new ScaleAnimation(
                        1.0f, scale,
                        1.0f, scale,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                scaleAnimation.setDuration(400);

                // Now move to the center of the hamburger (note the delta translation must account for the scaling as well)
                int shift = menuButtonHeightPx / 2;
                // Both the poster and the menu button positions are window coordinates, so this is
                // the offset from the poster's top-left to the menu button's top-left, moved in by
                // half of 30dp on each axis.
                float x = xyMenuButton[0] - posterX + shift;
                float y = xyMenuButton[1] - posterY + shift;

                Animation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.ABSOLUTE, x,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.ABSOLUTE, y);
                translateAnimation.setDuration(500);

                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(translateAnimation);
                animationSet.setAnimationListener(getDownloadAnimationListener());

                posterView.startAnimation(animationSet);
            }
        };
    }

    /**
     * MediaPlayer.getInstance may return null, so every player use below is guarded by hasPlayer.
     */
    private MediaPlayer getPlayer() {
        return MediaPlayer.getInstance();
    }

    private boolean hasPlayer() {
        return getPlayer() != null;
    }

    /**
     * Picks the queue to play. The player's current playlist is used, or its fallback if the
     * current one is empty. That queue is kept only when PlaylistUtil.comparePlaylist says it
     * matches this item's playlist; otherwise the item's playlist replaces it. Playback starts at
     * index 0 with false as the third argument, where the video overlay passes true. The player is
     * then shown, and an error is shown if no player exists.
     */
    private void playAudio() {
        if (hasPlayer()) {
            List<PlaylistItem> playlist = getPlayer().getCurrentPlaylist();

            if (JsonUtils.isEmpty(playlist)) {
                playlist = getPlayer().getFallbackPlaylist();
            }

            ArrayList<PlaylistItem> audioPlaylist = mediaDetail.getPlaylist();
            if (!PlaylistUtil.comparePlaylist(audioPlaylist, playlist)) {
                playlist = audioPlaylist;
            }

            getPlayer().autoPlay = true;
            getPlayer().playPlaylist(playlist, 0, false);
            getPlayer().showPlayerFor(getActivity());
        } else {
            ActivityUtils.showError(getActivity(), getString(R.string.error_player_not_ready));
        }
    }

    /**
     * The plain download icon is the default for every state other than pending, in progress and
     * complete. The pending and in-progress states share one icon. Nothing happens when the
     * current layout has no download icon view.
     */
    private void setDownloadIcon(PlaylistItem item) {
        int iconId = R.drawable.icon_button_download;

        switch (item.downloadState) {
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                iconId = R.drawable.icon_button_downloading_mediadetail;
                break;

            case DOWNLOAD_COMPLETE:
                iconId = R.drawable.icon_button_downloaded_mediadetail;
                break;
        }

        ImageView imageView = (ImageView)findViewById(R.id.detail_play_audio_icon_download);
        if (imageView != null) {
            imageView.setBackgroundResource(iconId);
            ViewHelper.tint(imageView, ApplicationInstance.getThemePalette().primaryAccent);
        }
    }

    /**
     * Clears the grid first, so calling this again rebuilds the grid instead of appending
     * duplicates. The extra button goes in first and so lands in the left slot. Hidden items are
     * skipped before inflation, so they take no slot and do not change the left/right pattern of
     * the buttons that follow. Each button runs its item's navigation handler, and
     * navigateOrShowError reports failures.
     */
    private void setupButtonGrid(GridLayout grid, List<ContentItem> buttons, int buttonHeight, int buttonMarginTop, ViewGroup additionalButton) {
        if (grid != null) {
            grid.removeAllViews();

            int buttonWidth = getButtonWidthForGridLayout(grid);

            if (additionalButton != null) {
                addViewToGrid(additionalButton, grid, buttonWidth, buttonHeight, buttonMarginTop);
            }
            if (buttons != null) {
                for (final ContentItem buttonItem : buttons) {
                    if (buttonItem.hideItem()) {
                        continue;
                    }

                    Button button = (Button)ViewHelper.inflate(LAYOUT_BUTTON, null, getActivity());

                    ViewHelper.tint(button, ApplicationInstance.getThemePalette().block);
                    ViewHelper.setTextColorAndBackground(button, ApplicationInstance.getThemePalette().primaryAccent);

                    button.setText(buttonItem.getName());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigationHandler.navigateOrShowError(buttonItem.getNavigationHandler(), getActivity());
                        }
                    });

                    addViewToGrid(button, grid, buttonWidth, buttonHeight, buttonMarginTop);
                }
            }
        }
    }

    /**
     * Button group 0 fills the upper grid and group 1 the lower grid; only the upper grid gets the
     * listen button. setupDownloadIcon must come last because the download icon it looks up exists
     * only after the listen button has been added to the view tree.
     */
    private void setupButtons() {
        ViewGroup audioButton = getAudioButtonView(mediaDetail.hasAudio(), mediaDetail.getPlaylistItem().isDownloadable());

        GridLayout preButtons = getView().findViewById(ID_PREBUTTONS);
        GridLayout postButtons = getView().findViewById(ID_POSTBUTTONS);

        int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
        int buttonMarginTop = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);

        List<ContentItem> prebuttonList = mediaDetail.getButtons(0);
        List<ContentItem> postbuttonList = mediaDetail.getButtons(1);

        setupButtonGrid(preButtons, prebuttonList, buttonHeight, buttonMarginTop, audioButton);
        setupButtonGrid(postButtons, postbuttonList, buttonHeight, buttonMarginTop, null);

        setupDownloadIcon();
    }

    /**
     * The divider always gets the block colour. It is shown in place of the button container only
     * when the handler has action sheet data and a description but no audio and no group-0
     * buttons. On a portrait tablet, any group-1 buttons also keep it hidden. Otherwise both views
     * keep the visibility the layout gives them.
     */
    private void setupDivider() {
        View dividerView = findViewById(R.id.detail_divider);

        if (dividerView != null) {
            dividerView.setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block));
        }

        ViewGroup buttonContainer = (ViewGroup)findViewById(R.id.button_container);

        if (dividerView != null && buttonContainer != null) {
            if (mediaDetail.hasActionSheetData() && mediaDetail.description != null && !mediaDetail.hasAudio() && !mediaDetail.hasButtons(0)) {
                boolean toShow = true;

                if (DeviceInfo.isTablet() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (mediaDetail.hasButtons(1)) {
                        toShow = false;
                    }
                }

                if (toShow) {
                    buttonContainer.setVisibility(View.GONE);
                    dividerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Checks that the icon view exists before asking PlaylistLibrary for the item, so layouts
     * without a download icon skip the lookup.
     */
    private void setupDownloadIcon() {
        if (findViewById(R.id.detail_play_audio_icon_download) != null) {
            setDownloadIcon(PlaylistLibrary.getItem(this.mediaDetail.getPlaylistItem()));
        }
    }

    /**
     * The width is the screen width times the ratio resource, and the height is width × 0.5625, a
     * 16:9 box. A 1080 px screen with ratio 1.0 gives 1080x607. The action bar spacer's margins
     * are zeroed unless the host is a FullscreenFragmentActivity. setupPosterImage runs last
     * because it reads back the size set here.
     */
    private void setupPosterContainer() {
        ViewGroup posterContainer = (ViewGroup)findViewById(ID_POSTER_CONTAINER);

        if (posterContainer != null) {
            ViewGroup.LayoutParams layoutParams = posterContainer.getLayoutParams();

            int horizContentSize = DeviceInfo.getDisplayMetrics().widthPixels;
            layoutParams.width = (int)(horizContentSize * ActivityUtils.getDimensionRatio(R.dimen.detail_poster_width_ratio));
            layoutParams.height = (int) (layoutParams.width * .5625f);

            posterContainer.setLayoutParams(layoutParams);
            posterContainer.setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block));

            ViewGroup actionBarSpacer = (ViewGroup)findViewById(R.id.action_bar_spacer);
            if (actionBarSpacer != null && !(getActivity() instanceof FullscreenFragmentActivity)) {
                LinearLayout.LayoutParams spacerLayoutParams = (LinearLayout.LayoutParams)actionBarSpacer.getLayoutParams();
                spacerLayoutParams.setMargins(0, 0, 0, 0);
                actionBarSpacer.setLayoutParams(spacerLayoutParams);
            }
        }

        setupPosterImage();
    }

    /**
     * Uses the container size worked out by setupPosterContainer. Without a container it falls
     * back to a square of DeviceInfo.getSquareSize. The same width picks the image URL and, with
     * the height, the size the artwork is loaded at.
     */
    private void setupPosterImage() {
        int width;
        int height;

        ViewGroup posterContainer = (ViewGroup)findViewById(ID_POSTER_CONTAINER);
        if (posterContainer != null) {
            ViewGroup.LayoutParams layoutParams = posterContainer.getLayoutParams();
            width = layoutParams.width;
            height = layoutParams.height;
        } else {
            width = DeviceInfo.getSquareSize();
            height = width;
        }

        PosterLoader.load(ImageLoader.with(this), contentRootView, width, height);

        ImageView imageView = (ImageView)findViewById(ID_ARTWORK);
        if (imageView != null) {
            URL url = mediaDetail.getImageUrl(false, width);
            if (url != null) {
                ImageLoader.load(url.toString(), ImageLoader.with(this)).override(width, height).into(imageView);
            }
        }
    }

    /**
     * The share provider is set up even when sharingData is null; whether the menu view shows is
     * decided at the end from hasShareContent.
     */
    private void setupSharingView() {
        ActionMenuView shareView = (ActionMenuView)findViewById(R.id.detail_share_action_menu_view);
        SharingData sharingData = mediaDetail != null ? mediaDetail.sharingData : null;

        if (shareView != null) {
            shareView.setPopupTheme(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
            TCAShareActionProvider.setup(getActivity(), shareView.getMenu(), sharingData, null);

            MenuItem menuItemShare = shareView.getMenu().findItem(R.id.menuitem_share);
            if (menuItemShare != null) {
                // mutate gives this menu item its own copy of the drawable, so the tint does not
                // spread to other users of the same icon resource.
                Drawable icon = DrawableCompat.wrap(menuItemShare.getIcon()).mutate();
                DrawableCompat.setTint(icon, ColorUtils.toColorInt(ApplicationInstance.getThemePalette().secondaryAccent));

                menuItemShare.setIcon(icon);
            }
        }

        ViewHelper.setVisible(shareView, sharingData != null && sharingData.hasShareContent());
    }

    /**
     * The title uses primaryAccent; every other text uses secondaryAccent. The three alt views
     * show extra subtitles 0 to 2, and the description is set as HTML.
     */
    private void setupTextViews() {
        ColorPalette palette = ApplicationInstance.getThemePalette();

        ViewHelper.setText(getView(), ID_TITLE, mediaDetail.title, true);
        ViewHelper.setTextColor(getView(), ID_TITLE, palette.primaryAccent);

        ViewHelper.setText(getView(), ID_SUBTITLE, mediaDetail.subtitle, true);
        ViewHelper.setTextColor(getView(), ID_SUBTITLE, palette.secondaryAccent);

        ViewHelper.setText(getView(), ID_ALT1, mediaDetail.getExtraSubtitle(0), true);
        ViewHelper.setTextColor(getView(), ID_ALT1, palette.secondaryAccent);

        ViewHelper.setText(getView(), ID_ALT2, mediaDetail.getExtraSubtitle(1), true);
        ViewHelper.setTextColor(getView(), ID_ALT2, palette.secondaryAccent);

        ViewHelper.setText(getView(), ID_ALT3, mediaDetail.getExtraSubtitle(2), true);
        ViewHelper.setTextColor(getView(), ID_ALT3, palette.secondaryAccent);

        ViewHelper.setHtmlText(getView(), ID_DESCRIPTION, mediaDetail.description, false);
        ViewHelper.setTextColor(getView(), ID_DESCRIPTION, palette.secondaryAccent);
    }

    /**
     * The overlay's visibility and its click listener both follow hasVideo. When there is no video
     * the listener is set to null, which clears any listener set earlier. The click picks the
     * queue the same way as playAudio but passes true as the third argument and shows no error
     * when the player is missing.
     */
    private void setupVideoLayout() {
        boolean hasVideo = mediaDetail.hasVideo();
        showIntermediaryPlayButton(hasVideo);

        ImageButton imageButton = (ImageButton)findViewById(R.id.video_play_button_overlay);
        if (imageButton != null) {
            View.OnClickListener listener = null;
            if (hasVideo) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasPlayer()) {
                            List<PlaylistItem> playlist = getPlayer().getCurrentPlaylist();

                            if (JsonUtils.isEmpty(playlist)) {
                                playlist = getPlayer().getFallbackPlaylist();
                            }

                            ArrayList<PlaylistItem> videoPlaylist = mediaDetail.getPlaylist();
                            if (!PlaylistUtil.comparePlaylist(videoPlaylist, playlist)) {
                                playlist = videoPlaylist;
                            }

                            getPlayer().autoPlay = true;
                            getPlayer().playPlaylist(playlist, 0, true);
                            getPlayer().showPlayerFor(getActivity());
                        }
                    }
                };
            }

            imageButton.setOnClickListener(listener);
        }
    }

    /**
     * The full-screen RelativeLayout lets the copy's margins place it at the same window
     * coordinates the poster has on the detail screen. The show listener is attached before
     * show(), so the animation starts once the dialog is displayed.
     */
    private void showDownloadDialog(final View posterView, final int posterY, final int posterX, final int posterHeight) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.addView(posterView);

        downloadDialog = new FullscreenDialog(getActivity(), false);
        downloadDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        downloadDialog.addContentView(layout, layout.getLayoutParams());

        DialogInterface.OnShowListener onShowListener = getDownloadDialogOnShowListener(posterView, posterY, posterX, posterHeight);
        downloadDialog.setOnShowListener(onShowListener);
        downloadDialog.show();

    }

    /**
     * Phones get the fragment's supported orientations; tablets keep whatever orientation they
     * have. initializePlaylist runs before any setup step. The poster container is sized first,
     * and the divider and buttons follow the text. showContent runs last, after every view has
     * been filled in.
     */
    @Override
    public void initializeContent() {
        if (!DeviceInfo.isTablet()) {
            getActivity().setRequestedOrientation(getSupportedOrientations());
        }

        mediaDetail.initializePlaylist();

        setupPosterContainer();
        setupVideoLayout();
        setupSharingView();
        setupTextViews();
        setupDivider();
        setupButtons();

        setTitle(mediaDetail.getHeaderTitle());

        refreshOptionsMenu();

        showContent();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.detail;
    }

    /**
     * Sets the themed background and starts listening to PlaylistLibrary. The listener is removed
     * in onDestroyView, so library callbacks are tied to the lifetime of this fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().primary));

        PlaylistLibrary.addListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(this);

        super.onDestroyView();
    }

    /**
     * Only an update for the item shown here changes the icon, and the updated instance passed in
     * is used directly.
     */
    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (item.matches(this.mediaDetail.getPlaylistItem())) {
            setDownloadIcon(item);
        }
    }

    /**
     * A library-wide change may replace the stored item, so the current copy is fetched again from
     * PlaylistLibrary. The null checks cover a fragment built without a handler or a handler with
     * no playlist item.
     */
    @Override
    public void onLibraryChanged() {
        if (mediaDetail != null && mediaDetail.getPlaylistItem() != null) {
            setDownloadIcon(PlaylistLibrary.getItem(this.mediaDetail.getPlaylistItem()));
        }
    }

    /**
     * A download may have changed state while the fragment was paused, so the icon is refreshed on
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupDownloadIcon();
    }

    /**
     * The icon is refreshed only when the tab becomes active; deactivation leaves it as it is.
     */
    @Override
    public void onTabActive(boolean isActive) {
        super.onTabActive(isActive);

        if (isActive) {
            setupDownloadIcon();
        }
    }

    public void showIntermediaryPlayButton(boolean show) {
        ViewHelper.setVisibleOrGone(findViewById(R.id.video_play_button_overlay), show, View.INVISIBLE, false);
    }

    /**
     * Ignores the options passed in and always uses the display options of the theming instance.
     */
    @Override
    protected void updateLoadingView(DisplayOptions displayOptions) {
        super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
    }
}
