/*
 * Shows DBModel thumbnails in a RecyclerView. The owner fills the list through setData, and each
 * row inflates list_item_img while Glide loads the image from a path built from Constants.CATALOG,
 * the model's catalog and its image name. A tap on a row hands that row's model back to the
 * listener.
 */
package com.melbeza.ChineseNewYearCard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.melbeza.ChineseNewYearCard.R
import com.melbeza.ChineseNewYearCard.model.DBModel
import com.melbeza.ChineseNewYearCard.utils.Constants

class AdapterStationItem(
    val context: Context, private val listener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Items are held as Any, so every entry must be a DBModel or the casts in binding and in the
     * click handler fail.
     */
    private var data: ArrayList<Any>
    /**
     * Appends to what is already held rather than replacing it.
     */
    fun setData(emp: List<DBModel>?) {
        data.addAll(emp!!)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_img, parent, false)
        return TrackViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = data[position] as DBModel
        val holder1 = holder as TrackViewHolder
        // Disk caching is off, so an image not still in memory is fetched again; the same
        // placeholder covers both loading and a failed load.
        Glide.with(context)
            .load(Constants.CATALOG + model.catalog + "/" + model.image)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(holder1.imgThumb)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    interface OnItemClickListener {
        fun onItemClick(dbModel: DBModel)
    }

    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgThumb: ImageView

        init {
            imgThumb = itemView.findViewById(R.id.thumb)
            // The position is read at tap time, so the model given to the listener matches the
            // row's current slot.
            itemView.setOnClickListener { v -> listener.onItemClick(data[this.adapterPosition] as DBModel) }
        }
    }

    init {
        data = ArrayList()
    }
}
