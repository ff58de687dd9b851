/*
 * Shows replay videos in a RecyclerView, each cell with an image, a title and a view count. The
 * caller fills the public items list and has to notify the adapter itself. Cell images get their
 * shape once, when the holder is created. Each bind sets the texts and the count's visibility, and
 * loads the image when there is one.
 */
package com.qualaro.robin.kotlin.ui.live.replay.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.kotlin.data.viewmodel.ReplayVideo
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.shopwhitetree.R

/** The replay videos grid: each cell's image has the given height-to-width ratio. */
class ReplayCollectionAdapter(
    private val context: Context,
    private val viewsCountEnabled: Boolean,
    private val aspectRatio: Float
) : RecyclerView.Adapter<ReplayCollectionAdapter.VideoViewHolder>() {
    val items = ArrayList<ReplayVideo>()

    class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.replay_image)
        val title: TextView = view.findViewById(R.id.replay_title)
        val views: TextView = view.findViewById(R.id.replay_views)
    }

    /**
     * dimensionRatio "1:r" is width:height, so an aspectRatio of 1.5 makes the image 1.5 times as
     * tall as it is wide. The cast requires the image's parent to be a ConstraintLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_replay_video, parent, false)).apply {
            (image.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:$aspectRatio"
        }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val video = items[position]
        holder.title.text = video.title
        // A null count is shown as 0.
        holder.views.text = context.getString(R.string.replay_views_count, video.views ?: 0L)
        holder.views.visibility = if (viewsCountEnabled) View.VISIBLE else View.GONE
        // The image is loaded with Glide through the adapter's context.
        video.image?.let { DialogHelper.loadImage(holder.image, it, context) }
    }
}
