/*
 * Converts dp to pixels by multiplying by the display density.
 */
package com.jalvinor.utils.image

import android.content.Context

object SizeUtils {
    fun dip2px(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }
}
