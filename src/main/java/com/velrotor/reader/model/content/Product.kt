/*
 * Serializable data pair of a product id and a type string, with an empty companion object.
 */
package com.velrotor.reader.model.content

import java.io.Serializable

data class Product(val productId: String, val type: String) : Serializable {
    companion object
}
