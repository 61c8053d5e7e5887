/*
 * parse walks the pull events and hands each start of the site's item element to readItem.
 * readItem consumes everything up to that element's own end tag and returns with the parser there,
 * so parse carries on after the item and never treats a nested tag as a new item. Inside an item,
 * readText takes an element's trimmed text, and firstImage finds a picture in the item's HTML when
 * no media element names one. Elements outside items, such as a channel title, are passed over.
 */
package com.dorlavan.android.feedtech.Parsers;

import android.util.Xml;

import com.dorlavan.android.feedtech.Utilities.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a news feed into one Entry per item, in feed order. The RSS 2.0 and Atom elements that the
 * lists need are read alike; a site's parser names the element that holds one item. A missing
 * field is "", never null.
 */
public abstract class FeedParser {

    private static final Pattern IMG_SRC =
            Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final String itemTag;

    protected FeedParser(String itemTag) {
        this.itemTag = itemTag;
    }

    public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, names keep their prefix as written, so readItem's switch can match
        // "media:content" and "content:encoded" literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        List<Entry> entries = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && itemTag.equals(parser.getName())) {
                entries.add(readItem(parser));
            }
        }
        return entries;
    }

    private Entry readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The item's children end deeper than this, so the loop stops only at the item's own end
        // tag. Unhandled elements such as media:group are walked into, not skipped, so their
        // children are still read.
        int depth = parser.getDepth();
        String title = "", link = "", summary = "", mediaUrl = "", description = "", content = "";
        boolean alternateLink = false;
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // A feed that stops inside an item is reported as the XmlPullParserException that
            // parse already declares.
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Feed ends inside an item");
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "title":
                    title = readText(parser);
                    break;
                case "link":
                    String href = parser.getAttributeValue(null, "href");
                    if (href == null) {
                        link = readText(parser);
                    } else {
                        // Atom: the alternate link is the story; any other link serves until one comes.
                        String rel = parser.getAttributeValue(null, "rel");
                        boolean alternate = rel == null || "alternate".equals(rel);
                        // Trace: rel="replies" first sets the link, with alternateLink false; a
                        // later rel="alternate" replaces it, and nothing replaces that. With no
                        // alternate, the first href stays, as rel="related" does over a later
                        // rel="enclosure".
                        if (link.isEmpty() || alternate && !alternateLink) {
                            link = href;
                            alternateLink = alternate;
                        }
                    }
                    break;
                case "description":
                    description = readText(parser);
                    // A later summary element still overrides this; description is also kept apart
                    // for the image search.
                    summary = description;
                    break;
                case "summary":
                    summary = readText(parser);
                    break;
                case "content":
                case "content:encoded":
                    content = readText(parser);
                    // Atom content fills the summary only while none is set, and a later summary
                    // or description overwrites it; RSS content:encoded never becomes the summary.
                    if (summary.isEmpty() && "content".equals(name)) {
                        summary = content;
                    }
                    break;
                case "enclosure":
                case "media:content":
                case "media:thumbnail":
                    String url = parser.getAttributeValue(null, "url");
                    // The first of these with a url attribute wins; an Atom link rel="enclosure"
                    // goes through the link case instead.
                    if (mediaUrl.isEmpty() && url != null) {
                        mediaUrl = url;
                    }
                    break;
                default:
                    break;
            }
        }
        // Media beats HTML: an item with both an enclosure and an <img> in its description keeps
        // the enclosure's url.
        String imageUrl = mediaUrl.isEmpty() ? firstImage(description + content) : mediaUrl;
        return new Entry(title, link, imageUrl, summary);
    }

    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextText needs text-only content and leaves the parser on the element's end tag, which
        // readItem's loop then steps past.
        return parser.nextText().trim();
    }

    private static String firstImage(String html) {
        Matcher matcher = IMG_SRC.matcher(html);
        return matcher.find() ? matcher.group(1) : "";
    }
}
