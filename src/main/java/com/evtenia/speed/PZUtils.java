/*
 * Static helpers: a list that keeps its elements in comparator order, a null-or-empty check, a bit
 * setter for packed flag bytes, and a string naming which known HTTP, image and monitoring
 * libraries are on the classpath. Library detection runs once, in the static initializer, by
 * trying to load classes by name, and getAppEnv returns the result.
 */
package com.evtenia.speed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class PZUtils {

    /**
     * Keeps its elements sorted by the comparator, or by natural ordering when the comparator is
     * null, as long as they go in through add or addAll; the index-based inserts inherited from
     * ArrayList are not overridden.
     */
    public static class SortedList<T> extends ArrayList<T>
    {
        private Comparator<? super T> comparator = null;

        public SortedList() { }

        public SortedList(Comparator<? super T> c)
        {
            comparator = c;
        }

        @Override
        public boolean add(T object)
        {
            // binarySearch returns -(insertion point)-1 when the value is absent. For [1,3,5],
            // adding 4 gives -3, so the index becomes 2 and the list becomes [1,3,4,5]. A value
            // equal to an existing element is inserted at that element's index, next to it.
            int index = Collections.binarySearch(this, object, comparator);
            if (index <= -1)
                index = -index - 1;
            super.add(index, object);
            return true;
        }

        @Override
        public boolean addAll(Collection<? extends T> objects)
        {
            boolean added = false;
            // More than four items are appended together and the whole list is sorted once, while
            // four or fewer are inserted one by one through add; either way the result is ordered.
            if (objects.size() > 4)
            {
                added = super.addAll(objects);  // add the items then run Collections.sort
                Collections.sort(this, comparator);
            }
            else
            {
                for (T o : objects)
                    added |= add(o);
            }
            return added;
        }

        /**
         * Returns the raw binarySearch result: the index when the element is found, otherwise the
         * negative encoded insertion point.
         */
        public int containsElement(T object)
        {
            return Collections.binarySearch(this, object, comparator);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean remove(Object o) {
            // The binary search only decides whether to go on; the removal itself uses
            // ArrayList.remove(Object), which removes the first element that equals o.
            int index = Collections.binarySearch(this, (T) o, comparator);
            if (index > -1) {
                return super.remove(o);
            } else {
                return false;
            }
        }
    }


    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Built once by the static initializer below, and returned as is by getAppEnv.
     */
    private static String appEnv = "";

    static {
        // Each detected library adds one token in this fixed order. For OkHttp 3 the token is its
        // own user-agent string, so with OkHttp 3 and Glide present the result is that user-agent
        // string followed by ";glide".
        if ( hasOkHttp3() )
            appEnv = appendToken(appEnv, getOkHttpUserAgent());

        if ( hasOkHttp2() )
            appEnv = appendToken(appEnv, "okhttp/2");

        if ( hasRetrofit1() )
            appEnv = appendToken(appEnv, "retrofit/1");

        if ( hasRetrofit2() )
            appEnv = appendToken(appEnv, "retrofit/2");

        if ( hasPicasso() )
            appEnv = appendToken(appEnv, "picasso");

        if ( hasFresco() )
          appEnv = appendToken(appEnv, "fresco");

        if (hasGlide())
          appEnv = appendToken(appEnv, "glide");

        if ( hasNewRelic() )
            appEnv = appendToken(appEnv, "newrelic");

        if ( hasNeumob() )
            appEnv = appendToken(appEnv, "vendor");

    }


    /**
     * Calls the static userAgent method reflectively; any failure gives "", and appending "" to an
     * empty string leaves it empty.
     */
    private static String getOkHttpUserAgent() {
        String ret = "";
        if( hasOkHttp3() ) {
            try {
                Class<?> version = Class.forName("okhttp3.internal.Version");
                Method userAgent = version.getMethod("userAgent");
                ret = (String) userAgent.invoke(null);
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * Adds ";" only when the string already has content: "" plus "picasso" gives "picasso", and
     * then adding "glide" gives "picasso;glide". A null string is returned unchanged.
     */
    private static String appendToken(String userAgent, String token) {
        if (userAgent != null) {
            if (userAgent.length() > 0) {
                userAgent += ";";
            }
            userAgent += token;
        }
        return userAgent;
    }

    /**
     * Each probe returns true when Class.forName finds the class and false when it throws an
     * Exception.
     */
    private static boolean hasOkHttp2() {
        try {
            Class.forName("com.squareup.okhttp.OkHttpClient");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean hasOkHttp3() {
        try {
            Class.forName("okhttp3.OkHttpClient");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean hasRetrofit1() {
        try {
            Class.forName("retrofit.RestAdapter");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean hasRetrofit2() {
        try {
            Class.forName("retrofit2.Retrofit");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean hasPicasso() {
        try {
            Class.forName("com.squareup.picasso.Picasso");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean hasNeumob() {
        try {
            Class.forName("com.neumob.api.Neumob");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }


    private static boolean hasFresco() {
        try {
            Class.forName("com.facebook.drawee.backends.pipeline.Fresco");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getAppEnv() {
        return appEnv;
    }

    private static boolean hasGlide() {
        try {
            Class.forName("com.bumptech.glide.Glide");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }


    private static boolean hasNewRelic(){
        try {
            Class.forName("com.newrelic.agent.android.instrumentation.okhttp3.PrebufferedResponseBody");
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Sets or clears bit pos. For 0b00000101, pos 1 with true gives 0b00000111, and pos 0 with
     * false gives 0b00000100. A pos from 8 to 31 leaves the byte unchanged once the int is cast
     * back to byte.
     */
    public static byte setBit(byte packed, int pos, boolean b)
    {
        byte r;
        if (b)
        {
            r = (byte)((1 << pos) | packed);
        }
        else
        {
            r = (byte)((~(1 << pos)) & packed);
        }
        return r;
    }

}
