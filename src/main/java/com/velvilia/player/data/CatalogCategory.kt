/*
 * One catalog category: an identifier and the name shown for it.
 */
package com.velvilia.player.data

data class CatalogCategory(
    val id: String,
    val name: String,
)
