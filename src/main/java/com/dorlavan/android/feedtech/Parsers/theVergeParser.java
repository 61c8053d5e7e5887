package com.dorlavan.android.feedtech.Parsers;

/**
 * Reads The Verge's Atom feed: one Entry per entry element.
 */
public class theVergeParser extends FeedParser {

    public theVergeParser() {
        // entry is the Atom element holding one story.
        super("entry");
    }
}
