/*
 * Maps layout ids to binding classes: media_layout gets a MediaLayoutBinding, and every other
 * layout goes to the merged mappers of the superclass.
 */
package androidx.databinding;

import android.view.View;

import com.lanmetra.thechurchapp.valleyfamilychurch.R;

/**
 * What the data-binding compiler would generate: the app's binding classes by layout id.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Wraps the single view so that both overloads share one lookup.
        return getDataBinder(component, new View[]{view}, layoutId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (layoutId == R.layout.media_layout) {
            return new MediaLayoutBinding(component, views);
        }
        // A one-view call goes back to the superclass's single-view overload.
        return views.length == 1 ? super.getDataBinder(component, views[0], layoutId) : super.getDataBinder(component, views, layoutId);
    }
}
