package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads the AndroidAuthority RSS 2.0 feed: one Entry per item.
 */
public class AndroidAuthorityParser extends FeedParser {

    public AndroidAuthorityParser() {
        // item is the RSS 2.0 element holding one story.
        super("item");
    }
}
