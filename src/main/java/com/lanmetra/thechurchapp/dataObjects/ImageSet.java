/*
 * A list of image variants, each with a URL, key, type and size. getOptimalImage picks one for a
 * target size and type, and the other getters return its key, its URL text or its parsed URL.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The sizes and kinds of one image; picks the best fit for a requested size and type.
 */
public class ImageSet extends ArrayList<ImageSet.Image> {

    public static class Image {
        @Expose
        public String url;
        @Expose
        public String key;
        @Expose
        public String type;
        @Expose
        public int width;
        @Expose
        public int height;
    }

    public Image getOptimalImage(int width, int height, String type) {
        Image best = null;
        for (Image image : this) {
            // Null entries are skipped, and a null type accepts every type.
            if (image == null || (type != null && !type.equals(image.type))) continue;
            boolean fits = image.width >= width && image.height >= height;
            if (best == null) {
                best = image;
                continue;
            }
            boolean bestFits = best.width >= width && best.height >= height;
            int area = image.width * image.height;
            int bestArea = best.width * best.height;
            // The smallest image covering the target wins, else the largest; ties keep the earlier
            // one. For a 100x100 target with 80x80, 200x200 and 150x150, the choice moves from 80
            // to 200 to 150.
            if (fits ? (!bestFits || area < bestArea) : (!bestFits && area > bestArea)) best = image;
        }
        return best;
    }

    public String getOptimalKey(int width, int height, String type) {
        Image image = getOptimalImage(width, height, type);
        return image != null ? image.key : null;
    }

    public String getOptimalUrlString(int width, int height, String type) {
        Image image = getOptimalImage(width, height, type);
        return image != null ? image.url : null;
    }

    public URL getOptimalUrl(int width, int height, String type) {
        String url = getOptimalUrlString(width, height, type);
        if (url == null) return null;
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // Malformed URL text gives null.
            return null;
        }
    }
}
