/*
 * Moves a folder tree with progress: moveFiles counts leaves once, then move renames each child
 * into the target, falling back to recursion for folders or copy-then-delete for files. The
 * counters are instance state that moveFiles resets.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Moves everything in one folder into another: renames where it can, otherwise copies and deletes. Reports the
 * progress with the local broadcast "com.velrotor.reader.file.moved.action" (files moved and in all).
 */
public class RenameAndMoveFiles {

  private long movedFiles;
  private long totalFiles;

  public void moveFiles(File from, File to) throws IOException {
    movedFiles = 0;
    totalFiles = count(from);
    move(from, to);
  }

  private void move(File from, File to) throws IOException {
    File[] children = from.listFiles();
    if (children == null) {
      return;
    }
    if (!to.isDirectory() && !to.mkdirs()) {
      throw new IOException("Can't create " + to);
    }
    for (File child : children) {
      File target = new File(to, child.getName());
      if (child.renameTo(target)) {
        // A rename carries a whole subtree, so its leaves are counted at the new place: a folder
        // of 3 files adds 3.
        movedFiles += count(target);
      } else if (child.isDirectory()) {
        move(child, target);
        child.delete();
      } else {
        FileUtils.copyFile(child, target);
        // The source is deleted only after the copy succeeds; a failed delete aborts, leaving the
        // copy behind.
        if (!child.delete()) {
          throw new IOException("Can't delete " + child);
        }
        movedFiles++;
      }
      Intent intent = new Intent("com.velrotor.reader.file.moved.action");
      intent.putExtra("com.velrotor.areader.moved_files", movedFiles);
      intent.putExtra("com.velrotor.areader.total_files", totalFiles);
      LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
    }
  }

  /**
   * What listFiles can't list counts as 1, a folder as the sum of its children, so an empty folder
   * adds 0.
   */
  private static long count(File file) {
    File[] children = file.listFiles();
    if (children == null) {
      return 1;
    }
    long count = 0;
    for (File child : children) {
      count += count(child);
    }
    return count;
  }
}
