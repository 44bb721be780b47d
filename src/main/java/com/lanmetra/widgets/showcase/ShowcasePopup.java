/*
 * Builds and shows a showcase dialog. The one-argument show posts to the main looper and there
 * calls the two-argument show with the app's current activity. That method inflates
 * showcase_popup, colors it from the showcase's palette or the app theme, sizes the image by style
 * and adds one button per item. Each button dismisses the dialog before navigating.
 */
package com.lanmetra.widgets.showcase;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.KitButton;

/**
 * The popup of a parsed showcase over the current activity: image, title, body and a KitButton per
 * item that closes the popup and opens the item's handler.
 */
public final class ShowcasePopup {

    /**
     * Only static methods; no instances.
     */
    private ShowcasePopup() {
    }

    /**
     * Shows the showcase on the main thread (its image may arrive on a loader thread).
     */
    public static void show(ShowcaseContentHandler showcase) {
        // The Dialog returned is dropped; the showcase appears on a later pass of the main loop.
        new Handler(Looper.getMainLooper()).post(() -> show(TheChurchApp.getCurrentActivity(), showcase));
    }

    public static Dialog show(Activity activity, ShowcaseContentHandler showcase) {
        // With no activity, or one that is finishing, nothing is shown and null is returned.
        if (activity == null || activity.isFinishing()) return null;
        boolean prompt = showcase.getStyle() == ShowcaseContentHandler.ShowcaseStyle.PROMPT;
        // The showcase's own "theme" palette wins when it has display options; otherwise the app
        // theme palette is used.
        ColorPalette palette = showcase.displayOptions != null ? showcase.displayOptions.getPalette("theme") : ApplicationInstance.getThemePalette();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.showcase_popup, null);
        view.setBackgroundColor(palette.getPrimaryColor());

        ImageView image = view.findViewById(R.id.showcase_image);
        // PROMPT style uses a separate size; width and height are set to the same value, so the
        // image is square.
        int size = activity.getResources().getDimensionPixelSize(prompt ? R.dimen.showcase_image_size_prompt : R.dimen.showcase_image_size);
        image.getLayoutParams().width = size;
        image.getLayoutParams().height = size;
        image.setImageBitmap(showcase.bitmap);
        // The image view is hidden when the showcase has no bitmap.
        ViewHelper.setVisible(image, showcase.bitmap != null);
        ViewHelper.setText(view, R.id.showcase_title, showcase.title, true);
        ViewHelper.setText(view, R.id.showcase_body, showcase.body, true);
        ViewHelper.setTextColor(view, R.id.showcase_title, palette.getPrimaryAccentColor());
        ViewHelper.setTextColor(view, R.id.showcase_body, palette.getSecondaryAccentColor());

        // Created before the buttons so each click listener can dismiss this dialog.
        Dialog dialog = new Dialog(activity);
        ViewGroup buttons = view.findViewById(R.id.showcase_buttons);
        if (showcase.items != null) {
            for (ContentItem item : showcase.items) {
                // Inflated against the container for its layout params but not attached, then
                // added explicitly below.
                KitButton button = (KitButton) inflater.inflate(prompt ? R.layout.showcase_button_prompt : R.layout.showcase_button, buttons, false);
                // An item without a name gets a button with empty text.
                button.setText(item.getName() != null ? item.getName() : "");
                button.setBackgroundColor(palette.getPrimaryAccentColor());
                button.setOnClickListener(v -> {
                    dialog.dismiss();
                    NavigationHandler.navigateOrShowError(item.getNavigationHandler(), activity);
                });
                buttons.addView(button);
            }
        }
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.show();
        return dialog;
    }
}
