/*
 * Pads every item of a RecyclerView on its left and right by one fixed pixel width, read once when
 * the decoration is built.
 */
package com.melbeza.ChineseNewYearCard

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

// The horizontal margin around each page of the slider
class HorizontalMarginItemDecoration(context: Context, @DimenRes horizontalMarginInDp: Int) :
    RecyclerView.ItemDecoration() {

    /**
     * getDimension already scales the resource to pixels and toInt drops the fraction, so 10dp at
     * density 2.625 gives 26.
     */
    private val horizontalMarginInPx: Int = context.resources.getDimension(horizontalMarginInDp).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Both sides get the full margin, so two neighbouring pages end up twice the margin apart.
        outRect.right = horizontalMarginInPx
        outRect.left = horizontalMarginInPx
    }
}
