/*
 * Maps a hit zone to a row of the "hitzones" table, keyed by the owning catalog's ID, and has the
 * same columns as an enrichment except the URL.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.base.model.Container;

public class HitZone extends Zone implements Container {

	private static final long serialVersionUID = -6267503588737662562L;

	private Catalog catalogID;

	public HitZone(Catalog catalogID, String refID, String path, int page, int zPosition) {
		
		super(refID, path, page, zPosition);
		
		this.catalogID = catalogID;
	}
	
	public void setCatalogID(Catalog catalogID) {
		this.catalogID = catalogID;
	}

	/**
	 * The catalog must be set before this call, or the dereference of catalogID fails.
	 */
	@Override
	public ContentValues getInsertValues() {

		ContentValues values = new ContentValues();

		values.put("catalogID", this.catalogID.getCatalogID());
		values.put("refid", this.refID);
		values.put("path", this.path);
		values.put("page", this.page);
		values.put("z_position",this.zPosition);

		return values;
	}

	@Override
	public String getTableName() {
		return "hitzones";
	}

}
