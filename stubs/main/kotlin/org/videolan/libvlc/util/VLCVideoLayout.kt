// Stand-in for libVLC's video layout: a plain FrameLayout the player attaches to. Nothing draws in
// it here, since a renderer is not rebuilt; it lets the VLC screen show and attach its view.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

/**
 * Only the one-argument constructor, so unlike libVLC's layout it cannot be inflated from XML.
 */
class VLCVideoLayout(context: Context) : FrameLayout(context)
