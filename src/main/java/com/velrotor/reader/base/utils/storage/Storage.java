package com.velrotor.reader.base.utils.storage;

import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * The app's files, by path relative to a root: the app's folder on the storage the "storage_location" setting names
 * (INTERNAL, EXTERNAL or SD_CARD).
 */
public class Storage {
  private static final String TAG = "Storage";
  /**
   * One cached storage, built again by getInstance when the setting changes.
   */
  private static Storage instance;
  private final String location;
  private final File root;

  protected Storage(String location, File root) {
    this.location = location;
    this.root = root;
  }

  /** The storage the settings name. */
  public static synchronized Storage getInstance() {
    String location = ReaderPreferenceUtilities.getString("storage_location", "EXTERNAL");
    // Comparing the location means a changed setting takes effect on the next call.
    if (instance == null || !instance.location.equals(location)) {
      instance = forLocation(location);
    }
    return instance;
  }

  /** The storage of a location key; the internal one when that storage is not there. */
  public static Storage forLocation(String location) {
    File[] directories = ContextCompat.getExternalFilesDirs(Application.getAppContext(), null);
    // getExternalFilesDirs lists the primary external folder first and secondary ones, such as an
    // SD card, after it.
    int index = "SD_CARD".equals(location) ? 1 : 0;
    // An entry is null when that storage is not mounted; then, as for INTERNAL, the internal
    // storage is used.
    if (!"INTERNAL".equals(location) && directories.length > index && directories[index] != null) {
      return new Storage(location, directories[index]);
    }
    return new InternalStorage();
  }

  public static long getAvailableBytes(StatFs stat) {
    return stat.getAvailableBytes();
  }

  /** The app's folders on external storage: [0] the primary one, [1] an SD card if there is one (entries may be null). */
  public File[] getStorageDirectories() {
    return ContextCompat.getExternalFilesDirs(Application.getAppContext(), null);
  }

  /** The root, or the sub folder of it. */
  public File getRootFolder(String subFolder) {
    return subFolder == null ? root : new File(root, subFolder);
  }

  public File getFile(String path) {
    return new File(root, path);
  }

  public boolean fileExists(String path) {
    return getFile(path).exists();
  }

  public int getFileCount(String path) {
    String[] names = getFile(path).list();
    return names == null ? 0 : names.length;
  }

  public void deleteFile(String path) {
    delete(getFile(path));
  }

  /** Deletes the file or folder with everything in it. */
  public boolean delete(File file) {
    // Children go first, because File.delete fails on a folder that is not empty.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    // Also true when the file was already gone.
    return file.delete() || !file.exists();
  }

  /** Writes the stream to the file (whole or not at all) and closes it; returns the bytes written, -1 on failure. */
  public long saveStream(InputStream in, String path) {
    if (in == null) {
      return -1;
    }
    File file = getFile(path);
    // Data goes to a ".part" file and is renamed only once complete, so a failed download never
    // leaves a short file under the real name.
    File partial = new File(file.getPath() + ".part");
    OutputStream out = null;
    try {
      // If the folder cannot be made, opening the stream throws and the method returns -1.
      file.getParentFile().mkdirs();
      out = new FileOutputStream(partial);
      byte[] buffer = new byte[8192];
      long total = 0;
      // read returns -1 only at the end of the stream; a count of 0 just loops again.
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
        total += n;
      }
      // Closed before the rename so every byte is written first; the second close in finally does
      // no harm.
      out.close();
      if (!partial.renameTo(file)) {
        throw new IOException("Can't rename " + partial);
      }
      return total;
    } catch (IOException e) {
      L.error(TAG, "Can't save " + path, e);
      // Drops the incomplete ".part" file so the next attempt starts fresh.
      partial.delete();
      return -1;
    } finally {
      Utils.closeQuietly(out);
      // The input is closed on every path, success included.
      Utils.closeQuietly(in);
    }
  }

  /** The file opened for reading, null when it is missing; with debug the opening is logged. */
  public FileInputStream getFileInputStream(String path, boolean debug) {
    if (debug) {
      L.debug(TAG, "Opening " + getFile(path));
    }
    try {
      return new FileInputStream(getFile(path));
    } catch (FileNotFoundException e) {
      // A missing file gives null instead of an exception.
      return null;
    }
  }

  /** Downloads the URL to the file and opens it; null when either fails. */
  public FileInputStream downloadAndOpen(String url, String path, boolean debug) {
    Response response = null;
    try {
      response = URLHelper.getResponse(url, false);
      // saveStream closes the body stream; the response itself is closed in finally.
      if (saveStream(response.body().byteStream(), path) < 0) {
        return null;
      }
      return getFileInputStream(path, debug);
    } catch (IOException e) {
      L.error(TAG, "Can't download " + URLHelper.maskForLog(url), e);
      return null;
    } finally {
      Utils.closeQuietly(response);
    }
  }
}
