package com.lanmetra.widgets;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet whose content holds a list (android.R.id.list) that refresh() redraws.
 */
public class BaseBottomSheet extends BottomSheetDialog {
    public BaseBottomSheet(Context context) {
        super(context);
    }

    public void refresh() {
        ListView listView = findViewById(android.R.id.list);
        ListAdapter adapter = listView != null ? listView.getAdapter() : null;
        // Only a BaseAdapter can be told to redraw. Another adapter, or no list at all, leaves the
        // sheet as it is.
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /** Dismisses the sheet and lets go of its list's adapter. */
    public void release() {
        dismiss();
        ListView listView = findViewById(android.R.id.list);
        // A sheet without the list is only dismissed.
        if (listView != null) {
            listView.setAdapter(null);
        }
    }
}
