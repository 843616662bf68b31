package com.evtenia.speed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EvteNiaClient {

    private static Context appContext;
    private static List<Pattern> whiteList = new ArrayList<Pattern>();

    /**
     * Starts the SDK: URLs matching one of the whiteList regular expressions (the whole URL)
     * are served by it while the "Use PZ" setting of PZSettingsActivity is on.
     */
    public static synchronized void init(Context context, String... whiteList) {
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String regex : whiteList) {
            patterns.add(Pattern.compile(regex));
        }
        EvteNiaClient.whiteList = patterns;
        appContext = context.getApplicationContext();
        PZLog.d("libpz", "init with " + patterns.size() + " white list patterns");
    }

    public static synchronized boolean isSessionValid() {
        return appContext != null
                && appContext.getSharedPreferences("EvteNiaClient", Context.MODE_PRIVATE).getBoolean("use_pz", false);
    }

    public static synchronized boolean matchesAnyWhiteList(String url) {
        for (Pattern pattern : whiteList) {
            if (pattern.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }
}
