/*
 * Draws one row of the live channel guide inside a lazy list, as a function object called with the
 * list scope and the row index. Each row shows a two-digit position, the item title and two guide
 * program texts from guideProgram, built with the stored time offset and a true or false flag. The
 * styling depends on two indices: the guide cursor (selected) and the playing channel (active).
 */
package com.velvilia.player.playback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

class LiveGuideItemContent(
    private val items: List<PlaybackItem>,
    private val guideIndex: Int,
    private val currentIndex: Int,
    private val timeOffset: Int
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes straight from the lazy list, so it must be within the bounds of items,
        // and an index out of range throws.
        val item = items[index]
        val selected = index == guideIndex
        val active = index == currentIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(
                    when {
                        // Selection takes priority over active. A row that is both selected and
                        // playing gets the white background, and its border falls back to the
                        // faint outline below.
                        selected -> Color.White
                        active -> Color(0xFF153C31)
                        else -> Color(0xFF10151C)
                    },
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.dp,
                    if (active && !selected) PlayerMint.copy(alpha = 0.45f) else Color(0x22FFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the one-based position padded to two digits, so index 4 shows as 05 and index
            // 99 shows as 100.
            Text(
                (index + 1).toString().padStart(2, '0'),
                Modifier.width(38.dp),
                color = if (selected) PlayerNight else PlayerMint,
                fontWeight = FontWeight.Black,
                fontSize = 12.sp
            )
            Text(
                item.title,
                Modifier.weight(1f),
                color = if (selected) PlayerNight else Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                maxLines = 1
            )
            // Fixed widths keep the two program columns lined up across rows, and the title's
            // weight takes the width that remains.
            Text(
                guideProgram(item, timeOffset, true),
                Modifier.width(250.dp),
                color = if (selected) Color(0xFF4A5560) else PlayerMuted,
                fontSize = 12.sp,
                maxLines = 1
            )
            Text(
                guideProgram(item, timeOffset, false),
                Modifier.width(220.dp),
                color = if (selected) Color(0xFF4A5560) else PlayerMuted.copy(alpha = 0.75f),
                fontSize = 12.sp,
                maxLines = 1
            )
        }
    }
}
