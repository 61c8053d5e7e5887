package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the PhoneArena RSS 2.0 feed: one Entry per item.
 */
public class PhoneArenaParser extends FeedParser {

    public PhoneArenaParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
