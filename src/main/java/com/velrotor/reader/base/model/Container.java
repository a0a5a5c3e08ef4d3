package com.velrotor.reader.base.model;

import android.content.ContentValues;

/**
 * Something stored as one row of a database table.
 */
public interface Container {
  /**
   * Column names mapped to values, for one insert into the table that getTableName names.
   */
  ContentValues getInsertValues();

  String getTableName();
}
