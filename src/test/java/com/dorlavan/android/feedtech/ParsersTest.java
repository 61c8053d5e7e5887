/*
 * Feeds the site parsers both the sample feeds and small inline feeds, and checks the Entry fields
 * that come out. The tests cover the item count and first item of each site, the order in which
 * image sources are tried, how Atom chooses its link and summary, and that broken XML throws.
 */
package com.dorlavan.android.feedtech;

import static org.junit.Assert.assertEquals;

import com.dorlavan.android.feedtech.Parsers.AndroidAuthorityParser;
import com.dorlavan.android.feedtech.Parsers.EngadgetParser;
import com.dorlavan.android.feedtech.Parsers.FeedParser;
import com.dorlavan.android.feedtech.Parsers.PhoneArenaParser;
import com.dorlavan.android.feedtech.Parsers.geekparkParser;
import com.dorlavan.android.feedtech.Parsers.ithomeParser;
import com.dorlavan.android.feedtech.Parsers.krParser;
import com.dorlavan.android.feedtech.Parsers.leiphoneParser;
import com.dorlavan.android.feedtech.Parsers.sspaiParser;
import com.dorlavan.android.feedtech.Parsers.theVergeParser;
import com.dorlavan.android.feedtech.Utilities.Entry;
import com.dorlavan.android.feedtech.stubs.FeedSiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void eachSitesParserReadsItsSampleFeed() throws Exception {
        // Each row holds the parser, the sample file, the item count, and the first entry's title,
        // link and image URL; "" as the image means the first item has neither a media element nor
        // an <img> in its description or content.
        Object[][] sites = {
                {new AndroidAuthorityParser(), "AndroidAuthority.xml", 2,
                        "Five battery settings worth changing today",
                        "http://www.androidauthority.com/battery-settings-101/",
                        "http://www.androidauthority.com/images/battery-settings.jpg"},
                {new EngadgetParser(), "Engadget.xml", 3,
                        "A folding laptop that fits in a coat pocket",
                        "http://www.engadget.com/2017/05/02/folding-laptop/",
                        "http://www.engadget.com/media/folding-laptop.jpg"},
                {new PhoneArenaParser(), "PhoneArena.xml", 2,
                        "Which phones get the next system update first",
                        "http://www.phonearena.com/news/next-update-list_id101", ""},
                {new theVergeParser(), "theVerge.xml", 2,
                        "The smart speaker that reads the morning paper",
                        "http://www.theverge.com/2017/5/2/101/smart-speaker-newspaper",
                        "http://www.theverge.com/images/smart-speaker.jpg"},
                {new geekparkParser(), "geekpark.xml", 2, "一款能折叠的电动自行车",
                        "http://www.geekpark.net/topics/201",
                        "http://www.geekpark.net/uploads/folding-bike.jpg"},
                {new ithomeParser(), "ithome.xml", 2, "新款笔记本电脑开始预售",
                        "http://www.ithome.com/html/it/301.htm", ""},
                {new krParser(), "kr.xml", 2, "一家做无人配送的公司完成新一轮融资",
                        "http://www.36kr.com/p/401.html", ""},
                {new leiphoneParser(), "leiphone.xml", 2, "语音助手学会了方言",
                        "http://www.leiphone.com/news/201705/501.html",
                        "http://www.leiphone.com/uploads/dialect.png"},
                {new sspaiParser(), "sspai.xml", 2, "用快捷指令整理照片", "http://sspai.com/post/601",
                        "http://sspai.com/attachments/photo-shortcuts.jpg"},
        };
        for (Object[] site : sites) {
            List<Entry> entries;
            // Each sample is read straight from FeedSiteServer.FEEDS, with no network involved.
            try (InputStream in = Files.newInputStream(FeedSiteServer.FEEDS.resolve((String) site[1]))) {
                entries = ((FeedParser) site[0]).parse(in);
            }
            assertEquals((String) site[1], site[2], entries.size());
            // subList(0, 3) compares title, link and image; the summary is not checked here.
            assertEquals(Arrays.asList(site[3], site[4], site[5]), fields(entries.get(0)).subList(0, 3));
        }
    }

    @Test
    public void imageComesFromAMediaElementThenAnImgInTheHtmlElseIsEmpty() throws Exception {
        // One item per image rule: a has both an escaped <img> in its description and an
        // enclosure, and the enclosure wins; b's media:content sits inside media:group and is
        // still found; c uses media:thumbnail; d has upper-case IMG and SRC with single quotes; e
        // has its image only in content:encoded; f has none. With namespace processing off, the
        // xmlns declarations are read as plain attributes.
        List<Entry> entries = parse(new EngadgetParser(), "<rss version=\"2.0\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
                + "<channel><title>Feed</title>"
                + "<item><title>a</title><description>&lt;img src=\"http://x/in-text.jpg\"&gt;</description>"
                + "<enclosure url=\"http://x/enclosure.jpg\" type=\"image/jpeg\"/></item>"
                + "<item><title>b</title><media:group><media:content url=\"http://x/media.jpg\"/></media:group></item>"
                + "<item><title>c</title><media:thumbnail url=\"http://x/thumb.jpg\"/></item>"
                + "<item><title>d</title><description><![CDATA[<p>text <IMG alt='' SRC='http://x/desc.jpg'></p>]]></description></item>"
                + "<item><title>e</title><content:encoded><![CDATA[<img src=\"http://x/encoded.jpg\" />]]></content:encoded></item>"
                + "<item><description>no picture</description></item>"
                + "</channel></rss>");
        List<String> images = new ArrayList<>();
        for (Entry entry : entries) {
            images.add(entry.imageUrl);
        }
        assertEquals(Arrays.asList("http://x/enclosure.jpg", "http://x/media.jpg", "http://x/thumb.jpg",
                "http://x/desc.jpg", "http://x/encoded.jpg", ""), images);
        // Item f has no title, link or image, and each is "" rather than null; its description
        // becomes the summary.
        assertEquals(Arrays.asList("", "", "", "no picture"), fields(entries.get(5)));
    }

    @Test
    public void atomTakesTheAlternateLinksHrefElseTheFirstAndItsSummaryOrContent() throws Exception {
        // The feed-level self link lies outside every entry, so it is ignored.
        List<Entry> entries = parse(new theVergeParser(), "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Feed</title><link rel=\"self\" href=\"http://x/feed\"/>"
                + "<entry><title>a</title><link rel=\"replies\" href=\"http://x/a/comments\"/>"
                + "<link rel=\"alternate\" href=\"http://x/a\"/><summary>short</summary>"
                + "<content type=\"html\">&lt;p&gt;long&lt;/p&gt;</content></entry>"
                + "<entry><title>b</title><link rel=\"related\" href=\"http://x/b\"/>"
                + "<link rel=\"enclosure\" href=\"http://x/b.mp3\"/><content type=\"html\">body</content></entry>"
                + "</feed>");
        // In a, the replies link gives way to the alternate, and the summary comes before the
        // content, so it stays. The image is "" because an Atom summary is not searched and the
        // content holds no <img>.
        assertEquals(Arrays.asList("a", "http://x/a", "", "short"), fields(entries.get(0)));
        // Entry b has no alternate, so its first link, rel="related", stays, and the
        // rel="enclosure" link does not become a picture; with no summary, the content fills it.
        assertEquals(Arrays.asList("b", "http://x/b", "", "body"), fields(entries.get(1)));
    }

    @Test(expected = XmlPullParserException.class)
    public void malformedXmlThrows() throws Exception {
        // </channel> closes while <link> and <item> are still open, so the XML is not well formed.
        parse(new EngadgetParser(), "<rss><channel><item><title>cut</title><link>http://x/</channel></rss>");
    }

    private static List<Entry> parse(FeedParser parser, String feed) throws XmlPullParserException, IOException {
        // The feed is passed in as UTF-8 bytes with no encoding named, leaving the parser to
        // detect it.
        return parser.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> fields(Entry entry) {
        // The fields come in the order title, link, imageUrl, summary, which the subList(0, 3)
        // above relies on.
        return Arrays.asList(entry.title, entry.link, entry.imageUrl, entry.summary);
    }
}
