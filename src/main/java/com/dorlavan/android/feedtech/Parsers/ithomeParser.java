package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the ithome RSS 2.0 feed: one Entry per item.
 */
public class ithomeParser extends FeedParser {

    public ithomeParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
