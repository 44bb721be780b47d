package tableconfig;

import com.bumptech.glide.RequestManager;

/**
 * What a table adapter takes from the screen hosting it: the Glide request manager its row
 * images load through.
 */
public class TableConfig {

    /**
     * Row images load through this, so they follow its owner's lifecycle.
     */
    private final RequestManager imageHost;

    public TableConfig(RequestManager imageHost) {
        this.imageHost = imageHost;
    }

    public RequestManager getImageHost() {
        return imageHost;
    }
}
