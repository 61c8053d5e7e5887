package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the leiphone RSS 2.0 feed: one Entry per item.
 */
public class leiphoneParser extends FeedParser {

    public leiphoneParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
