package com.velrotor.reader.base.utils.storage;

import com.velrotor.reader.Application;

/**
 * The app's private folder on the device's internal storage.
 */
public class InternalStorage extends Storage {
  public InternalStorage() {
    // The files folder is private to the app and needs no mounted media, which makes it the
    // fallback storage.
    super("INTERNAL", Application.getAppContext().getFilesDir());
  }
}
