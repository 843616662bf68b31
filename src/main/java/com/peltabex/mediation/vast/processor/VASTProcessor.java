/*
 * Processes a VAST tag into a VASTModel, reporting failure as a VAST error code rather than
 * throwing. process parses each document, optionally checks its required structure, and follows
 * Wrapper ads by fetching their VASTAdTagURI until an InLine ad appears. It then collects every
 * MediaFile under the InLine's Linear elements and lets the injected picker choose one. The model
 * is cleared at the start of each call and set only on success, so getModel reflects the last call
 * alone and is null after any failure.
 */
package com.peltabex.mediation.vast.processor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.model.VASTModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a VAST tag into a VASTModel: follows Wrapper ads to their InLine ad, reads its Linear
 * creatives' MediaFiles, and lets the media picker choose the file to play.
 */
public class VASTProcessor {
    private static final String TAG = "VastProcessor";

    // VAST error codes.
    public static final int ERROR_NONE = 0;
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_SCHEMA_VALIDATION = 101;
    public static final int ERROR_WRAPPER_TIMEOUT = 301;
    public static final int ERROR_WRAPPER_LIMIT = 302;
    public static final int ERROR_NO_AD = 303;
    public static final int ERROR_NO_SUPPORTED_MEDIA = 403;

    /**
     * At depths 0 to 4 a wrapper is followed, and a wrapper met at depth 5 returns
     * ERROR_WRAPPER_LIMIT. So at most five tags are fetched, and the sixth document must hold an
     * InLine.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;

    @NonNull
    private final VASTMediaPicker mMediaPicker;
    @Nullable
    private VASTModel mModel;

    public VASTProcessor(@NonNull VASTMediaPicker mediaPicker) {
        mMediaPicker = mediaPicker;
    }

    /**
     * @param timeout connect and read timeout in ms for each wrapped tag fetched
     * @return 0, or the VAST error code that stopped processing
     */
    public int process(@NonNull Context context, @Nullable String xml, boolean validate, int timeout) {
        mModel = null;
        Element inLine = null;
        // depth counts wrappers already followed; each pass handles one document, the caller's xml
        // first and then each fetched tag.
        for (int depth = 0; inLine == null; depth++) {
            // A null xml parses to null, so it returns ERROR_XML_PARSE.
            Element root = parse(xml);
            if (root == null) {
                return ERROR_XML_PARSE;
            }
            // Validation applies to every document in the chain, fetched ones included.
            if (validate && !isValid(root)) {
                return ERROR_SCHEMA_VALIDATION;
            }
            // Only the first direct Ad child is used; later Ads are ignored.
            Element ad = firstChild(root, "Ad");
            if (ad == null) {
                return ERROR_NO_AD;
            }
            // An Ad holding both an InLine and a Wrapper is treated as InLine.
            inLine = firstChild(ad, "InLine");
            if (inLine == null) {
                Element wrapper = firstChild(ad, "Wrapper");
                if (wrapper == null) {
                    return ERROR_NO_AD;
                }
                if (depth == MAX_WRAPPER_DEPTH) {
                    return ERROR_WRAPPER_LIMIT;
                }
                // A missing VASTAdTagURI gives a null URL, which fetch turns into null. It is then
                // reported as ERROR_WRAPPER_TIMEOUT, like any failed or timed-out load.
                xml = fetch(text(firstChild(wrapper, "VASTAdTagURI")), timeout);
                if (xml == null) {
                    return ERROR_WRAPPER_TIMEOUT;
                }
            }
        }

        List<VASTMediaFile> mediaFiles = new ArrayList<>();
        for (Element linear : descendants(inLine, "Linear")) {
            for (Element mediaFile : descendants(linear, "MediaFile")) {
                // getAttribute returns "" for an absent attribute, so an absent bitrate becomes
                // null, while a present but non-numeric one such as "abc" parses to 0.
                String bitrate = mediaFile.getAttribute("bitrate");
                mediaFiles.add(new VASTMediaFile(text(mediaFile), mediaFile.getAttribute("type"),
                        intAttribute(mediaFile, "width"), intAttribute(mediaFile, "height"),
                        bitrate.isEmpty() ? null : intAttribute(mediaFile, "bitrate")));
            }
        }
        // An empty list still goes to the picker; a null pick means ERROR_NO_SUPPORTED_MEDIA.
        VASTMediaFile picked = mMediaPicker.pickVideo(mediaFiles);
        if (picked == null) {
            return ERROR_NO_SUPPORTED_MEDIA;
        }
        mModel = new VASTModel(picked);
        return ERROR_NONE;
    }

    @Nullable
    public VASTModel getModel() {
        return mModel;
    }

    /**
     * No XSD ships with the SDK, so schema validation is a plain check of what VAST 2 to 4
     * require: the VAST root with its version, each Ad holding an InLine (AdSystem, AdTitle,
     * Impression, Creatives) or a Wrapper (AdSystem, VASTAdTagURI, Impression), each InLine Linear
     * its Duration and MediaFiles, and each MediaFile its delivery, type, width and height.
     */
    private static boolean isValid(@NonNull Element root) {
        // matches needs the whole string: "2", "3.0" and "4.1.2" pass, while "1.0", "2." and an
        // absent version ("") fail.
        if (!"VAST".equals(root.getTagName()) || !root.getAttribute("version").matches("[234](\\.\\d+)*")) {
            return false;
        }
        for (Element ad : children(root, "Ad")) {
            Element inLine = firstChild(ad, "InLine");
            Element wrapper = firstChild(ad, "Wrapper");
            if (inLine == null) {
                // Only the presence of these direct children is checked, not their content.
                if (wrapper == null || !hasChildren(wrapper, "AdSystem", "VASTAdTagURI", "Impression")) {
                    return false;
                }
                continue;
            }
            if (!hasChildren(inLine, "AdSystem", "AdTitle", "Impression", "Creatives")) {
                return false;
            }
            for (Element linear : descendants(inLine, "Linear")) {
                if (!hasChildren(linear, "Duration", "MediaFiles")) {
                    return false;
                }
                for (Element mediaFile : descendants(linear, "MediaFile")) {
                    for (String attribute : new String[]{"delivery", "type", "width", "height"}) {
                        // hasAttribute accepts an attribute with an empty value, unlike the
                        // emptiness test in process.
                        if (!mediaFile.hasAttribute(attribute)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Nullable
    private static Element parse(@Nullable String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Errors are reported by the exception (and logged below), not printed by the parser.
            builder.setErrorHandler(new DefaultHandler());
            // Leading whitespace before an XML declaration is a parse error, so the tag is trimmed
            // first.
            Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
            return document.getDocumentElement();
        } catch (Exception e) {
            FuseLog.w(TAG, "Could not parse VAST XML", e);
            return null;
        }
    }

    @Nullable
    private static String fetch(@Nullable String url, int timeout) {
        if (url == null) {
            return null;
        }
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it too
            // yields null.
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            FuseLog.w(TAG, "Could not load wrapped VAST tag " + url, e);
            return null;
        }
    }

    /**
     * True only when each named element exists as a direct child; with no names it is true.
     */
    private static boolean hasChildren(@NonNull Element parent, String... names) {
        for (String name : names) {
            if (firstChild(parent, name) == null) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    private static List<Element> children(@NonNull Element parent, @NonNull String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Compares the full tag name, so with this non-namespace-aware parser a prefixed
            // element such as v:Ad does not match.
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    @Nullable
    private static Element firstChild(@NonNull Element parent, @NonNull String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    @NonNull
    private static List<Element> descendants(@NonNull Element parent, @NonNull String name) {
        List<Element> result = new ArrayList<>();
        // getElementsByTagName matches at any depth below the parent, in document order, and
        // excludes the parent itself.
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    @Nullable
    private static String text(@Nullable Element element) {
        // A null element gives null, so callers can pass a firstChild result straight in without
        // checking it.
        return element != null ? element.getTextContent().trim() : null;
    }

    private static int intAttribute(@NonNull Element element, @NonNull String name) {
        try {
            // Absent ("") or non-numeric values give 0; " 640 " gives 640 but "640px" gives 0.
            return Integer.parseInt(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
