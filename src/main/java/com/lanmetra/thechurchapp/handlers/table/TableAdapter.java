package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.SectionType;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.header.HeaderViewBuilder;

import java.net.URL;
import java.util.Date;
import java.util.List;

import tableconfig.TableConfig;

/**
 * Binds TableRow items to list rows: name and second line, the date or position of the row's
 * section (where shouldShowRowText allows), and its image loaded through the hosting screen's
 * request manager. The header row is built by HeaderViewBuilder.
 */
public class TableAdapter<T> extends BaseArrayAdapter<T> {

    /**
     * Image requests go through the hosting screen's request manager, taken from the TableConfig.
     */
    protected final RequestManager imageHost;

    /**
     * Item index of the highlighted row; -1 for none.
     */
    protected int selectedPosition = -1;

    public TableAdapter(Context context, View.OnClickListener onItemClickListener, TableConfig config, int itemLayoutResourceId,
                        List<T> items, Header header) {
        super(context, onItemClickListener, itemLayoutResourceId, items, header);
        this.imageHost = config.getImageHost();
    }

    /**
     * Redraws every row, so both the old and the new highlighted rows update.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    protected int getDimensionPixelSize(int dimenResId) {
        return getContext().getResources().getDimensionPixelSize(dimenResId);
    }

    /**
     * @deprecated use getDimensionPixelSize
     */
    @Deprecated
    protected int getDimensionPixels(int dimenResId) {
        return getDimensionPixelSize(dimenResId);
    }

    /**
     * Loads the image at the URL into the view, or clears the view when there is no URL.
     */
    protected void loadImage(int position, ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        // Clearing the pending request first stops a recycled view from getting an earlier row's
        // image after it is emptied.
        if (url == null) {
            imageHost.clear(imageView);
            imageView.setImageDrawable(null);
        } else {
            ImageLoader.load(url, imageHost).into(imageView);
        }
    }

    /**
     * The list header, built from the adapter's Header.
     */
    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle) {
        return new HeaderViewBuilder(getContext()).header(getHeader()).layout(R.layout.list_header).build();
    }

    @Override
    protected void bindItemView(int position, View view, T item) {
        super.bindItemView(position, view, item);
        // Items that are not TableRow get only the base binding.
        if (item instanceof TableRow) {
            prepareRowItem(position, view, (TableRow) item);
        }
    }

    /**
     * Fills the cell from the row and returns the row's section type.
     */
    protected SectionType prepareRowItem(int position, View cellView, TableRow row) {
        SectionType sectionType = row.getSectionType();

        ViewHelper.setText(cellView, R.id.row_name, row.getName(), true);
        ViewHelper.setText(cellView, R.id.row_alt, row.getAlternative(), true);

        boolean showText = shouldShowRowText(sectionType);
        // A date shows only for DATE sections that shouldShowRowText allows. Otherwise both date
        // fields are set to null, so recycled cells lose old text. "d" gives the day without a
        // leading zero, and "MMM" the short month name.
        Date date = showText && sectionType == SectionType.DATE ? row.getDate() : null;
        ViewHelper.setText(cellView, R.id.row_dayOfMonth, date != null ? DateFormat.format("d", date) : null, true);
        ViewHelper.setText(cellView, R.id.row_month, date != null ? DateFormat.format("MMM", date) : null, true);
        // The position text follows the same rule for POSITION sections.
        ViewHelper.setText(cellView, R.id.row_position, showText && sectionType == SectionType.POSITION ? String.valueOf(row.getPosition()) : null, true);
        int blockAccent = getBlockAccentValue();
        ViewHelper.setTextColor(cellView, R.id.row_dayOfMonth, blockAccent);
        ViewHelper.setTextColor(cellView, R.id.row_month, blockAccent);
        ViewHelper.setTextColor(cellView, R.id.row_position, blockAccent);

        // A CardView takes its colour through setCardBackgroundColor rather than its background.
        View indicatorView = cellView.findViewById(getIndicatorViewId());
        if (indicatorView instanceof CardView) {
            ((CardView) indicatorView).setCardBackgroundColor(getBlockValue());
        } else if (indicatorView != null) {
            indicatorView.setBackgroundColor(getBlockValue());
        }
        // Every row asks for an image, date and position rows too; a row without images clears the
        // thumbnail.
        URL url = row.getOptimalUrl(getItemContentWidth(), getItemContentHeight(), null);
        loadImage(position, (ImageView) cellView.findViewById(R.id.row_thumbnail), url != null ? url.toString() : null);
        ViewHelper.setVisible(cellView.findViewById(R.id.row_thumbnail_shadow), shouldShowIndicatorShadow(sectionType));

        return sectionType;
    }

    /**
     * Null when no theme palette is set.
     */
    public String getBlockColor() {
        ColorPalette palette = ApplicationInstance.getThemePalette();
        return palette != null ? palette.block : null;
    }

    public String getBlockAccentColor() {
        ColorPalette palette = ApplicationInstance.getThemePalette();
        return palette != null ? palette.blockAccent : null;
    }

    protected int getBlockValue() {
        return ColorUtils.parseColor(getBlockColor());
    }

    protected int getBlockAccentValue() {
        return ColorUtils.parseColor(getBlockAccentColor());
    }

    /**
     * Width in pixels of the row image.
     */
    protected int getItemContentWidth() {
        // A square inset by the content margin on each side. For example, a 72px cell height with
        // 8px margins gives 72 - 2 * 8 = 56px.
        return getDimensionPixelSize(R.dimen.list_rows_cell_height) - 2 * getDimensionPixelSize(R.dimen.list_rows_cell_content_margin);
    }

    /**
     * Height in pixels of the row image.
     */
    protected int getItemContentHeight() {
        return getItemContentWidth();
    }

    /**
     * Rows with an image get its shadow; date and position rows do not.
     */
    protected boolean shouldShowIndicatorShadow(SectionType sectionType) {
        // Only NONE rows show the shadow.
        return sectionType == SectionType.NONE;
    }

    /**
     * Whether a date or position row shows its date or position text.
     */
    protected boolean shouldShowRowText(SectionType sectionType) {
        // Subclasses return false to hide the date and position text.
        return true;
    }

    /**
     * Subclasses can colour a view other than the thumbnail.
     */
    protected int getIndicatorViewId() {
        return R.id.row_thumbnail;
    }
}
