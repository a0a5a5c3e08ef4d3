/*
 * Left and right page numbers, zero by default, as Java fields.
 */
package com.velrotor.reader.model.content

data class Pages(@JvmField var leftPage :Int  = 0,@JvmField var rightPage : Int = 0)
