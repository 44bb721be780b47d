package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the footer row after the items of a BaseArrayAdapter list.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adds nothing to ViewHolder; the class alone marks the row kind.
     */
    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
