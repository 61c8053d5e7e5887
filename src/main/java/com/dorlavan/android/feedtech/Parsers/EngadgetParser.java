package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the Engadget RSS 2.0 feed: one Entry per item.
 */
public class EngadgetParser extends FeedParser {

    public EngadgetParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
