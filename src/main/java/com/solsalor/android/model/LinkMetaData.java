/*
 * Turns free text into a link preview in two phases. On the caller's thread, fetchMetadata picks
 * and normalizes the first link. A worker thread then downloads the page, scrapes it through
 * readPage and publishes the outcome through setStatus. The title, description, image and site
 * fields are written only by readPage, so they stay null until a fetch reaches a successful HTML
 * response. Listeners should be added before fetchMetadata, because setStatus tells only the
 * listeners registered at that moment and does not replay earlier statuses.
 */
package com.solsalor.android.model;

import android.text.Html;
import android.util.Patterns;

import com.solsalor.android.network.ClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Preview of the first link in a text: title, description, image and site read from the page's
 * meta tags. Starts as NOT_LOAD; fetchMetadata moves it to LOADING and then LOAD, NO_LINK or
 * ERROR. Listeners are called on the fetching thread.
 */
public class LinkMetaData {

    public enum LinkStatus {
        NOT_LOAD, LOADING, LOAD, NO_LINK, ERROR
    }

    public interface MetadataListener {
        void onStatusChanged(LinkStatus status);
    }

    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Attribute values are matched only when quoted with double or single quotes, so an unquoted
     * value such as content=foo is not picked up.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    /**
     * Captures title text only when it holds no '<', so a title containing markup is not matched
     * here.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private final CopyOnWriteArrayList<MetadataListener> listeners = new CopyOnWriteArrayList<>();
    private volatile LinkStatus status = LinkStatus.NOT_LOAD;
    private String url;
    private String imageUrl;
    private String title;
    private String description;
    private String site;

    public LinkMetaData() {
    }

    /**
     * Every web link in the text, in order, each exactly as written there.
     */
    public static ArrayList<String> extractLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        if (text == null) return links;
        // Patterns.WEB_URL also matches bare hosts such as example.com, which is why fetchMetadata
        // adds a scheme afterwards.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    public void addListener(MetadataListener listener) {
        listeners.add(listener);
    }

    public LinkStatus getStatus() {
        return status;
    }

    /**
     * Fetches the first link of the text off the main thread. A text without a link ends in
     * NO_LINK; a failed request or a page without title, description or image ends in ERROR.
     */
    public void fetchMetadata(String text) {
        ArrayList<String> links = extractLinks(text);
        if (links.isEmpty()) {
            // NO_LINK is reported synchronously on the caller's thread, not on the worker.
            setStatus(LinkStatus.NO_LINK);
            return;
        }
        String link = links.get(0);
        if (!link.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            link = "http://" + link;
        }
        final HttpUrl pageUrl = HttpUrl.parse(link);
        if (pageUrl == null) {
            setStatus(LinkStatus.ERROR);
            return;
        }
        url = link;
        // url is set before LOADING, so listeners reacting to LOADING can already read getUrl.
        setStatus(LinkStatus.LOADING);

        new Thread(() -> {
            OkHttpClient client = ClientFactory.getClient(null);
            if (client == null) client = new OkHttpClient();
            try (Response response = client.newCall(new Request.Builder().url(pageUrl).get().build()).execute()) {
                String type = response.header("Content-Type", "");
                // Non-2xx answers and content types without "html", such as image/png, end in
                // ERROR without the body being read.
                if (!response.isSuccessful() || response.body() == null || !type.toLowerCase().contains("html")) {
                    setStatus(LinkStatus.ERROR);
                    return;
                }
                // The URL of the final request is used, so after a redirect relative image paths
                // resolve against the page actually served.
                readPage(response.request().url(), response.body().string());
                // Any one of title, description or image is enough for LOAD; the site alone is
                // not, since it falls back to the host.
                setStatus(title != null || description != null || imageUrl != null ? LinkStatus.LOAD : LinkStatus.ERROR);
            } catch (Exception e) {
                // Network failures, timeouts and parsing exceptions all collapse into ERROR.
                setStatus(LinkStatus.ERROR);
            }
        }).start();
    }

    /**
     * Open Graph tags first, then the plain description meta tag and the title element.
     */
    private void readPage(HttpUrl pageUrl, String html) {
        HashMap<String, String> meta = new HashMap<>();
        Matcher tags = META_TAG.matcher(html);
        while (tags.find()) {
            String key = null, content = null;
            Matcher attributes = ATTRIBUTE.matcher(tags.group());
            while (attributes.find()) {
                String name = attributes.group(1).toLowerCase();
                String value = attributes.group(3) != null ? attributes.group(3) : attributes.group(4);
                // When a tag has both name and property, whichever comes last in the tag sets the
                // key.
                if (name.equals("property") || name.equals("name")) key = value.toLowerCase();
                else if (name.equals("content")) content = value;
            }
            // The first tag with a given key wins, so a later duplicate og:title is ignored; keys
            // are lower-cased, while content keeps its case and is decoded, e.g. content="A &amp;
            // B" is stored as "A & B".
            if (key != null && content != null && !meta.containsKey(key)) meta.put(key, decode(content));
        }

        title = first(meta.get("og:title"), meta.get("twitter:title"));
        if (title == null) {
            Matcher titleTag = TITLE_TAG.matcher(html);
            if (titleTag.find()) title = first(decode(titleTag.group(1)));
        }
        description = first(meta.get("og:description"), meta.get("description"), meta.get("twitter:description"));
        String image = first(meta.get("og:image"), meta.get("twitter:image"));
        HttpUrl imageHttpUrl = image != null ? pageUrl.resolve(image) : null;
        imageUrl = imageHttpUrl != null ? imageHttpUrl.toString() : null;
        // Without og:site_name the page host is used, so site is not null after readPage.
        site = first(meta.get("og:site_name"), pageUrl.host());
    }

    /**
     * Returns the first value that is non-null and not blank, trimmed; "  " is skipped, and null
     * comes back when every value is missing or blank.
     */
    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static String decode(String value) {
        // Html.fromHtml turns entities into characters and drops tags, giving plain text.
        return Html.fromHtml(value).toString();
    }

    /**
     * The volatile status is written before listeners are told, and the copy-on-write list
     * iterates over a snapshot, so a listener added during a callback is not called for this
     * change.
     */
    private void setStatus(LinkStatus status) {
        this.status = status;
        for (MetadataListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSite() {
        return site;
    }
}
