/*
 * Removes an installed template package, deleting the database row first and then its directory.
 * deleteTemplatePackage runs inside GlobalScope.async and catches and logs any Exception, so the
 * returned Deferred still completes normally when the work fails. Nothing happens when no row
 * exists for the customer and folder.
 */
@file:JvmName("RemoveTemplatePackageTask")

package com.velrotor.reader.utilities.network

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.content.templatepackage.TemplatePackage
import com.velrotor.reader.model.database.DatabaseHelper

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.apache.commons.io.FileUtils

fun removeDirectory(dir: File) {
  deleteDirectory(dir)
}

/**
 * Null and non-directory paths are skipped without a message. An IOException from the recursive
 * delete is logged instead of thrown.
 */
private fun deleteDirectory(dir: File?) {
  if (dir != null && dir.isDirectory) {
    try {
      FileUtils.deleteDirectory(dir)
      Logging.debug("RemoveTemplatePackageTask", "Deleted template package dir " + dir.absolutePath)
    } catch (e: IOException) {
      Logging.exception(e, "RemoveTemplatePackageTask", "Unable to delete dir " + dir.absolutePath)
    }

  }
}

fun deleteTemplatePackage(customer: String, folderId: String): Deferred<Unit> {
  return GlobalScope.async {
    val dh = DatabaseHelper.getInstance()
    val tp = dh.getTemplatePackage(customer, folderId)
    if (tp != null) {
      Logging.debug("RemoveTemplatePackageTask", "Removing unneeded template package for " + customer + "/" +
              folderId + " hash " + tp.hash)
      try {
        dh.deleteTemplatePackage(tp)
        val packageDir = TemplatePackage.getDestinationDir(customer, folderId)
        removeDirectory(packageDir)
      } catch (t: Exception) {
        Logging.exception(t, "RemoveTemplatePackageTask")
      }
    }
  }
}
