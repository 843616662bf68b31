package com.peltabex.android.marketing;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents information about the next info rich content that the SDK is authorized to present to
 * a user.
 */
public abstract class PeltabexContentHint {

    /**
     * Content types that can be played.
     */
    public static enum Type {
        /** Type of Info-Rich content is not recognized. */
        UNKNOWN,
        /** Content is a Settings Announcement. */
        ANNOUNCEMENT,
        /** Content is an Internal Cross Promotion. */
        INTERNAL_CROSS_PROMOTION,
        /** Content is a Rewards Announcement. */
        REWARDS,
        /** Content is a Virtual Goods Promotion. */
        VIRTUAL_GOODS_PROMOTION,
        /** Content is an Opt In content. */
        OPT_IN,
        /** Content is an Ads content. */
        ADS,
        /** Content is a More Games content. */
        MORE_GAMES,
        /** Content is a Video Campaign content. */
        VIDEO_CAMPAIGN,
        /** Content is a Developer Defined Custom view content. */
        CUSTOM_VIEW,
        /** Content is Mediation content. */
        MEDIATION,
    };

    /**
     * @return RDM-specified information rich content type
     */
    public abstract Type getType();

    /**
     * @return JSON properties contain metadata about the content that may be used for presentation.
     */
    public abstract JSONObject getProperties();

    private static Map<String, PeltabexContentHint.Type> sTypeMap = new HashMap<String, PeltabexContentHint.Type>() {
        {
            put("announcement", Type.ANNOUNCEMENT);
            put("internal_cross_promotion", Type.INTERNAL_CROSS_PROMOTION);
            put("rewards", Type.REWARDS);
            put("virtual_goods_promotion", Type.VIRTUAL_GOODS_PROMOTION);
            put("opt_in", Type.OPT_IN);
            put("ads", Type.ADS);
            put("more_games", Type.MORE_GAMES);
            put("video_campaign", Type.VIDEO_CAMPAIGN);
            put("custom_view", Type.CUSTOM_VIEW);
            put("mediation", Type.MEDIATION);
        }
    };

    /**
     * Maps a string of content type to a constant.
     *
     * @param type RDM-specified information rich content type
     * @return the matching type, or UNKNOWN if the string is not recognized.
     */
    public static PeltabexContentHint.Type from(String type) {
        Type contentType = sTypeMap.get(type);
        if (contentType == null) {
            contentType = Type.UNKNOWN;
        }
        return contentType;
    }
}
