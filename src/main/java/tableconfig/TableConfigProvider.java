package tableconfig;

import androidx.fragment.app.Fragment;

import com.lanmetra.util.ImageLoader;

/**
 * Builds the TableConfig of a hosting screen.
 */
public final class TableConfigProvider {

    /**
     * No instances; this class only holds the factory.
     */
    private TableConfigProvider() {}

    /**
     * Row images load with the fragment's lifecycle, so they stop when the fragment goes away.
     */
    public static TableConfig forFragment(Fragment fragment) {
        return new TableConfig(ImageLoader.with(fragment));
    }
}
