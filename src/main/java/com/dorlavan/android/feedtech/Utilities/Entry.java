package com.dorlavan.android.feedtech.Utilities;

/**
 * One row of a news list: a feed item, or a message row made with empty link, image and summary.
 */
public class Entry {
    public final String title;
    public final String link;
    public final String imageUrl;
    public final String summary;

    /**
     * FeedParser passes "" for any field the feed lacks, never null. A message row is identified
     * by its empty link.
     */
    public Entry(String title, String link, String imageUrl, String summary) {
        this.title = title;
        this.link = link;
        this.imageUrl = imageUrl;
        this.summary = summary;
    }
}
