package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the header row in front of the items of a BaseArrayAdapter list.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adds nothing to ViewHolder; the class alone marks the row kind.
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }
}
