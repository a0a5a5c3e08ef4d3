/*
 * Downloads and installs the template package for one customer and folder as an AsyncTask.
 * updatePackage runs in the background and skips the work when the stored hash matches and the
 * manifest file exists. Otherwise it drops the stored package, saves the ZIP through Storage,
 * unzips it, records it in the database, clears the HTML caches, reloads the manifest and
 * broadcasts an update intent. onPostExecute then passes the result to the optional listener on
 * the main thread.
 */
package com.velrotor.reader.utilities.network

import android.content.Intent
import android.os.AsyncTask

import com.velrotor.reader.Application
import com.velrotor.reader.activityhelper.ArticleDataHolder
import com.velrotor.reader.base.network.URLHelper
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.Utils
import com.velrotor.reader.base.utils.android.broadcast
import com.velrotor.reader.base.utils.storage.Storage
import com.velrotor.reader.model.content.templatepackage.TemplateManifest
import com.velrotor.reader.model.content.templatepackage.TemplatePackage
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.utilities.unzip

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import okhttp3.Response

import org.apache.commons.io.FileUtils

class UpdateTemplatePackageTask(
        private val customer: String,
        private val folderId: String,
        private val url: String,
        private val hash: String,
        private val listener: OnCompletionListener?) : AsyncTask<Unit, Unit, Boolean>() {

  private val databaseHelper = DatabaseHelper.getInstance()
  private val storage = Storage.getInstance()

  init {
    Logging.debug(this, "Template package download url: $url")
  }

  interface OnCompletionListener {

    fun onCompletion(success: Boolean)

  }

  /**
   * The manifest file marks a finished install, so a matching hash alone does not skip the update
   * when that file is missing.
   */
  private val isPackageDownloaded: Boolean
    get() {
      val manifestFile = TemplatePackage.getManifestFile(customer, folderId)
      return manifestFile.exists()
    }

  override fun doInBackground(vararg objects: Unit): Boolean? {
    return updatePackage()
  }

  override fun onPostExecute(result: Boolean?) {
    notifyCompletion(result!!)
  }

  private fun notifyCompletion(success: Boolean) {
    super.onPostExecute(success)
    listener?.onCompletion(success)
  }

  @Synchronized
  fun updatePackage(): Boolean {
    val currentTp = databaseHelper.getTemplatePackage(customer, folderId)
    // Returning false here reports that nothing was installed, as the failure paths below also do.
    if (currentTp != null && hash == currentTp.hash && isPackageDownloaded) {
      Logging.debug(this, "Template package doesn't need updating")
      return false
    }
    // The old row and directory are removed before the download starts, so if the download or
    // install fails, no package remains for this customer and folder.
    if (currentTp != null) {
      Logging.debug(this, "Removing current template package for " + customer + File.separator + folderId +
              " hash " + currentTp.hash)
      databaseHelper.deleteTemplatePackage(currentTp)
      val packageDir = TemplatePackage.getDestinationDir(customer, folderId)
      deleteDirectory(packageDir)
    } else {
      Logging.debug(this, "Found new template package for " + customer + File.separator + folderId)
    }
    // For customer c and folder 7 this gives templates_c_7.zip, which is deleted after extraction.
    val fileName = "templates_" + customer + "_" + folderId + ".zip"
    Logging.debug(this, "Starting download of: $url to $fileName")
    var response: Response? = null
    try {
      response = URLHelper.getResponse(url, false)
      val length = storage.saveStream(response.body()?.byteStream(), fileName)
      Logging.debug(this, "Downloaded template package of $length bytes")
      if (length <= 0) {
        Logging.error(this, "Download failed, bytes=0")
        return false
      }

      installDownloadedZip(fileName)

      // Runs after the new files are extracted, so HTML cached from the previous package is
      // dropped.
      clearHtmlCaches()

      // The manifest is reloaded and handed to the shared holder while the ArticleDataHolder class
      // lock is held.
      synchronized(ArticleDataHolder::class.java) {
        val newManifest = TemplateManifest.load(customer, folderId)
        val holder = ArticleDataHolder.getInstance()
        holder.setTemplateManifest(newManifest)
      }

      val intent = Intent()
      intent.action = "com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED"
      intent.putExtra("customer", customer)
      intent.putExtra("folderId", folderId)
      val context = Application.getAppContext()
      intent.broadcast(context)
    } catch (e: Exception) {
      Logging.exception(e, javaClass, "Unable to download template package " + e.message)
      return false
    } finally {
      Utils.closeQuietly(response)
    }
    return true
  }

  private fun deleteDirectory(dir: File?) {
    if (dir != null && dir.isDirectory) {
      try {
        FileUtils.deleteDirectory(dir)
        Logging.debug(this, "Deleted template package dir " + dir.absolutePath)
      } catch (e: IOException) {
        Logging.exception(e, javaClass, "Unable to delete dir " + dir.absolutePath)
      }

    }
  }

  /**
   * Expects the ZIP saved by updatePackage to exist. unzip closes the FileInputStream when it
   * closes its ZipInputStream. A negative id from insertContainer is only logged and does not fail
   * the update.
   */
  private fun installDownloadedZip(fileName: String) {
    try {
      val file = storage.getFile(fileName)
      if (!file.exists()) {
        throw FileNotFoundException("Missing downloaded file $fileName")
      }

      unzip(FileInputStream(file), TemplatePackage.getDestinationDir(customer, folderId))
      file.delete()

      val tp = TemplatePackage(customer, folderId, hash, url)
      val id = databaseHelper.insertContainer(tp)
      if (id < 0) {
        Logging.error(this, "Error inserting template package for " + tp.customer + File.separator + tp.folderID)
      } else {
        Logging.debug(this, "Done with template package for " + customer + File.separator + folderId)
      }
    } catch (e: FileNotFoundException) {
      Logging.exception(e, javaClass, "FileNotFoundException: " + e.message)
      throw e
    }

  }

}
