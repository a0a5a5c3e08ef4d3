/*
 * Binds kiosk list cards to their view holders by handing each card kind to a helper. The
 * constructor builds the front-page, sections, article-teaser and cover-image helpers once, and
 * all of them share the same activity and provisional item. The appendix helper is instead created
 * on each bind call, with the item list passed to that call. Teaser cards are looked up by adapter
 * position in the teaser list given at construction.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;
import com.velrotor.reader.ui.CoverImageCardHelper;

import java.util.List;

public class KioskContentFactory {

    private final BaseActivity activity;
    private final ProvisionalKt.ProvisionalItem provisionalItem;
    private final List<Teaser> teasers;
    private final FrontPageCardHelper frontPageCardHelper;
    private final SectionsCardHelper sectionsCardHelper;
    private final ArticleTeaserCardHelper articleTeaserCardHelper;
    private final CoverImageCardHelper coverImageCardHelper;

    public KioskContentFactory(BaseActivity activity, ProvisionalKt.ProvisionalItem provisionalItem, List<Teaser> teasers) {
        this.activity = activity;
        this.provisionalItem = provisionalItem;
        this.teasers = teasers;

        frontPageCardHelper = new FrontPageCardHelper(activity, provisionalItem);
        sectionsCardHelper = new SectionsCardHelper(activity, provisionalItem);
        articleTeaserCardHelper = new ArticleTeaserCardHelper(activity, provisionalItem);
        coverImageCardHelper = new CoverImageCardHelper(activity, provisionalItem);
    }

    public void bindArticleTeaser(int position, final TeaserCardViewHolder cardViewHolder) {
        // A position at or past the end of the teaser list gives null rather than an exception.
        // For example, with 5 teasers, position 5 passes null to the helper.
        Teaser teaser = position < this.teasers.size() ? this.teasers.get(position) : null;
        articleTeaserCardHelper.bindTeaser(teaser, cardViewHolder);
    }

    /**
     * Uses the same position lookup as bindArticleTeaser but only reapplies the read dimming, so
     * the rest of the card stays as it was bound.
     */
    public void updateArticleTeaser(int position, final TeaserCardViewHolder cardViewHolder) {
        Teaser teaser = position < this.teasers.size() ? teasers.get(position) : null;
        articleTeaserCardHelper.applyReadDimming(teaser, cardViewHolder);
    }

    public void bindCoverImage(Teaser coverImage, final CoverImageCardViewHolder viewHolder) {
        if (coverImage != null) {
            coverImageCardHelper.bind(coverImage, viewHolder);
        }
    }

    public void bindSectionsCard(final FrontPageCardViewHolder viewHolder) {
        sectionsCardHelper.bindFrontPages(viewHolder);
    }

    public void bindFrontPage(final FrontPageCardViewHolder viewHolder) {
        // The front-page card is told whether any teasers exist. A null or empty list gives false.
        frontPageCardHelper.bind(viewHolder, this.hasTeasers());
    }

    protected boolean hasTeasers() {
        return teasers != null && teasers.size() > 0;
    }

    public void bindAppendix(final AppendixCardViewHolder appendixViewHolder, final List<ProvisionalKt.ProvisionalItem> appendices, String name) {
        // An empty name keeps whatever title the holder already shows.
        if (!name.equals("")) {
            appendixViewHolder.getTitle().setText(name);
        }

        // A new helper is built on each call because the appendix list arrives with each bind
        // instead of being held by the factory.
        AppendixCardHelper appendixCardHelper = new AppendixCardHelper(activity, appendices);
        appendixCardHelper.bindHolder(appendixViewHolder);
    }
}
