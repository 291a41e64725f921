/*
 * Parental-control settings; kids mode applies only when kids control is enabled and the active
 * profile is KIDS.
 */
package com.velvilia.player.data

data class ParentalState(
    val kidsEnabled: Boolean,
    val activeProfile: ViewingProfile,
    val pinConfigured: Boolean,
    val adultContentVisible: Boolean,
) {
    val kidsMode: Boolean
        get() = kidsEnabled && activeProfile == ViewingProfile.KIDS
}
