/*
 * Reads a catalog XML document with the Android pull parser and turns it into a Catalog plus lists
 * of articles, hit zones, sections, categories and enrichments, which callers read through the
 * getters once parse returns. Control goes from parse into parsePaper and then into one reader per
 * element. Each reader starts on its element's start tag and returns with the parser on that
 * element's end tag, so every enclosing loop can treat the next END_TAG it meets as its own
 * closing tag. Unknown elements are passed over whole by skipElement. Results are stored in
 * instance fields, not returned, and the top-level items are linked back to the Catalog after the
 * paper element ends.
 */
package com.velrotor.reader.model.content.parsers;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.base.utils.Utils;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.AudioTrack;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Titles;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.model.network.AudioXml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Call parse before the getters. Each getter returns null until parse has assigned its field, and
 * a list getter also returns null when the document had no element for that list.
 */
public class CatalogXmlParser {

    private static final String TAG = "CatalogXmlParser";
    // No namespaces in the xml
    private static final String NAMESPACE = null;
    /**
     * Built at the end of parsePaper from the values of the paper's children, so it stays null if
     * parse throws before that point.
     */
    private Catalog catalog = null;
    /**
     * Top-level articles from the articles element. Nested subarticles are held by their parent
     * Article and are not in this list.
     */
    private List<Article> articles = null;
    /**
     * Each list below is assigned only when its element appears under paper; an empty element such
     * as <sections/> gives an empty list rather than null.
     */
    private List<HitZone> hitZones = null;
    private List<Section> sections = null;
    private List<Category> categories = null;
    private List<Enrichment> enrichments = null;

    /**
     * Parse XML file. Handles closing of the stream
     *
     * @param in InputStream of XML file
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        // The finally block closes the stream after success and after any exception from setup or
        // parsing, so the stream cannot be reused once parse returns.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names match as plain strings, and the null
            // NAMESPACE passed to every require call means the namespace is not checked.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream and its XML
            // declaration.
            parser.setInput(in, null);
            // nextTag skips leading whitespace and stops on the root start tag, which parsePaper
            // then requires to be paper; any other root raises XmlPullParserException.
            parser.nextTag();
            parsePaper(parser);
        } finally {
            Utils.closeQuietly(in);
        }

    }

    /**
     * Exact, case-sensitive match. "Archive", or a missing type element (null), both give false.
     */
    private boolean isArchive(String paperType) {
        return "archive".equals(paperType);
    }

    /**
     * Requires the parser on <paper> and reads its children in one pass. Scalar values go into
     * locals and each list goes straight into its instance field.
     */
    private void parsePaper(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "paper");
        // These defaults of null strings and zero numbers stand for any child that is absent and
        // flow unchanged into the Catalog.
        String title = null;
        int pages = 0;
        int catalogId = 0;
        String customer = null;
        String folder = null;
        String published = null;
        int width = 0;
        int height = 0;
        int contentVersion = 0;
        String type = null;

        // Each child reader leaves the parser on its own end tag, so next() moves past it and the
        // first END_TAG this loop sees is </paper>. Text and other non-start events between
        // children are passed over by the continue. The same loop shape is used by every list and
        // record reader below.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("title")) {
                title = parseTitle(parser);
                L.debug(TAG, "Parsing " + title);
            } else if (name.equals("published")) {
                published = parsePublished(parser);
            } else if (name.equals("pages")) {
                pages = parsePages(parser);
            } else if (name.equals("customer")) {
                customer = parseCustomer(parser);
            } else if (name.equals("catalog")) {
                catalogId = parseCatalog(parser);
            } else if (name.equals("folder")) {
                folder = parseFolder(parser);
            } else if (name.equals("width")) {
                width = parseWidth(parser);
            } else if (name.equals("height")) {
                height = parseHeight(parser);
            } else if (name.equals("bytes")) {
                // The byte count is read only to consume the element; its value is discarded.
                parseBytes(parser);
            } else if (name.equals("content_version")) {
                contentVersion = parseContentVersion(parser);
            } else if (name.equals("type")) {
                type = parseType(parser);
            } else if (name.equals("articles")) {
                // Articles receive customer, catalogId and published as read so far. If <articles>
                // comes before those elements, every article and audio track is built with null or
                // 0 for them. For example, <articles> followed by <customer> leaves the customer
                // as null inside each audio key.
                articles = parseArticles(parser, customer, catalogId, published);
            } else if (name.equals("hitzones")) {
                hitZones = parseHitZones(parser);
            } else if (name.equals("sections")) {
                sections = parseSections(parser);
            } else if (name.equals("categories")) {
                categories = parseCategories(parser);
            } else if (name.equals("enrichments")) {
                enrichments = parseEnrichments(parser);
            } else {
                // Unknown children are logged and skipped together with their whole subtree, so
                // extra elements in the feed do not stop parsing.
                L.verbose(TAG, "Not parsing XML tag: " + name);
                skipElement(parser);
            }

        }
        // The Catalog is built only after all children are read, because its values may appear in
        // any order. Values the XML does not carry are passed as fixed constants, and the archive
        // flag comes from isArchive(type).
        catalog = new Catalog(-1L, customer, published, catalogId, pages, contentVersion, -1, height, width, title, folder, isArchive(type), false, "", AbstractCatalogData.PartialContent.Full.name(), 1);

        // Set catalog in each article
        if (articles != null && articles.size() > 0) {
            // Only the top-level list is walked. Subarticles nested inside an Article are not
            // given the catalog here.
            for (Article article : articles) {
                article.setCatalog(catalog);
            }
        }

        // These back-links can only run once the Catalog exists. A list that is null because its
        // element was absent is skipped, and so is an empty one.
        if (sections != null && sections.size() > 0) {
            for (Section section : sections) {
                section.setCatalog(catalog);
            }
        }

        if (hitZones != null && this.hitZones.size() > 0) {
            for (HitZone hitZone : this.hitZones) {
                hitZone.setCatalogID(catalog);
            }
        }

        if (categories != null && categories.size() > 0) {
            for (Category category : categories) {
                category.setCatalog(catalog);
            }
        }

        if (enrichments != null && enrichments.size() > 0) {
            for (Enrichment enrichment : enrichments) {
                enrichment.setCatalogID(catalog);
            }
        }

    }

    /**
     * Null until parse has reached the end of the paper element.
     */
    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Like the other single-value readers below, this requires the start tag, reads the text
     * through parseText and then requires the matching end tag. A child element inside <type> in
     * place of text therefore raises XmlPullParserException.
     */
    private String parseType(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "type");
        String type = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "type");
        return type;
    }

    /**
     * Returns 0 for an empty or non-numeric value, as parseIntContent does; parsePaper ignores the
     * result.
     */
    private int parseBytes(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "bytes");
        int bytes = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "bytes");
        return bytes;
    }

    private int parseHeight(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "height");
        int height = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "height");
        return height;
    }

    private int parseWidth(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "width");
        int width = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "width");
        return width;
    }

    private String parseFolder(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "folder");
        String folder = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "folder");
        return folder;
    }

    /**
     * The catalog element holds the numeric catalog id as plain text, not a nested structure.
     */
    private int parseCatalog(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "catalog");
        int catalog = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "catalog");
        return catalog;
    }

    private String parseCustomer(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "customer");
        String customer = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "customer");
        return customer;
    }

    private int parseContentVersion(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "content_version");
        int contentVersion = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "content_version");
        return contentVersion;
    }

    private String parsePublished(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "published");
        String published = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "published");
        return published;
    }

    private int parsePages(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "pages");
        int pages = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "pages");
        return pages;
    }

    private String parseTitle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "title");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "title");
        return title;
    }

    /**
     * Collects each <article> child in document order and skips other children. An empty
     * <articles/> gives an empty list, because next() at once returns its END_TAG.
     */
    private List<Article> parseArticles(XmlPullParser parser, String customer, int catalogId, String published) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "articles");
        List<Article> articles = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("article")) {
                articles.add(parseArticle(parser, customer, catalogId, published));
            } else {
                skipElement(parser);
            }
        }
        return articles;
    }

    private List<Section> parseSections(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "sections");
        List<Section> sections = new ArrayList<>();
        // sectionsOrder is a 1-based position counted among <section> children only, and skipped
        // elements do not advance it. For example, <section/><note/><section/> gives orders 1 and
        // 2.
        int sectionsOrder = 1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("section")) {
                sections.add(parseSection(parser, sectionsOrder));
                sectionsOrder++;
            } else {
                skipElement(parser);
            }
        }
        return sections;
    }

    /**
     * Null when the document had no sections element.
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * The attributes must be read while the parser is still on the start tag. parseText then
     * advances, after which getAttributeValue no longer refers to <section>. Missing or malformed
     * numeric attributes become 0, and the element's text becomes the title.
     */
    private Section parseSection(XmlPullParser parser, int order) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "section");
        int first = parseFirstAttribute(parser);
        int last = parseLastAttribute(parser);
        int width = parseWidthAttribute(parser);
        int height = parseHeightAttribute(parser);
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "section");
        return new Section(null, first, last, width, height, title, order);
    }

    /**
     * Same loop as parseArticles, bound to <subarticles>. It calls back into parseArticle, so a
     * nested article can hold subarticles of its own, and every level is built with the same
     * customer, catalogId and published.
     */
    private List<Article> parseSubArticles(XmlPullParser parser, String customer, int catalogId, String published) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "subarticles");
        List<Article> articles = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("article")) {
                articles.add(parseArticle(parser, customer, catalogId, published));
            } else {
                skipElement(parser);
            }
        }
        return articles;
    }

    /**
     * Null when the document had no articles element.
     */
    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Builds one Article from an <article> element. The path, z-position and type attributes are
     * read first, while the start tag is current. Child elements then fill locals, and each
     * default stands when its child is absent.
     */
    private Article parseArticle(XmlPullParser parser, String customer, int catalogId, String published) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "article");
        String refid = null;
        Titles titles = new Titles();
        String blurb = null;
        String content = null;
        String byline = null;
        // Empty-list defaults let the audio loop iterate bylines and audios without null checks.
        // images and subarticles default to null instead.
        List<Byline> bylines = Collections.emptyList();
        List<Image> images = null;
        int page = 0;
        // priority and categoryNumber keep -1 when their element is absent. An element that is
        // present but empty or non-numeric yields 0 instead, through parseIntContent.
        int priority = -1;
        String externalId = null;
        List<Article> subarticles = null;
        List<Video> videos = Collections.emptyList();
        int categoryNumber = -1;
        String categoryName = null;
        List<AudioXml> audios = Collections.emptyList();
        String articlePath = parsePathAttribute(parser);
        int articleZPosition = parseZPositionAttribute(parser);
        String type = parseTypeAttribute(parser);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("page")) {
                page = parsePage(parser);
            } else if (name.equals("refid")) {
                refid = parseRefId(parser);
            } else if (name.equals("priority")) {
                priority = parsePriority(parser);
            } else if (name.equals("external_id")) {
                externalId = parseExternalId(parser);
            } else if (name.equals("titles")) {
                titles = parseTitles(parser);
            } else if (name.equals("blurb")) {
                blurb = parseBlurb(parser);
            } else if (name.equals("content")) {
                content = parseContent(parser);
            } else if (name.equals("images")) {
                images = parseImages(parser);
            } else if (name.equals("subarticles")) {
                subarticles = parseSubArticles(parser, customer, catalogId, published);
            } else if (name.equals("bylines")) {
                // <bylines> holds structured Byline entries, while a bare <byline> holds plain
                // text. Both are kept and both feed the audio author string.
                bylines = parseBylines(parser);
            } else if (name.equals("byline")) {
                byline = parseText(parser);
            } else if (name.equals("videos")) {
                videos = parseVideos(parser);
            } else if (name.equals("category_number")) {
                categoryNumber = parseCategoryNumber(parser);
            } else if (name.equals("category_name")) {
                categoryName = parseCategoryName(parser);
            } else if (name.equals("audios")) {
                audios = parseAudios(parser);
            } else {
                skipElement(parser);
            }
        }
        String title = titles.getTitle();
        List<AudioTrack> audioTracks = new ArrayList<>();
        // Audio tracks are built only after the whole article is read, because they need refid,
        // images, bylines, title and category name, any of which may appear after <audios>.
        if (!audios.isEmpty()) {
            for (int i = 0; audios.size() > i; i++) {
                AudioXml audio = audios.get(i);
                String owner = refid;
                // The key combines customer, catalogId, the article's refid and the track's index
                // in the audios list. Two tracks of one article therefore differ only by index:
                // the first uses 0 and the second 1.
                String filePath = AudioTrack.Companion.buildKey(customer, catalogId, owner, i);
                String imageUrl;
                String thumbnailUrl;
                // Only the first image supplies artwork. With images null or empty, both URLs are
                // empty strings.
                if (images != null && !images.isEmpty()) {
                    imageUrl = images.get(0).getPreferredUrl(false);
                    // The thumbnail is a local path: the local_url_paper string resource formatted
                    // with customer and catalogId, followed by the last path segment of the image
                    // URL. For example, an image URL ending in /img/p1.jpg contributes p1.jpg.
                    String thumbnailPath = Application.getAppResources().getString(R.string.local_url_paper, customer, catalogId) + Uri.parse(imageUrl).getLastPathSegment();
                    thumbnailUrl = thumbnailPath;
                } else {
                    imageUrl = "";
                    thumbnailUrl = "";
                }

                // Each structured author is followed by one space, and then the plain byline is
                // appended. Authors Ann and Bo plus byline Cy give "Ann Bo Cy"; the authors alone
                // leave a trailing space, as in "Ann Bo ". The string comes out the same for every
                // track of the article.
                StringBuilder author = new StringBuilder();
                for (Byline byline1 : bylines) {
                    author.append(byline1.getAuthor());
                    author.append(" ");
                }
                if (byline != null && !byline.isEmpty()) {
                    author.append(byline);
                }
                // Each track takes its download URL and duration from the parsed AudioXml; the
                // byte count stored there is not passed on.
                AudioTrack audioTrack = new AudioTrack(customer, catalogId, audio.getDownloadUrl(), audio.getSeconds(), filePath, title, imageUrl, thumbnailUrl, "",
                        categoryName, page, author.toString(), published);
                audioTracks.add(audioTrack);
            }
        }
        // audioTracks is an empty list, never null, when the article had no audio; the list fields
        // left at their defaults pass through as null or empty as set above.
        Article article = new Article(-1, null, page, refid, title, articlePath, blurb, byline, content, null, titles.getSubTitle(), titles.getSuperTitle(),
                articleZPosition, externalId, images, priority, bylines, type, -1, subarticles, videos, categoryNumber, categoryName, audioTracks);
        return article;
    }

    /**
     * Collects each <audio> child in document order; an empty <audios/> gives an empty list, so
     * parseArticle builds no tracks.
     */
    private List<AudioXml> parseAudios(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "audios");
        List<AudioXml> result = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("audio")) {
                result.add(parseAudio(parser));
            } else {
                skipElement(parser);
            }
        }
        return result;
    }

    /**
     * Defaults apply when a child is absent: seconds and bytes are -1, and the download URL is an
     * empty string. bytes is read as an int and widened to long, so a value such as 3000000000
     * fails int parsing and is stored as 0.
     */
    private AudioXml parseAudio(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "audio");
        int seconds = -1;
        String downloadUrl = "";
        long bytes = -1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("seconds")) {
                seconds = parseIntElement(parser, "seconds");
            } else if (name.equals("url")) {
                downloadUrl = parseTextElement(parser, "url");
            } else if (name.equals("bytes")) {
                bytes = parseIntElement(parser, "bytes");
            } else {
                skipElement(parser);
            }
        }
        return new AudioXml(seconds, bytes, downloadUrl);
    }

    /**
     * Generic form of the single-value text readers, with the element name passed in; parseAudio
     * uses it for url.
     */
    private String parseTextElement(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, elementName);
        String result = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, elementName);
        return result;
    }

    /**
     * Generic form of the single-value int readers. Empty or non-numeric content gives 0, as in
     * parseIntContent.
     */
    private int parseIntElement(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, elementName);
        int result = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, elementName);
        return result;
    }

    /**
     * Keeps only categories whose text is non-empty; TextUtils.isEmpty also covers null. For
     * example, <category first="1"/> with no text is dropped.
     */
    private List<Category> parseCategories(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "categories");
        List<Category> categories = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("category")) {
                Category addCategory = parseCategory(parser);
                if (!TextUtils.isEmpty(addCategory.getName())) {
                    categories.add(addCategory);
                }
            } else {
                skipElement(parser);
            }
        }
        return categories;
    }

    /**
     * Null when the document had no categories element.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * The first, last and number attributes become firstPage, lastPage and order, each 0 when
     * missing or malformed. The colors attribute is passed through as read and may be null. The
     * attributes are read before parseText moves off the start tag.
     */
    private Category parseCategory(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "category");

        String name = null;
        int firstPage = parseFirstAttribute(parser);
        int lastPage = parseLastAttribute(parser);
        int order = parseNumberAttribute(parser);
        String colorHex = parseColorsAttribute(parser);

        name = parseText(parser);

        parser.require(XmlPullParser.END_TAG, NAMESPACE, "category");
        return new Category(null, firstPage, lastPage, name, colorHex, order);
    }

    private String parseCategoryName(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "category_name");
        // Trimmed, unlike the other text fields, so whitespace around the name in the feed does
        // not reach categoryName.
        String categoryName = parseText(parser).trim();
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "category_name");
        return categoryName;
    }

    private int parseCategoryNumber(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "category_number");
        int categoryNumber = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "category_number");
        return categoryNumber;
    }

    /**
     * Unlike categories, every enrichment is kept whatever its content.
     */
    private List<Enrichment> parseEnrichments(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "enrichments");
        List<Enrichment> enrichments = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("enrichment")) {
                Enrichment addEnrichment = parseEnrichment(parser);
                enrichments.add(addEnrichment);
            } else {
                skipElement(parser);
            }
        }
        return enrichments;
    }

    /**
     * Null when the document had no enrichments element.
     */
    public List<Enrichment> getEnrichments() {
        return enrichments;
    }


    /**
     * path and z-position come from the start tag before the loop advances. link stays null and
     * page stays 0 when their children are absent.
     */
    private Enrichment parseEnrichment(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "enrichment");

        String link = null;
        int page = 0;
        String path = parsePathAttribute(parser);
        int zPosition = parseZPositionAttribute(parser);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("page")) {
                page = parsePage(parser);
            } else if (name.equals("url")) {
                link = parseUrl(parser);
            } else {
                skipElement(parser);
            }
        }

        // The loop stops on the first END_TAG at this level, and this check confirms it is
        // </enrichment>. It holds because each child reader consumes its own end tag.
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "enrichment");
        Enrichment enrichment = new Enrichment(null, null, path, page, link, zPosition);
        return enrichment;

    }

    /**
     * Parsed independently of the other paper children, unlike articles, so its position under
     * paper does not matter.
     */
    private List<HitZone> parseHitZones(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "hitzones");
        List<HitZone> hitZones = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("hitzone")) {
                hitZones.add(parseHitZone(parser));
            } else {
                skipElement(parser);
            }
        }
        return hitZones;
    }

    /**
     * Null when the document had no hitzones element.
     */
    public List<HitZone> getHitZones() {
        return hitZones;
    }

    /**
     * refId stays null and page stays 0 when those children are absent. z-position is -1 when its
     * attribute is missing, and path is null.
     */
    private HitZone parseHitZone(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "hitzone");
        String refId = null;
        int page = 0;
        String path = parsePathAttribute(parser);
        int zPosition = parseZPositionAttribute(parser);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("page")) {
                page = parsePage(parser);
            } else if (name.equals("refid")) {
                refId = parseRefId(parser);
            } else {
                skipElement(parser);
            }
        }

        return new HitZone(null, refId, path, page, zPosition);
    }

    private String parseRefId(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "refid");
        String refId = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "refid");
        return refId;
    }

    /**
     * Shared by articles, enrichments and hit zones. An empty or non-numeric page gives 0.
     */
    private int parsePage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "page");
        int page = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "page");
        return page;
    }

    private List<Byline> parseBylines(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "bylines");
        List<Byline> bylines = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("byline")) {
                bylines.add(parseByline(parser));
            } else {
                skipElement(parser);
            }
        }
        return bylines;
    }

    /**
     * author and email default to empty strings, so Byline never receives null for a missing
     * child. The id is passed as -1.
     */
    private Byline parseByline(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "byline");
        String email = "";
        String name = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String getName = parser.getName();

            if (getName.equals("author")) {
                name = parseText(parser);
            } else if (getName.equals("email")) {
                email = parseText(parser);
            } else {
                skipElement(parser);
            }
        }
        return new Byline(-1, name, email);
    }

    /**
     * Each title part passes through StringHelper.clean before it is stored. Parts that are absent
     * keep the values of a fresh Titles, and the inner <title> reuses the paper-level parseTitle.
     */
    private Titles parseTitles(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "titles");
        Titles titles = new Titles();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("supertitle")) {
                titles.setSuperTitle(StringHelper.clean(parseSupertitle(parser)));
            } else if (name.equals("title")) {
                titles.setTitle(StringHelper.clean(parseTitle(parser)));
            } else if (name.equals("subtitle")) {
                titles.setSubTitle(StringHelper.clean(parseSubtitle(parser)));
            } else {
                skipElement(parser);
            }
        }
        return titles;
    }

    private String parseSupertitle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "supertitle");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "supertitle");
        return title;
    }

    private String parseSubtitle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "subtitle");
        String title = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "subtitle");
        return title;
    }

    private List<Video> parseVideos(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "videos");
        List<Video> videos = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("video")) {
                videos.add(parseVideo(parser));
            } else {
                skipElement(parser);
            }
        }
        return videos;
    }

    /**
     * videoUrl and posterUrl stay null when their children are missing; the id is passed as -1.
     */
    private Video parseVideo(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "video");
        String videoUrl = null;
        String posterUrl = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("video_url")) {
                videoUrl = parseVideoUrl(parser);
            } else if (name.equals("poster_url")) {
                posterUrl = parsePosterUrl(parser);
            } else {
                skipElement(parser);
            }
        }
        return new Video(-1, videoUrl, posterUrl);
    }

    private String parseVideoUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "video_url");
        String videoUrl = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "video_url");
        return videoUrl;
    }

    private String parsePosterUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "poster_url");
        String posterUrl = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "poster_url");
        return posterUrl;
    }

    private int parsePriority(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "priority");
        int priority = parseIntContent(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "priority");
        return priority;
    }

    private String parseBlurb(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "blurb");
        String blurb = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "blurb");
        return blurb;
    }

    private String parseExternalId(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "external_id");
        String externalId = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "external_id");
        return externalId;
    }

    /**
     * In parseArticle, images is null when <images> is missing but an empty list when <images/> is
     * present, and the audio block handles both cases.
     */
    private List<Image> parseImages(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "images");
        List<Image> images = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("image")) {
                images.add(parseImage(parser));
            } else {
                skipElement(parser);
            }
        }
        return images;
    }

    /**
     * width, height and type are attributes of <image> and are read before the loop leaves the
     * start tag. Child text fills the medium and large URLs, caption and cutline, each null when
     * absent.
     */
    private Image parseImage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "image");
        String imageLarge = null;
        String imageMedium = null;
        int width = 0;
        int height = 0;
        String type = null;
        String cutline = null;
        String caption = null;
        width = parseWidthAttribute(parser);
        height = parseHeightAttribute(parser);
        type = parseImageType(parser);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("medium")) {
                imageMedium = parseMedium(parser);
            } else if (name.equals("large")) {
                imageLarge = parseLarge(parser);
            } else if (name.equals("cutline")) {
                cutline = parseCutline(parser);
            } else if (name.equals("caption")) {
                caption = parseCaption(parser);
            } else {
                skipElement(parser);
            }
        }
        Image result = new Image(null, imageMedium, imageLarge, caption, width, height, type);
        return result;
    }

    private String parseCaption(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "caption");
        String caption = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "caption");
        return caption;
    }

    private String parseCutline(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "cutline");
        String cutline = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "cutline");
        return cutline;
    }

    private String parseLarge(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "large");
        String url = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "large");
        return url;
    }

    private String parseMedium(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "medium");
        String url = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "medium");
        return url;
    }

    private String parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "content");
        String content = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "content");
        return content;
    }

    private String parseUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "url");
        String link = parseText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "url");
        return link;
    }

    /**
     * The int attribute readers below share one rule: a missing or empty attribute gives 0, and a
     * non-numeric one is logged and gives 0. For example, first="12" gives 12 and first="x" gives
     * 0.
     */
    private int parseFirstAttribute(XmlPullParser parser) {
        String valueStr = parser.getAttributeValue(null, "first");
        int value = 0;
        if (valueStr != null && valueStr.length() > 0) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse width: " + valueStr);
            }
        }
        return value;
    }

    private int parseLastAttribute(XmlPullParser parser) {
        String valueStr = parser.getAttributeValue(null, "last");
        int value = 0;
        if (valueStr != null && valueStr.length() > 0) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse width: " + valueStr);
            }
        }
        return value;
    }

    private int parseWidthAttribute(XmlPullParser parser) {
        String valueStr = parser.getAttributeValue(null, "width");
        int value = 0;
        if (valueStr != null && valueStr.length() > 0) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse width: " + valueStr);
            }
        }
        return value;
    }

    private int parseHeightAttribute(XmlPullParser parser) {
        String valueStr = parser.getAttributeValue(null, "height");
        int value = 0;
        if (valueStr != null && valueStr.length() > 0) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse height: " + valueStr);
            }
        }
        return value;
    }

    /**
     * Supplies the category order, 0 when missing or malformed.
     */
    private int parseNumberAttribute(XmlPullParser parser) {
        String valueStr = parser.getAttributeValue(null, "number");
        int value = 0;
        if (valueStr != null && valueStr.length() > 0) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse number: " + valueStr);
            }
        }
        return value;
    }

    /**
     * Returned as read, including null when the attribute is absent.
     */
    private String parseColorsAttribute(XmlPullParser parser) {
        String colorCodes = parser.getAttributeValue(null, "colors");
        return colorCodes;
    }

    /**
     * Null when the element has no path attribute.
     */
    private String parsePathAttribute(XmlPullParser parser) {
        return parser.getAttributeValue(null, "path");
    }

    /**
     * Defaults to -1 rather than 0, so an absent z-position differs from an explicit 0. A
     * malformed value also stays -1 after the warning.
     */
    private int parseZPositionAttribute(XmlPullParser parser) {
        int value = -1;
        String valueStr = parser.getAttributeValue(null, "z-position");
        if (valueStr != null && valueStr.length() > 0) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                L.warn(TAG, "Unable to parse z-position: " + valueStr);
            }
        }
        return value;
    }

    /**
     * Null when the element has no type attribute; the Article receives it unchanged.
     */
    private String parseTypeAttribute(XmlPullParser parser) {
        return parser.getAttributeValue(null, "type");
    }

    /**
     * Falls back to articleimage when the attribute is absent or empty, so every parsed Image gets
     * a non-empty type.
     */
    private String parseImageType(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        if (type == null || type.length() <= 0) {
            type = "articleimage";
        }
        return type;
    }

    /**
     * Expects the parser on a start tag. For text content it returns the text and nextTag moves on
     * to the end tag. For an empty element next() already lands on the end tag, so "" comes back
     * and the caller's require(END_TAG) still holds. When the element holds a child element or
     * mixed content, the cursor is left elsewhere and the following nextTag or require throws.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Same cursor handling as parseText. An empty element gives 0, and text that Integer.parseInt
     * rejects is logged and gives 0. For example, "42" gives 42, while " 42 " with spaces and
     * "4.2" both give 0.
     */
    private int parseIntContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        int result = 0;
        if (parser.next() == XmlPullParser.TEXT) {
            String value = parser.getText();
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException numberFormatException) {
                L.error(TAG, "Unable to parse " + value + " as an int", numberFormatException);
            }
            // nextTag runs even after a failed conversion, so the cursor still ends on the end tag
            // the caller requires.
            parser.nextTag();
        }
        return result;

    }


    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag; from any other event the depth count would not match the
        // element being skipped.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until it returns to zero, leaving the parser on the matching end tag as
        // the element readers do, so the caller's loop stays in step. For example, on
        // <x><y/><z>t</z></x> the depth goes 1, 2, 1, 2, 1, 0 and stops on </x>; text events leave
        // it unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
