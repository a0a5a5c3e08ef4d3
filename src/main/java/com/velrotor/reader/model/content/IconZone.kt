/*
 * Zone tied to an article, passing null as Zone's first argument.
 */
package com.velrotor.reader.model.content

open class IconZone(val article : Article, path:String, page:Int,zPosition:Int) : Zone(null,path,page,zPosition) {


}
