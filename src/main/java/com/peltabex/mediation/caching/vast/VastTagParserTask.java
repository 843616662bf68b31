/*
 * Parses VAST tags on a fixed pool of three worker threads and reports each outcome to a listener.
 * doInBackground submits one runnable per ModelParsingInfo. Each runnable fetches the XML when
 * xmlOrUrl is a valid URL, or otherwise uses the string itself as XML. It then runs VASTProcessor
 * with the tag's schema flag and timeout, and passes a good model to the factory to build a
 * cacheable object. Each caught failure (fetch, processing or factory) ends in one onParsingError
 * for that tag. Callbacks run on pool threads, up to three at once.
 */
package com.peltabex.mediation.caching.vast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;
import com.peltabex.mediation.vast.processor.VASTProcessor;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastTagParserTask
{
    @NonNull
    private final Context mContext;
    @NonNull
    private final Listener mListener;
    @NonNull
    private final ExecutorService mThreadPool;
    @NonNull
    private final CacheableVastObjectFactory mCacheableVastObjectFactory;

    public VastTagParserTask(@NonNull Context context,
                             @NonNull CacheableVastObjectFactory cacheableVastObjectFactory,
                             @NonNull Listener listener)
    {
        mContext = context;
        mListener = listener;
        // Fixed at three threads, so at most three tags are fetched and parsed at once and later
        // submissions wait in the pool's queue.
        mThreadPool = Executors.newFixedThreadPool(3);
        mCacheableVastObjectFactory = cacheableVastObjectFactory;
    }

    /**
     * Returns at once, and callbacks may arrive in any order because tasks run in parallel. An
     * empty list submits nothing, and a null list throws NullPointerException.
     */
    public void doInBackground(List<ModelParsingInfo> infos)
    {
        for (ModelParsingInfo info : infos)
        {
            mThreadPool.submit(new ProcessorRunnable(info));
        }
    }

    public interface Listener
    {
        void onTagParsed(CacheableVastObject cacheableObject);
        /**
         * httpResponseCode is 0 for processor errors and -1 for fetch errors in this class;
         * factory errors carry the code from the exception.
         */
        void onParsingError(int error, int httpResponseCode, ModelParsingInfo failedTag);
    }

    private class ProcessorRunnable implements Runnable
    {
        private final ModelParsingInfo info;

        public ProcessorRunnable(ModelParsingInfo info)
        {
            this.info = info;
        }

        @Override
        public void run()
        {
            String vastXml;

            // Any string URLUtil.isValidUrl rejects is treated as inline XML, with no fetch.
            if (URLUtil.isValidUrl(info.xmlOrUrl))
            {
                vastXml = VastTagParserTask.this.loadVastXmlFromUrl(info);
                if (vastXml == null) return; // the load failure was reported (ERROR_XML_PARSE, -1)
            }
            else
            {
                vastXml = info.xmlOrUrl;
            }

            //Load model from vast XML.
            final VASTModel vastModel = loadModelFromXml(vastXml, info);

            // A null model means loadModelFromXml has already reported the error, so nothing more
            // is sent.
            if (vastModel != null)
            {
                try
                {
                    final CacheableVastObject cacheableVastObject =
                            mCacheableVastObjectFactory.getCacheableObject(vastModel, info);
                    mListener.onTagParsed(cacheableVastObject);
                }
                catch (CacheableVastObjectFactory.VastParsingException ex)
                {
                    mListener.onParsingError(ex.vastError, ex.httpResponseCode, info);
                }
            }
        }
    }

    @Nullable
    private VASTModel loadModelFromXml(@NonNull String xml, @NonNull ModelParsingInfo info)
    {
        // A new picker and processor per call, so parallel tasks share no processor state.
        VASTMediaPicker mediaPicker = new DefaultMediaPicker(mContext);
        VASTProcessor processor = new VASTProcessor(mediaPicker);

        int error = processor.process(mContext,
                                      xml,
                                      info.shouldValidateSchema,
                                      info.processingTimeout);

        VASTModel model = null;

        // Only ERROR_NONE yields a model; any other code goes to the listener with HTTP code 0 and
        // the method returns null.
        if (error == VASTProcessor.ERROR_NONE)
        {
            model = processor.getModel();
        }
        else
        {
            mListener.onParsingError(error, 0, info);
        }

        return model;
    }

    @Nullable
    private String loadVastXmlFromUrl(@NonNull ModelParsingInfo info)
    {
        BufferedReader in = null;
        String line = null;
        StringBuffer buffer = null;

        try
        {
            // A malformed URL or any read error falls into the catch below.
            URL url = new URL(info.xmlOrUrl);

            in = new BufferedReader(new InputStreamReader(url.openStream()));
            buffer = new StringBuffer();

            while ((line = in.readLine()) != null)
            {
                // readLine strips line endings, so the platform separator is appended again; lines
                // "a" and "b" become "a\nb\n" on Android.
                buffer.append(line).append(System.getProperty("line.separator"));
            }
        }
        catch (Exception ex)
        {
            mListener.onParsingError(VASTProcessor.ERROR_XML_PARSE, -1, info);

            return null;
        }
        finally
        {
            // Runs on both success and failure; an error while closing is ignored because the
            // content has already been read.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        return buffer.toString();
    }
}
