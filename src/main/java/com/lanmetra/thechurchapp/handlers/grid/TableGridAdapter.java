/*
 * Lays out table rows in a RecyclerView as a multi-column grid or as plain rows, and sizes each
 * cell from the display width and the list display options. configureGrid stores the options and
 * has calculateColumns derive the column count, cell width, gutter and overlay text sizes. It then
 * installs the gutter and separator decoration and a GridLayoutManager whose header, top-margin
 * and footer views span every column. createItemView builds each cell at the computed size and
 * applies corner radius and selection tint once, while bindItemView and prepareRowItem restyle
 * texts, colors and elevation on every bind. Most getters return 0 or null while displayOptions is
 * null, which holds until configureGrid runs with a non-null RecyclerView.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.SectionType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ActivityUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceInfo;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import tableconfig.TableConfig;

/**
 * Grid variant of TableAdapter whose cell sizes and styles depend on displayOptions and on the
 * metrics calculateColumns stores in the fields below; configureGrid is the only path that
 * recomputes them.
 */
public class TableGridAdapter<T> extends TableAdapter<T>
{
	/**
	 * Set by configureGrid and read by nearly every method here, most of which return 0, null or
	 * nothing while it is still null.
	 */
	public ListDisplayOptions displayOptions;

	/**
	 * Column count from calculateColumns; it is also the GridLayoutManager span count and the
	 * divisor the decoration uses to find an item's column.
	 */
	protected int columnCount;
	/**
	 * Spacing unit in pixels: the first column gets two units of left inset and others one, and
	 * Grid or Stacked cells are two units taller; calculateColumns sets it to 0 when it is too
	 * small.
	 */
	private int cellGutter;
	/**
	 * Cell width in pixels from calculateColumns, and the base for the indicator size in
	 * getItemContentWidth and getItemContentHeight.
	 */
	private int cellWidth;
	/**
	 * Display width in pixels captured by configureGrid; a change in it makes configureGrid set
	 * the adapter again.
	 */
	private int containerWidth;
	/**
	 * Overlay text sizes chosen by updateOverlayTextSizes from the cell width and applied in
	 * bindRowTexts.
	 */
	private float overlayTitleSize;
	private float overlaySubtitleSize;

	/**
	 * Theme palette, or null when no options are set; the string color getters return null in that
	 * case.
	 */
	private ColorPalette getThemePalette()
	{
		return displayOptions != null ? displayOptions.getPalette("theme") : null;
	}

	/**
	 * After the base constructor, configureGrid sets the options and grid layout; if recyclerView
	 * is null, displayOptions stays null and the guarded getters return 0 or null.
	 */
	public TableGridAdapter(Context context, RecyclerView recyclerView, View.OnClickListener clickListener, ListDisplayOptions options, TableConfig config, List<T> data, Header headerConfig)
	{
		super(context, clickListener, config, R.layout.grid_item_container, data, headerConfig);

		this.configureGrid(options, recyclerView);
	}

	/**
	 * Runs once per created cell, and only changes CardView indicators; Rows keep the dimen
	 * radius.
	 */
	private void applyIndicatorCornerRadius(View cellView)
	{
		if (displayOptions == null) return;

		View indicatorView = cellView.findViewById(R.id.row_indicator);
		if (indicatorView != null && indicatorView instanceof CardView)
		{
			float cornerRadius = getDimensionPixelSize(R.dimen.list_cell_indicator_corner_radius);
			// At contentWidthRatio 1 or more the content fills or exceeds the container, so
			// calculateColumns always ends with cellGutter 0 and Grid or Stacked cells meet edge
			// to edge with square corners.
			if (displayOptions.contentWidthRatio >= 1f && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked))
			{
				cornerRadius = 0f;
			}
			((CardView)indicatorView).setRadius(cornerRadius);
		}
	}

	/**
	 * Ripple backgrounds take the base color resource's transparency and apply it to the theme
	 * accent, so a base alpha of 51 gives a factor of 0.2. Other backgrounds get a tint list for
	 * the pressed-but-not-selected and selected states.
	 */
	private void applySelectionTint(View cellView)
	{
		View selectionView = cellView.findViewById(R.id.selection_indicator);
		Drawable selectionBackground = selectionView != null ? selectionView.getBackground() : null;
		if (selectionBackground != null)
		{
			int accentColor = getAccentColor();
			if (selectionBackground instanceof RippleDrawable) // Android >= 21
			{
				int baseColor = ContextCompat.getColor(getContext(), R.color.selection_background_tintable_color);
				float baseColorAlpha = Color.alpha(baseColor) / 255f;
				int selectionTintColor = ColorUtils.applyAlpha(accentColor, baseColorAlpha);

				int[][] states = {{android.R.attr.state_enabled}};
				int[] colors = {selectionTintColor};
				ColorStateList colorStateList = new ColorStateList(states, colors);
				((RippleDrawable)selectionBackground).setColor(colorStateList);
			}
			else
			{
				int[][] states = {
					{-android.R.attr.state_selected, android.R.attr.state_pressed},
					{android.R.attr.state_selected}
				};
				int[] colors = {accentColor, accentColor};
				ViewCompat.setBackgroundTintList(selectionView, new ColorStateList(states, colors));
			}
		}
	}

	/**
	 * Sets the indicator card's shadow on every bind. sectionType is what the base prepareRowItem
	 * returned for this row. Rows style drops the shadow for POSITION and DATE sections, and any
	 * style drops it when indicatorShadowEnabled is false.
	 */
	private void applyIndicatorElevation(View cellView, SectionType previousSectionType)
	{
		if (displayOptions == null) return;

		View indicatorView = cellView.findViewById(R.id.row_indicator);
		if (indicatorView != null && indicatorView instanceof CardView)
		{
			float elevation = getDimensionPixelSize(R.dimen.list_cell_indicator_elevation);
			if (!displayOptions.itemOptions.indicatorShadowEnabled || (displayOptions.style == DisplayOptions.Style.Rows && (previousSectionType == SectionType.POSITION || previousSectionType == SectionType.DATE)))
			{
				elevation = 0f;
			}

			((CardView)indicatorView).setCardElevation(elevation);
		}
	}

	/**
	 * Acts only in Overlay mode; otherwise the stored sizes keep their previous values. For
	 * example, 486 px at density 3 is 162 dp, below 450, so the default sizes apply, while 1500 px
	 * at density 2 is 750 dp and picks the large pair.
	 */
	private void updateOverlayTextSizes()
	{
		if (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay)
		{
			float density = getContext().getResources().getDisplayMetrics().density;
			int columnWidthDIP = (int)((float)cellWidth / density);

			// pick the overlay text sizes by the cell width in dp
			int titleSizeId = R.dimen.list_cell_text_overlay_title_size;
			int subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size;
			if (columnWidthDIP >= 650)
			{
				titleSizeId = R.dimen.list_cell_text_overlay_title_size_large;
				subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_large;
			}
			else if (columnWidthDIP >= 450)
			{
				titleSizeId = R.dimen.list_cell_text_overlay_title_size_medium;
				subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_medium;
			}

			overlayTitleSize = ViewHelper.getDimension(getContext(), titleSizeId);
			overlaySubtitleSize = ViewHelper.getDimension(getContext(), subtitleSizeId);
		}
	}

	/**
	 * Applies theme colors and text layout on each bind, after the base binding. In Grid and
	 * Stacked, the name and alt views show only for Below and the overlay title and subtitle are
	 * filled only for Overlay; any other text position hides or clears both.
	 */
	private void bindRowTexts(View cellView, TableRow row)
	{
		row = (row instanceof TableRow ? row : null);
		if (row == null) return;
		if (displayOptions == null) return;

		ColorPalette theme = displayOptions.getPalette("theme");
		ViewHelper.setTextColor(cellView, R.id.row_name, theme.primaryAccent);
		ViewHelper.setTextColor(cellView, R.id.row_alt, theme.secondaryAccent);

		// Date and position labels use blockAccent in Rows but secondaryAccent in Grid and
		// Stacked.
		String dateTint = theme.blockAccent;
		if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
		{
			dateTint = theme.secondaryAccent;
		}
		ViewHelper.setTextColor(cellView, R.id.row_dayOfMonth, dateTint);
		ViewHelper.setTextColor(cellView, R.id.row_month, dateTint);
		ViewHelper.setTextColor(cellView, R.id.row_position, dateTint);

		if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
		{
			int[] ids = {R.id.row_name, R.id.row_alt};
			for (int i = 0; i < 2; i++)
			{
				View view = cellView.findViewById(ids[i]);
				// Full-width Stacked cells use the stacked text margin, and Grid or narrower
				// Stacked cells use the grid margin; the params are written back with
				// setLayoutParams so the margins take effect.
				int margin = getDimensionPixelSize(displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1?  R.dimen.list_stacked_cell_text_below_margin : R.dimen.list_grid_cell_text_below_margin);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
				ActivityUtils.setMarginStart(params, margin);
				ActivityUtils.setMarginEnd(params, margin);
				view.setLayoutParams(params);
			}

			ItemDisplayOptions.TextPosition textPosition = displayOptions.itemOptions.textPosition;
			boolean isOverlayEnabled = (textPosition == ItemDisplayOptions.TextPosition.Overlay);
			boolean isBelowEnabled = (textPosition == ItemDisplayOptions.TextPosition.Below);

			ViewHelper.setVisible(cellView.findViewById(R.id.row_name), isBelowEnabled);
			ViewHelper.setVisible(cellView.findViewById(R.id.row_alt), isBelowEnabled);

			String title = isOverlayEnabled ? row.getName() : null;
			String subtitle = isOverlayEnabled ? row.getAlternative() : null;
			ViewHelper.setText(cellView, R.id.grid_indicator_name, title, true);
			ViewHelper.setText(cellView, R.id.grid_indicator_alt, subtitle, true);

			if (isOverlayEnabled)
			{
				ViewHelper.setTextSize(cellView, R.id.grid_indicator_name, overlayTitleSize);
				ViewHelper.setTextSize(cellView, R.id.grid_indicator_alt, overlaySubtitleSize);
			}

			// The tint view shows only when a title or subtitle is non-empty; outside Overlay mode
			// both are null.
			boolean isIndicatorTintEnabled = JsonUtils.isNotEmpty(title) || JsonUtils.isNotEmpty(subtitle);
			ViewHelper.setVisible(cellView.findViewById(R.id.indicator_tint), isIndicatorTintEnabled);
		}
	}

	/**
	 * Runs the base preparation first, then feeds the section type it computed for this row to the
	 * elevation step.
	 */
	@Override
	protected SectionType prepareRowItem(int position, View cellView, TableRow row)
	{
		SectionType sectionType = super.prepareRowItem(position, cellView, row);
		applyIndicatorElevation(cellView, sectionType);
		return sectionType;
	}

	/**
	 * Theme primary accent as a color int, or 0 when no options are set.
	 */
	protected int getAccentColor()
	{
		return displayOptions != null ? ColorUtils.parseColor(displayOptions.getPalette("theme").primaryAccent) : 0;
	}

	/**
	 * Grid and Stacked cells are the indicator's vertical size (getItemContentWidth) plus two
	 * gutters, plus a text offset when text sits below: 273 + 2 × 18 = 309 px before the offset.
	 * Rows use a fixed dimen, switched to a taller one when the base height is under 130 dp and
	 * the indicator is wider than tall. There is no call cycle: getItemContentWidth calls this
	 * only for Rows, and the Rows branch here does not call it back.
	 */
	protected int getCellHeight()
	{
		if (displayOptions == null) return 0;

		int cellHeight;
		switch (displayOptions.style)
		{
			case Grid:
			case Stacked:
			{
				// adjust height for 'Below' option to show text under row image
				int textBelowOffset = (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ? getDimensionPixelSize(R.dimen.list_cell_text_below_vertical_offset) : 0);
				cellHeight = textBelowOffset + (getItemContentWidth() + cellGutter * 2);
				break;
			}
			default:
			{
				float density = getContext().getResources().getDisplayMetrics().density;
				cellHeight = getDimensionPixelSize(R.dimen.list_rows_cell_height);
				if ((int)((float)cellHeight / density) < 130 && displayOptions.itemOptions.indicatorAspectRatio > 1f)
				{
					cellHeight = getDimensionPixelSize(R.dimen.list_rows_cell_height_for_wide_indicator);
				}
				break;
			}
		}

		return cellHeight;
	}

	/**
	 * Rows style uses the row layout; Grid, Stacked and the no-options case use the grid cell
	 * layout.
	 */
	protected int getCellLayoutResId()
	{
		return displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows ? R.layout.list_rows_cell : R.layout.grid_item;
	}

	protected int getCellWidth()
	{
		return cellWidth;
	}

	/**
	 * The arguments reach setChildSize in (height, width) order while it takes (width, height). So
	 * these views get getItemContentHeight as width and getItemContentWidth as height: in Grid
	 * with cellWidth 486 and aspect 1.78 that is 486 wide by 273 tall.
	 */
	protected View createCellView()
	{
		View cellView = ViewHelper.inflate(getCellLayoutResId(), null, getContext());
		int childWidth = getItemContentWidth();
		int childHeight = getItemContentHeight();
		setChildSize(cellView, R.id.row_indicator, childHeight, childWidth);
		setChildSize(cellView, R.id.row_thumbnail, childHeight, childWidth);
		setChildSize(cellView, R.id.row_thumbnail_shadow, childHeight, childWidth);
		return cellView;
	}

	/**
	 * Writes into the existing layout params without setLayoutParams; createCellView calls it on a
	 * fresh view that has not been laid out yet. Views without the id are skipped.
	 */
	protected void setChildSize(View parentView, int childViewId, int childWidth, int childHeight)
	{
		View childView = parentView.findViewById(childViewId);
		if (childView != null)
		{
			ViewGroup.LayoutParams params = childView.getLayoutParams();
			params.width = childWidth;
			params.height = childHeight;
		}
	}

	/**
	 * Needs displayOptions set. For example, containerWidth 1080, contentWidthRatio 0.9 and
	 * maxWidth 200 dp at density 3 (600 px) give contentWidth 972, columnCount ceil(1.62) = 2,
	 * cellWidthFloat 486, and gutter (1080 − 972) / 3 / 2 = 18 by integer division.
	 */
	protected void calculateColumns()
	{
		int contentWidth = (int)((float)containerWidth * displayOptions.contentWidthRatio);
		columnCount = (int)Math.ceil((double)contentWidth / ViewHelper.dpToPx(displayOptions.itemOptions.maxWidth));
		float cellWidthFloat = (float)contentWidth / columnCount;
		cellGutter = (int)(containerWidth - (columnCount * cellWidthFloat)) / (columnCount + 1) / 2;

		// disable gutter if it's too small to render effectively
		if (cellGutter < (columnCount + 1) * getContext().getResources().getDisplayMetrics().density)
		{
			cellGutter = 0;
		}

		// keep the truncated cell width when there is a gutter, round it up otherwise
		cellWidth = cellGutter > 0 ? (int)cellWidthFloat : (int)Math.ceil(cellWidthFloat);

		// Overwrites the aspect ratio on the shared options object: 1.78 on tablets and 1
		// otherwise. It runs after cellWidth is fixed but before any cell is sized, because
		// getItemContentWidth and getCellHeight read the ratio.
		if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio)
		{
			DisplayMetrics displayMetrics = DeviceInfo.getDisplayMetrics();
			boolean isTablet = DeviceInfo.isTablet(containerWidth, displayMetrics.heightPixels);
			displayOptions.itemOptions.indicatorAspectRatio = isTablet ? 1.78f : 1f;
		}

		// Runs last so the text sizes follow the new cellWidth.
		updateOverlayTextSizes();
	}

	/**
	 * A single decoration instance, created during construction before configureGrid adds it. It
	 * reads cellGutter and columnCount at layout time, so it follows later recalculations.
	 */
	RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration()
	{
		// Loaded once from the application context and restyled for each child in onDraw; its
		// first layer must be a GradientDrawable for the stroke update.
		private LayerDrawable _separatorBorder = (LayerDrawable)ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.item_separator_border);

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			int position = parent.getChildAdapterPosition(view);
			// Headers before the items give a negative itemIndex and are skipped, as is the footer
			// at the last position. The column is itemIndex modulo columnCount, which works
			// because every item spans one column.
			int itemIndex = position - itemIndexOffset();
			if (itemIndex >= 0  &&  !(footerViewEnabled() && position == (getItemCount() - 1)))
			{
				int gutterPx = cellGutter;
				int spanCount = columnCount;
				int spanCountInset = (spanCount - 1);

				// With 2 columns and gutter 18, column 0 gets left 36 and right 18, and column 1
				// gets left 18 and right 0; a single column gets 36 and 0.
				int leftPx = (itemIndex % spanCount) == 0 ? gutterPx + gutterPx : gutterPx;
				int rightPx = (itemIndex % spanCount) >= spanCountInset ? 0 : gutterPx;
				outRect.left = leftPx;
				outRect.right = rightPx;
			}
		}

		@Override
		public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
		{
			// Only Rows style draws borders: a 1 dp stroke in the theme block color around each
			// item's bounds, with the first column extended 1 dp to the left.
			if (displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows)
			{
				int childCount = parent.getChildCount();

				// draw dividers for each attached row item; the header and footer, found by
				// adapter position, get none
				for (int i = 0; i < childCount; i++)
				{
					View childView = parent.getChildAt(i);
					int position = parent.getChildAdapterPosition(childView);
					int itemIndex = position - itemIndexOffset();
					if (itemIndex < 0 || (footerViewEnabled() && position == (getItemCount() - 1))) continue;
					Rect bounds = new Rect();
					boolean isFirstColumn = (itemIndex % columnCount) == 0;
					bounds.left = childView.getLeft() + (isFirstColumn ? -ViewHelper.dpToPx(1): 0);
					bounds.top = childView.getTop();
					bounds.right = childView.getRight();
					bounds.bottom = childView.getBottom();

					// update border drawable
					ColorPalette theme = displayOptions.getPalette("theme");
					int colorInt = ColorUtils.parseColor(theme.block);
					GradientDrawable gradientDrawable = ((GradientDrawable)_separatorBorder.getDrawable(0));
					int borderSize = ViewHelper.dpToPx(1);
					gradientDrawable.setStroke(borderSize, colorInt);
					_separatorBorder.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
					_separatorBorder.draw(canvas);
				}
			}
		}
	};

	/**
	 * Invokes the provided DisplayOptions to apply necessary configuration to
	 * this Grid with options such as Grid Cell Style, visibility of various cell
	 * elements, and so on.
	 */
	public void configureGrid(ListDisplayOptions displayOptions, RecyclerView recyclerView)
	{
		// Without a RecyclerView nothing is stored. Otherwise displayOptions must be non-null,
		// because calculateColumns and the equals check below dereference it.
		if (recyclerView == null) return;

		ListDisplayOptions lastDisplayOptions = this.displayOptions;
		this.displayOptions = displayOptions;

		// calculate grid layout metrics and other adapter params
		int lastContainerWidth = containerWidth;
		// Uses the full display width, not the RecyclerView's measured width.
		containerWidth = DeviceInfo.getDisplayMetrics().widthPixels;
		calculateColumns();

		// clear existing ItemDecorations from RecycerView
		while (recyclerView.getItemDecorationCount() > 0)
		{
			// Removing every decoration first means repeated calls leave exactly one instance of
			// itemDecoration attached.
			recyclerView.removeItemDecorationAt(0);
		}

		// add custom ItemDecoration for gutter and row separators
		recyclerView.addItemDecoration(itemDecoration);

		// update the LayoutManager to provide columns to RecyclerView
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
		// prevent memory leak by using WeakReference to avoid strong reference from layout manager
		// to adapter class.
		final WeakReference<TableGridAdapter> adapterRef = new WeakReference<>(this);
		final WeakReference<GridLayoutManager> managerRef = new WeakReference<>(layoutManager);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				TableGridAdapter adapter = adapterRef.get();
				GridLayoutManager manager = managerRef.get();
				if (adapter == null || manager == null)
					return 0;

				// header, top margin and footer rows span all columns
				switch(adapter.getItemViewType(position))
				{
					case VIEW_TYPE_HEADER:
					case VIEW_TYPE_TOP_MARGIN:
					case VIEW_TYPE_FOOTER:
						return manager.getSpanCount();
					default:
						// Every item takes one column; getItemOffsets and onDraw derive the column
						// from itemIndex modulo columnCount and depend on this.
						return 1;
				}
			}
		});
		recyclerView.setLayoutManager(layoutManager);

		// reattach the adapter when the width or options changed, else just refresh
		boolean isAdapterDataChanged = (containerWidth != lastContainerWidth || !displayOptions.equals(lastDisplayOptions));
		// On the first call lastDisplayOptions is null and equals(null) is false, so the adapter
		// is always attached; later calls with the same width and equal options only rebind. Cell
		// size, corner radius and selection tint are applied only in createItemView, which a
		// rebind does not call.
		if (isAdapterDataChanged)
		{
			recyclerView.setAdapter(this);
		}
		else
		{
			notifyDataSetChanged();
		}
	}

	@Override
	protected void bindItemView(int position, View view, T item)
	{
		// Non-TableRow items leave the view untouched, so row is never null below and
		// row_container is always made visible.
		if (!(item instanceof TableRow)) return;

		// Find the grid cell of the item container view
		ViewGroup itemView = (ViewGroup)view;
		// createItemView adds the cell as the container's first child, so child 0 is the cell.
		View gridView = itemView.getChildAt(0);

		// Set visibility of the grid cell row content View
		TableRow row = (TableRow)item;
		ViewHelper.setVisible(gridView.findViewById(R.id.row_container), row != null);

		// update indicator size and text
		super.bindItemView(position, gridView, item);
		// Runs after the base binding, so the colors, visibility and margins it sets are the ones
		// that stay.
		bindRowTexts(gridView, row);

		gridView.setEnabled(true);
	}

	@Override
	public View createItemView(ViewGroup parent, int viewType)
	{
		// Configure the container for the indicator cell
		ViewGroup itemView = (ViewGroup)ViewHelper.inflate(getItemLayoutResourceId(), null, getContext());
		// The cell is added at cellWidth by getCellHeight pixels, and these sizes are set only
		// here.
		int height = getCellHeight();

		// Create gridView as the cell of the container
		ViewGroup gridView = (ViewGroup)createCellView();
		itemView.addView(gridView, getCellWidth(), height);

		// Radius and tint are applied once per created view, not on each bind.
		applyIndicatorCornerRadius(gridView);

		// configure theme specific drawables
		applySelectionTint(gridView);

		return itemView;
	}

	@Override
	protected View createTopMarginView(ViewGroup parent)
	{
		View view = super.createTopMarginView(parent);
		// The top spacer is two gutters tall, the same as the first column's left inset;
		// topMarginViewEnabled enables it only when the gutter is non-zero.
		view.setMinimumHeight(cellGutter * 2);

		return view;
	}

	@Override
	protected int getBlockAccentValue()
	{
		// Theme block colors parsed to ints, or 0 when no options are set.
		return displayOptions != null ? ColorUtils.parseColor(displayOptions.getPalette("theme").blockAccent) : 0;
	}

	@Override
	protected int getBlockValue()
	{
		return displayOptions != null ? ColorUtils.parseColor(displayOptions.getPalette("theme").block) : 0;
	}

	@Override
	public String getBlockColor()
	{
		// Raw theme strings, null when there are no options or no theme palette.
		return getThemePalette() != null ? getThemePalette().block : null;
	}

	@Override
	public String getBlockAccentColor()
	{
		return getThemePalette() != null ? getThemePalette().blockAccent : null;
	}

	/**
	 * In Grid and Stacked this is the cell width divided by the aspect ratio, e.g. 486 / 1.78 =
	 * 273 px, which createCellView applies as the indicator's height. In Rows it is the row height
	 * minus the content margin on both sides.
	 */
	@Override
	protected int getItemContentWidth()
	{
		if (displayOptions == null) return 0;

		int contentWidth;
		switch (displayOptions.style)
		{
			case Grid:
			case Stacked:
			{
				contentWidth = (int) ((float) this.getCellWidth() / displayOptions.itemOptions.indicatorAspectRatio);
				break;
			}
			default:
			{
				int cellHeight = getCellHeight();
				int marginSize = getDimensionPixelSize(R.dimen.list_rows_cell_content_margin);
				contentWidth = cellHeight - marginSize * 2;
				break;
			}
		}
		return contentWidth;
	}

	@Override
	protected int getItemContentHeight()
	{
		if (displayOptions == null) return 0;

		int contentHeight;
		// In Rows the content width is scaled by the aspect ratio and capped at half the cell
		// width: 270 px at ratio 1.78 gives 480, and an 800 px cell lowers it to 400.
		// createCellView applies this value as the indicator width.
		if (displayOptions.style == DisplayOptions.Style.Rows)
		{
			contentHeight = (int)(getItemContentWidth() * displayOptions.itemOptions.indicatorAspectRatio);
			float contentHeightRatio = (float)contentHeight / getCellWidth();
			// cap at half of the cell width
			float contentHeightRatioMax = 0.50f;
			if (contentHeightRatio > contentHeightRatioMax)
			{
				contentHeight = (int)(getCellWidth() * contentHeightRatioMax);
			}
		}
		else
		{
			contentHeight = getCellWidth();
		}

		return contentHeight;
	}

	@Override
	protected boolean topMarginViewEnabled()
	{
		return cellGutter > 0;
	}

	@Override
	protected boolean shouldShowIndicatorShadow(SectionType sectionType)
	{
		// Grid and Stacked always show the shadow; Rows follow the base decision.
		boolean showShadow = super.shouldShowIndicatorShadow(sectionType);
		if (showShadow)
		{
			return true;
		}
		else if (displayOptions != null && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked))
		{
			return true;
		}

		return false;
	}

	@Override
	protected boolean shouldShowRowText(SectionType sectionType)
	{
		// NONE sections show row text only in Rows, and DATE and POSITION hide it only in Stacked;
		// with no options every case shows it.
		switch (sectionType)
		{
			case NONE : return displayOptions == null || displayOptions.style == DisplayOptions.Style.Rows;
			case DATE : return displayOptions == null || displayOptions.style != DisplayOptions.Style.Stacked;
			case POSITION : return displayOptions == null || displayOptions.style != DisplayOptions.Style.Stacked;
			default: return true;
		}
	}

	@Override
	protected int getIndicatorViewId()
	{
		return R.id.row_indicator;
	}
}
