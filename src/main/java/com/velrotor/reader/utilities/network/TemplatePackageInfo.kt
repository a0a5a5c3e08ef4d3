/*
 * Holds a template package ZIP URL and hash from fetchTemplatePackageInfo.
 */
package com.velrotor.reader.utilities.network

data class TemplatePackageInfo(val url: String, val hash: String)
