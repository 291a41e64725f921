/*
 * Two viewing profiles, each carrying the label shown for it.
 */
package com.velvilia.player.data

enum class ViewingProfile(val label: String) {
    NORMAL("General"),
    KIDS("Kids"),
}
