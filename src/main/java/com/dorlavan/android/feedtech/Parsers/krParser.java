package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the kr RSS 2.0 feed: one Entry per item.
 */
public class krParser extends FeedParser {

    public krParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
