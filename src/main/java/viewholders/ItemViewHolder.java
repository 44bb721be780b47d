package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one item row of a BaseArrayAdapter list.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adds nothing to ViewHolder; the class alone marks the row kind.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
