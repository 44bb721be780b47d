package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the spacer row between the header and the items of a BaseArrayAdapter list.
 */
public class TopMarginViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adds nothing to ViewHolder; the class alone marks the row kind.
     */
    public TopMarginViewHolder(View itemView) {
        super(itemView);
    }
}
