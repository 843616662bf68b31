package com.peltabex.android.marketing;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Interface to access requested data that was provided with the unfiltered manifest
 * of available marketing content.
 */
public interface PeltabexData {

    /**
     * Represents a dynamic image.
     */
    static class Image {
        public String path;
        public final int width;
        public final int height;

        public Image(int width, int height, String path) {
            this.width = width;
            this.height = height;
            this.path = path;
        }

        @Override
        public String toString() {
            JsonObject obj = new JsonObject();
            obj.addProperty("image", path);
            obj.addProperty("width", width);
            obj.addProperty("height", height);
            return obj.toString();
        }
    }

    /**
     * Value container which stores the color as an int and also as a string.
     */
    static class Color {
        public final String colorString;
        public final int intValue;

        public static String toARGB(String fromRGBA) {
            char[] rgba = fromRGBA.toCharArray();
            char[] argb = new char[rgba.length];
            argb[0] = rgba[0];
            argb[1] = rgba[7];
            argb[2] = rgba[8];
            argb[3] = rgba[1];
            argb[4] = rgba[2];
            argb[5] = rgba[3];
            argb[6] = rgba[4];
            argb[7] = rgba[5];
            argb[8] = rgba[6];
            return String.valueOf(argb);
        }

        public Color (String colorString, int intValue) {
            this.colorString = colorString;
            this.intValue = intValue;
        }

        @Override
        public String toString() {
            return colorString;
        }
    }

    /**
     * Destroys this content's data.
     */
    void destroy();

    /**
     * Fetch String data
     * @param key
     * @return null if retrieval of the value fails.
     */
    String getString(String key);

    /**
     * Fetch Integer data
     * @param key
     * @return null if retrieval of the value fails.
     */
    Integer getInt(String key);

    /**
     * Fetch Boolean data
     * @param key
     * @return null if retrieval of the value fails.
     */
    Boolean getBoolean(String key);

    /**
     * Fetch Float data
     * @param key
     * @return
     */
    Float getFloat(String key);

    /**
     * Fetch a @see Color object.
     * @param key
     * @return null if retrieval of the value fails.
     */
    Color getColor(String key);

    /**
     * Fetch a @see Image object.
     * @param key
     * @return null if retrieval of the value fails.
     */
    Image getImage(String key);

    /**
     * Fetch raw JSON data object.
     * @return raw JSON data.
     */
    JSONObject getRawData();

    /**
     * Record an impression analytic event using this data's impression_event.
     */
    void recordImpressionEvent();

    /**
     * Record a click analytic event using this data's click_event
     */
    void recordClickEvent();

    /**
     * Record a dismiss analytic event using this data's dismiss_event
     */
    void recordDismissEvent();

    /**
     * Record an analytic event JSON value using this data's event.
     *
     * Example key:
     * impressionEvent, clickEvent, dismissEvent
     *
     * @param key
     * @return false if no data is available.
     */
    boolean record(String key);

}
