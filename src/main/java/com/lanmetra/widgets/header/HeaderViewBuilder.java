/*
 * Collects a Header and a layout resource through chained setters, then build inflates that layout
 * and fills it from the header. Both setters only store their value, so their order doesn't
 * matter, but they must come before build.
 */
package com.lanmetra.widgets.header;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewHelper;

/**
 * Inflates a header layout and fills its title, subtitle and icon (row_indicator) from a Header.
 * The settings button shows only when the header has a second item to open.
 */
public class HeaderViewBuilder {
    private final Context context;
    private Header header;
    /**
     * Stays 0 until layout is called.
     */
    private int layoutResId;

    public HeaderViewBuilder(Context context) {
        this.context = context;
    }

    public HeaderViewBuilder header(Header header) {
        this.header = header;
        return this;
    }

    public HeaderViewBuilder layout(int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    public View build() {
        // Inflated without a parent; with no header, build returns the layout unfilled.
        View view = ViewHelper.inflate(layoutResId, null, context);
        if (header == null) {
            return view;
        }
        ViewHelper.setChildText(view, R.id.title, header.title, true);
        ViewHelper.setChildText(view, R.id.subtitle, header.subtitle, true);
        ImageView icon = view.findViewById(R.id.row_indicator);
        if (icon != null && header.images != null) {
            // The image size asked for is the icon's width and height as declared in the layout
            // params.
            String url = header.images.getOptimalUrlString(icon.getLayoutParams().width, icon.getLayoutParams().height, null);
            // No fitting image leaves the icon as the layout defines it.
            if (url != null) {
                ImageLoader.load(url, ImageLoader.with(context)).into(icon);
            }
        }
        // getItem(1) is the header's second item; the settings button shows only when it exists.
        ViewHelper.setVisible(view.findViewById(R.id.settings_button), header.getItem(1) != null);
        return view;
    }
}
