/*
 * Maps an enrichment zone with its URL to a row of the "enrichments" table, keyed by the owning
 * catalog's ID.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

public class Enrichment extends Zone implements Container {

	private final String url;

	private Catalog catalogID;

	public Enrichment(Catalog catalogID, String refID, String path, int page, String url, int zPosition) {

		super(refID, path, page, zPosition);

		this.catalogID = catalogID;
		this.url = url;
	}

	public void setCatalogID(Catalog catalogID) {
		this.catalogID = catalogID;
	}

	/**
	 * The catalog must be set, through the constructor or setCatalogID, before this call. The
	 * other values come from the zone fields inherited from Zone.
	 */
	@Override
	public ContentValues getInsertValues() {

		ContentValues values = new ContentValues();

		values.put("catalogID", this.catalogID.getCatalogID());
		values.put("refid", this.refID);
		values.put("path", this.path);
		values.put("page", this.page);
		values.put("url", this.url);
		values.put("z_position",this.zPosition);

		return values;
	}

	public String getUrl() {
		return this.url;
	}

	@Override
	public String getTableName() {
		return "enrichments";
	}

}
