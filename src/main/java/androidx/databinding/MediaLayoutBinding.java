/*
 * Keeps the system insets and a dirty flag for two control views found across the layout roots.
 * setVariable stores the insets, marks the binding dirty and asks for a rebind. executeBindings
 * then turns the insets into padding and clears the flag.
 */
package androidx.databinding;

import android.graphics.Rect;
import android.view.View;

import com.lanmetra.thechurchapp.valleyfamilychurch.R;

/**
 * Binding for media_layout. Variable 10 is the MediaPlayer, 20 the system insets, which pad the
 * top and bottom controls clear of the system bars.
 */
public class MediaLayoutBinding extends ViewDataBinding {
    private final View topControls;
    private final View bottomControls;
    private Rect systemInsets;
    /**
     * Starts true, so the first pending-bindings pass applies the padding even before any variable
     * is set.
     */
    private boolean dirty = true;

    MediaLayoutBinding(DataBindingComponent component, View[] roots) {
        super(component, roots[0], 0);
        topControls = find(roots, R.id.top_controls);
        bottomControls = find(roots, R.id.bottom_controls);
        if (roots.length == 1) {
            setRootTag(roots[0]);
        } else {
            setRootTag(roots);
        }
    }

    /**
     * Returns the first view with the id, searching the roots in order, or null when no root holds
     * it; executeBindings then leaves that view alone.
     */
    private static View find(View[] roots, int id) {
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // The player (10) is read by the media views themselves.
        if (variableId == 20) {
            systemInsets = (Rect) value;
        } else if (variableId != 10) {
            return false;
        }
        // Both accepted ids notify listeners and request a rebind, even when only the player
        // changed.
        notifyPropertyChanged(variableId);
        invalidateAll();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // Without insets a zero Rect is used, so the padding resets to 0. With insets (0, 24, 0,
        // 48) the top controls get top padding 24 and the bottom controls get bottom padding 48.
        Rect insets = systemInsets != null ? systemInsets : new Rect();
        if (topControls != null) {
            topControls.setPadding(insets.left, insets.top, insets.right, 0);
        }
        if (bottomControls != null) {
            bottomControls.setPadding(insets.left, 0, insets.right, insets.bottom);
        }
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
