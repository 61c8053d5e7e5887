package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the sspai RSS 2.0 feed: one Entry per item.
 */
public class sspaiParser extends FeedParser {

    public sspaiParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
