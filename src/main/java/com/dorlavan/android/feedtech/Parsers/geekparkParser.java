package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the geekpark RSS 2.0 feed: one Entry per item.
 */
public class geekparkParser extends FeedParser {

    public geekparkParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
