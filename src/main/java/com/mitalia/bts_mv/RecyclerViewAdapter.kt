/*
 * Turns a fixed list of items into RecyclerView rows: onCreateViewHolder inflates
 * recyclerview_item and keeps its four views in a ViewHolder, and onBindViewHolder fills them from
 * the item at that position. Each bound row gets a tap that starts an ACTION_VIEW intent for the
 * video's watch address.
 */
package com.mitalia.bts_mv

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Binds each item to a row: number, thumbnail, title and date. Tapping a row opens its video.
 */
class RecyclerViewAdapter(private val list: List<RecyclerViewItem?>) :
    RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById<View>(R.id.item_number) as TextView
        val thumbnail: ImageView = view.findViewById<View>(R.id.item_thumbnail) as ImageView
        val title: TextView = view.findViewById<View>(R.id.item_title) as TextView
        val date: TextView = view.findViewById<View>(R.id.item_date) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null item still counts in getItemCount but sets nothing on its row.
        val item = list[position] ?: return
        holder.number.text = item.number.toString()
        holder.thumbnail.setImageBitmap(item.image)
        holder.title.text = item.title
        holder.date.text = item.publishDate
        holder.itemView.setOnClickListener {
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + item.videoId)))
        }
    }
}
