/*
 * Extracts a ZIP stream into a directory, creating the directory if needed, and throws
 * SecurityException for any entry whose canonical path falls outside it. Entries are read one
 * after another. File entries are copied through their own output stream, which is closed before
 * the next entry is read. Directory entries are created through ensureDirectory.
 */
package com.velrotor.reader.utilities

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import org.apache.commons.io.IOUtils

fun unzip(inputStream: InputStream, path: File) {
  ensureDirectory(path)

  var zin: ZipInputStream? = null
  var fout: FileOutputStream? = null
  try {
    zin = ZipInputStream(inputStream)
    val basePath = path.canonicalPath
    var ze = zin.nextEntry
    while (ze != null) {
      val entryFile = File(path, ze.name)
      val entryPath = entryFile.canonicalPath
      // The separator suffix stops a sibling such as /data/pkg2/a from passing for base /data/pkg,
      // and an entry named ../x resolves to /data/x and throws.
      if (entryPath != basePath && !entryPath.startsWith(basePath + File.separator)) {
        throw SecurityException("Zip Path Traversal Vulnerability detected. " + entryFile.path)
      }
      if (ze.isDirectory) {
        ensureDirectory(entryFile)
      } else {
        fout = FileOutputStream(entryFile)
        IOUtils.copy(zin, fout)
        fout.close()
        fout = null
      }
      zin.closeEntry()
      ze = zin.nextEntry
    }
  } catch (ex: IOException) {
    ex.printStackTrace()
    throw ex
  } finally {
    try {
      zin?.close()
    } catch (e: IOException) {
      // ignore
    }

    try {
      fout?.close()
    } catch (e: IOException) {
      // ignore
    }

  }
}

/**
 * Throws when the path exists but is not a directory; otherwise creates it together with any
 * missing parents.
 */
private fun ensureDirectory(dir: File) {
  if (!dir.exists()) {
    dir.mkdirs()
  } else if (!dir.isDirectory) {
    throw IllegalArgumentException("Path is not directory")
  }
}
