/*
 * Top-level curated live export as Gson reads it: schema number, version, publish time and the
 * channel list.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class CuratedLiveExport(
    @SerializedName("schema_version") val schemaVersion: Int,
    val version: String,
    @SerializedName("published_at") val publishedAt: String,
    val channels: List<CuratedLiveChannel>
)
