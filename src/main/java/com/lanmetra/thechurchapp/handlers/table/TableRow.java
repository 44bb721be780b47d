package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.SectionType;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of a list: a content item with a second line of text, what it shares, and optionally a
 * date ("yyyy-MM-dd") or a position number shown in place of its image.
 */
public class TableRow extends ContentItem {

    @Expose
    private String alternative;

    @Expose
    private SharingData sharingData;

    @Expose
    private String date;

    @Expose
    private Integer position;

    public String getAlternative() {
        return alternative;
    }

    public SharingData getSharingData() {
        return sharingData;
    }

    public NavigationHandler getHandler() {
        return getNavigationHandler();
    }

    public URL getOptimalUrl(int width, int height, String type) {
        // Null when the row has no images.
        return images != null ? images.getOptimalUrl(width, height, type) : null;
    }

    public String getOptimalKey(int width, int height, String type) {
        return images != null ? images.getOptimalKey(width, height, type) : null;
    }

    /**
     * DATE when the row has a readable date, else POSITION when it has a position, else NONE.
     */
    public SectionType getSectionType() {
        // A date that fails to parse counts as no date, so the row falls through to POSITION or
        // NONE.
        if (getDate() != null) {
            return SectionType.DATE;
        }
        return position != null ? SectionType.POSITION : SectionType.NONE;
    }

    public Date getDate() {
        if (date == null) {
            return null;
        }
        try {
            // Locale.US keeps parsing independent of the device locale. The date is parsed afresh
            // on every call, and SimpleDateFormat is lenient by default, so out-of-range fields
            // roll over rather than fail.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public Integer getPosition() {
        return position;
    }
}
