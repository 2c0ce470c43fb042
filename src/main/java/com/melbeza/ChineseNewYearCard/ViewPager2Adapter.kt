/*
 * Counts and binds straight from the shared Constants.curImageArray on every call, so the pager
 * shows that list as it stands whenever it asks. Each page inflates list_item_img and has Glide
 * load the card's picture into its thumb view.
 */
package com.melbeza.ChineseNewYearCard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melbeza.ChineseNewYearCard.utils.Constants

// The slider's pages: one card of Constants.curImageArray each
class ViewPager2Adapter(val context: Context) : RecyclerView.Adapter<ViewPager2Adapter.PageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_img, parent, false)
        // ViewPager2 pages must fill the pager
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val model = Constants.curImageArray[position]
        // The URL is CATALOG, then the card's catalog, a slash and its file name, so catalog 2 and
        // card3.png give CATALOG + "2/card3.png"; the placeholder shows until the download ends.
        Glide.with(context)
            .load(Constants.CATALOG + model.catalog + "/" + model.image)
            .placeholder(R.drawable.placeholder)
            .into(holder.imgThumb)
    }

    override fun getItemCount(): Int {
        return Constants.curImageArray.size
    }

    inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgThumb: ImageView = itemView.findViewById(R.id.thumb)
    }
}
