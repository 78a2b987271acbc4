package com.jalvinor.ui.view

import android.support.v4.view.ViewPager
import android.view.View

/** The gallery look: the centred page at full size, its neighbours smaller by their distance from it. */
class GalleryTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val scale = 1 - NEIGHBOUR_SHRINK * Math.min(Math.abs(position), 1f)
        page.scaleX = scale
        page.scaleY = scale
    }

    companion object {
        private const val NEIGHBOUR_SHRINK = 0.15f
    }
}
