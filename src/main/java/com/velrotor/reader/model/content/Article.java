package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.util.SparseArray;

import com.velrotor.reader.base.model.Container;
import com.velrotor.reader.base.utils.StringHelper;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.template.evaluator.Evaluable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An article on one page of a catalog. Images get a back link on construction. Bylines, videos and
 * audio tracks not passed in are loaded from the database on first access.
 */
public class Article extends Zone implements Container, SearchResult, Evaluable {

    private static final long serialVersionUID = -6901131326863368613L;

    private Catalog catalog;
    private final String supertitle;
    private final String title;
    private final String subtitle;
    private final String blurb;
    private final String byLine;
    private final String content;
    private String extra;
    private final int priority;
    private int articleID;
    private List<Image> images;
    private List<Byline> bylines;

    private final String externalId;
    private String type;
    private int parentArticleId;
    private List<Article> subArticles;
    private List<Video> videos;
    private final int categoryNumber;
    private String categoryName;

    private List<AudioTrack> audioTracks;

    private String[] query = null;

    /**
     * Orientation tolerance. An image is portrait only when its height exceeds 1.1 times its
     * width: 100x120 is portrait, 100x105 is square.
     */
    private final float imageOrientationFactor = 1.1f;

    public String getContent() {
        return content;
    }

    /**
     * Orders by catalog publication value descending, then page ascending, then refId. Publication
     * values compare as strings, so they sort by date only if their format sorts that way. A null
     * on either side compares as equal.
     */
    public static class PublishedPageRefComparator implements Comparator<Article> {

        /**
         * Later issues come first, then earlier pages, then refids in natural order
         */
        @Override
        public int compare(Article article, Article article2) {
            if (article != null && article2 != null) {
                if (!article.getTitle4().equals(article2.getTitle4())) {
                    return article2.getTitle4().compareTo(article.getTitle4());
                } else {
                    if (article.getPage() != article2.getPage()) {
                        return article.getPage() - article2.getPage();
                    } else {
                        return article.getRefId().compareTo(article2.getRefId());
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Sort articles by page and priority
     */
    public static class PageAndPriorityComparator implements Comparator<Article> {

        /**
         * The order of the compare is: earlier pages come first, then higher priority numbers come first
         */
        @Override
        public int compare(Article article, Article article2) {
            if (article != null && article2 != null) {
                if (article.getPage() != article2.getPage()) {
                    return article.getPage() - article2.getPage();
                } else {
                    return article2.getPriority() - article.getPriority();
                }
            }
            // A null on either side compares as equal, so nulls are not gathered at either end.
            return 0;
        }
    }

    /**
     * Sort articles by priority
     */
    public static class PriorityComparator implements Comparator<Article> {

        @Override
        public int compare(final Article lhs, final Article rhs) {
            if (lhs != null && rhs != null) {
                // Higher priority first. A null on either side compares as equal.
                return rhs.getPriority() - lhs.getPriority();
            } else {
                return 0;
            }
        }
    }

    /**
     * A new article
     */
    public Article(final int articleID, final Catalog catalog, final int page, final String refId, final String title,
                   final String path, final String blurb, final String byLine, final String content, final String extra,
                   final String subtitle, final String supertitle, final int zPosition, final String externalId,
                   List<Image> images, final int priority, List<Byline> bylines, String type,
                   int parentArticleId, List<Article> subArticles, List<Video> videos,
                   int categoryNumber, String categoryName, List<AudioTrack> audioTracks) {
        super(refId, path, page, zPosition);
        this.articleID = articleID;
        this.catalog = catalog;
        this.supertitle = supertitle;
        this.title = title;
        this.subtitle = subtitle;
        this.blurb = blurb;
        this.byLine = byLine;
        this.content = content;
        // Extra is never null, so insert and search rows always get a string for it.
        this.extra = extra != null ? extra : "";
        this.externalId = externalId;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // here.
        this.images = images;
        this.priority = priority;
        this.bylines = bylines;
        this.type = type;
        this.parentArticleId = parentArticleId;
        this.subArticles = subArticles;
        this.videos = videos;
        this.categoryNumber = categoryNumber;
        this.categoryName = categoryName;
        this.audioTracks = audioTracks;

        if (images != null) {
            // Link every image back to this article
            for (Image image : images) {
                image.setArticle(this);
            }
        }
    }

    /**
     * Create series of strings available descriptions of all pictures.
     *
     * @return String - all concatenated descriptions of all pictures.
     */
    private String buildImageCaptions() {
        // Each caption is followed by a space: captions "A" and "B" give "A B ".
        String ret = "";
        final List<Image> imagesList = getImagesOrEmpty();
        if (imagesList != null) {
            for (Image i : imagesList) {
                ret += i.getCaption() + " ";
            }
        }
        return ret;
    }

    /**
     * Wraps every occurrence of the query terms in a search hit span.
     */
    private String highlightSearchHits(String in) {

        if (in == null) {
            return "";
        }
        if (query == null || query.length == 0) {
            return in;
        }

        // Find all the matches
        SparseArray<String> hits = findSearchHits(in);

        // Construct hit style text
        String hitEnd = null;
        StringBuilder out = new StringBuilder();
        int hitCharCount = 0;

        // Example: text "cat" with query {"a"} gives hits {1:"a"} and output "c<span
        // class="search_hit">a</span>t". Matching is case-sensitive.
        for (int i = 0; i < in.length(); i++) {
            String hitStart = hits.get(i);	// is there a new hit here?
            if (hitStart != null) {
                // A new hit start at this point
                out.append("<span class=\"search_hit\">");
                hitEnd = hitStart;
                hitCharCount = 0;
            }
            out.append(in.charAt(i));
            if (hitEnd != null) {
                hitCharCount++;		// we are in a hit where all chars should be highlighted, count
                if (hitCharCount == hitEnd.length()) {
                    // The last char of the hit was handled
                    out.append("</span>");
                    hitEnd = null;
                }
            }
        }

        return out.toString();
    }

    /**
     * Find positions of all queries in text.
     *
     * @return a SparseArray where key is the position and the value is the text that matched.
     */
    private SparseArray<String> findSearchHits(String text) {
        SparseArray<String> hitsHtml = new SparseArray<String>();
        // Terms are taken in query order. If two terms start at the same index, the later term's
        // entry replaces the earlier one.
        for (String q : query) {
            boolean first = true;
            int index = 0;
            while (index != -1) {
                if (first) {
                    first = false;
                } else {
                    // Each new search starts one past the previous hit, so overlapping matches
                    // count: "aa" in "aaa" hits at 0 and 1.
                    index++;
                }
                String search = q;
                index = text.indexOf(search, index);
                if (index != -1) {
                    hitsHtml.append(index, search);
                }
            }
        }
        return hitsHtml;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        // The catalog must be set, because its row id is written as catalogID. Images, bylines,
        // videos, audio tracks and articleID are not part of this row.
        values.put("catalogID", catalog.getCatalogID());
        values.put("page", page);
        values.put("refid", refID);
        values.put("title", title);
        values.put("path", path);
        values.put("blurb", blurb);
        values.put("byline", byLine);
        values.put("content", content);
        values.put("extra", extra);
        values.put("subtitle", subtitle);
        values.put("supertitle", supertitle);
        values.put("z_position", zPosition);
        values.put("external_id", externalId);
        values.put("priority", priority);
        values.put("type", type);
        values.put("parent_article", parentArticleId);
        values.put("category_number", categoryNumber);
        values.put("category_name", categoryName);
        return values;
    }

    @Override
    public String getTableName() {
        return "articles";
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getTitle() {
        // Search hits are wrapped before toDisplayText is applied.
        return StringHelper.toDisplayText(highlightSearchHits(title));
    }

    public List<Image> getPortraitImages() {
        if (images != null) {
            List<Image> portrait = new ArrayList<Image>(images.size());
            for (Image image : images) {
                // Width 100 and height 120 gives 110 < 120, so the image is portrait.
                if (image.getWidth() * imageOrientationFactor < image.getHeight()) {
                    portrait.add(image);
                }
            }
            return portrait;
        }
        // Returns null, not empty, when no image list is set. The count methods turn that into 0.
        return null;
    }

    public int getArticleID() {
        return articleID;
    }

    public List<AudioTrack> getAudioTracks() {
        if (audioTracks == null) {
            // Loaded by articleID on first call. If the lookup returns null, it runs again on the
            // next call.
            audioTracks = DatabaseHelper.getInstance().getAudioTracks(articleID);
        }
        return audioTracks;
    }

    public String getHighlightedBlurb() {
        return highlightSearchHits(blurb);
    }

    public String getByLine() {
        return byLine;
    }

    public List<Byline> getBylines() {
        if (bylines == null) {
            bylines = DatabaseHelper.getInstance().getBylines(articleID);
        }
        return bylines;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryNumber() {
        return categoryNumber;
    }

    public String getHighlightedContent() {
        return highlightSearchHits(content);
    }

    public String getExternalId() {
        return externalId;
    }

    public String getCatalogFolder() {
        return catalog.getFolderID();
    }

    public List<Image> getImagesOrEmpty() {
        // When no list is set this returns a fresh empty list, so adding to it does not attach
        // images to the article.
        return images == null ? new ArrayList<>() : images;
    }

    public List<Image> getLandscapeImages() {
        if (images != null) {
            List<Image> landscape = new ArrayList<Image>(images.size());
            for (Image image : images) {
                // Height 100 and width 120 gives 110 < 120, so the image is landscape.
                if (image.getHeight() * imageOrientationFactor < image.getWidth()) {
                    landscape.add(image);
                }
            }
            return landscape;
        }
        return null;
    }

    public List<Image> getSquareImages() {
        if (images != null) {
            List<Image> square = new ArrayList<Image>(images.size());
            for (Image image : images) {
                // A height/width ratio between 1/1.1 (about 0.909) and 1.1 counts as square. With
                // the portrait and landscape tests, this puts each image in one of three bands.
                float imageRatio = image.getHeight() / (float) image.getWidth();
                if (imageRatio <= imageOrientationFactor && imageRatio >= (1 / imageOrientationFactor)) {
                    square.add(image);
                }
            }
            return square;
        }
        return null;
    }

    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    /**
     * Create ContentValues for inserting the article data in the articles database with a specified article_id
     */
    public ContentValues toContentValuesWithArticleId(long article_id) {
        // This is a search-text row: every text field goes through toSearchText, and all image
        // captions are folded into one column.
        ContentValues values = new ContentValues();
        values.put("article_id", article_id);
        values.put("catalogID", catalog.getCatalogID());
        values.put("title", StringHelper.toSearchText(title));
        values.put("blurb", StringHelper.toSearchText(blurb));
        values.put("byline", StringHelper.toSearchText(byLine));
        values.put("content", StringHelper.toSearchText(content));
        values.put("extra", StringHelper.toSearchText(extra));
        values.put("subtitle", StringHelper.toSearchText(subtitle));
        values.put("supertitle", StringHelper.toSearchText(supertitle));
        values.put("image_captions", StringHelper.toSearchText(buildImageCaptions()));
        return values;
    }

    public void setParentArticleId(int parentArticleId) {
        this.parentArticleId = parentArticleId;
    }

    public void setSubArticles(List<Article> subArticles) {
        this.subArticles = subArticles;
    }

    /**
     * Create ContentValues for inserting the article data in the articles database with a specified catalog id
     */
    public ContentValues toContentValuesWithCatalogId(long article_id, int catalog_id) {
        // Same as toContentValuesWithArticleId, but the catalog id is given, so the catalog field
        // does not need to be set.
        ContentValues values = new ContentValues();
        values.put("article_id", article_id);
        values.put("catalogID", catalog_id);
        values.put("title", StringHelper.toSearchText(title));
        values.put("blurb", StringHelper.toSearchText(blurb));
        values.put("byline", StringHelper.toSearchText(byLine));
        values.put("content", StringHelper.toSearchText(content));
        values.put("extra", StringHelper.toSearchText(extra));
        values.put("subtitle", StringHelper.toSearchText(subtitle));
        values.put("supertitle", StringHelper.toSearchText(supertitle));
        values.put("image_captions", StringHelper.toSearchText(buildImageCaptions()));
        return values;
    }

    public void setQuery(String[] query) {
        this.query = query;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void setBylines(List<Byline> bylines) {
        this.bylines = bylines;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Article)) {
            return false;
        }

        Article a = (Article) o;

        // Identity is articleID plus refID, and this side's refID must be non-null.
        return articleID == a.articleID && refID.equals(a.refID);
    }

    @Override
    public int getContentLength() {
        // While a query is set, this length includes the highlight span markup.
        return getHighlightedContent().length();
    }

    @Override
    public int getImageCount() {
        return getImagesOrEmpty().size();
    }

    @Override
    public int getLandscapeImageCount() {
        final List<Image> landscape = getLandscapeImages();
        return landscape == null ? 0 : landscape.size();
    }

    @Override
    public int getPortraitImageCount() {
        final List<Image> portrait = getPortraitImages();
        return portrait == null ? 0 : portrait.size();
    }

    public String getSupertitle() {
        return StringHelper.toDisplayText(highlightSearchHits(supertitle));
    }

    public String getSubtitle() {
        return StringHelper.toDisplayText(highlightSearchHits(subtitle));
    }

    @Override
    public String getTitle4() {
        return catalog.getPublished();
    }

    @Override
    public int getArticleId() {
        // Returns the catalog number, not articleID. Read status is keyed by this number plus
        // refId.
        return catalog.getCatalog();
    }

    @Override
    public String getCustomer() {
        return catalog.getCustomer();
    }

    public void markAsRead() {

        ArticleStatusHelper.markRead(getArticleId(), getRefId());
    }

    public boolean isRead() {
        return ArticleStatusHelper.isArticleRead(getArticleId(), getRefId());
    }

    public String getType() {
        return type;
    }

    public List<Article> getSubArticles() {
        return subArticles;
    }

    public List<Video> getVideos() {
        if (videos == null) {
            videos = DatabaseHelper.getInstance().getVideos(articleID);
        }
        return videos;
    }

    @Override
    public String toString() {
        return "Article (" + (catalog != null ? catalog.getCatalogID() : "no catalog") + "): page " + page + ", refID: '" + refID + "', Title: '" +
                title + "', path: '" + path + "'";
    }
}
