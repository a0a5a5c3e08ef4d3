/*
 * Contract for spread pages: each one exposes an integer itemId.
 */
package com.velrotor.reader.fragments

interface SpreadFragment {
    companion object

    val itemId: Int
}
