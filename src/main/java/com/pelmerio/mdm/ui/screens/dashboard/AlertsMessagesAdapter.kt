/*
 * Renders CloudReceivedMessage items in plain padded TextViews built in code; the caller owns the
 * list state, so a tap only reports the message id and the wanted expanded state through
 * markAsRead, and the row changes once the caller submits an updated list.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelmerio.mdm.db.entities.CloudReceivedMessage

/** The alert messages list: unread ones in bold, a tap expands the full text and marks the message read. */
class AlertsMessagesAdapter(private val markAsRead: (String, Boolean) -> Unit) :
    ListAdapter<CloudReceivedMessage, AlertsMessagesAdapter.CloudMessageItemViewHolder>(object : DiffUtil.ItemCallback<CloudReceivedMessage>() {
        /**
         * Rows are matched by id and redrawn when equals reports that the item changed.
         */
        override fun areItemsTheSame(oldItem: CloudReceivedMessage, newItem: CloudReceivedMessage) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: CloudReceivedMessage, newItem: CloudReceivedMessage) = oldItem == newItem
    }) {

    inner class CloudMessageItemViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView) {
        /**
         * Sends the opposite of the current isExpanded, so a collapsed message asks to expand and
         * an expanded one asks to collapse.
         */
        val onMessageClicked: (CloudReceivedMessage) -> Unit = { markAsRead(it.id, !it.isExpanded) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CloudMessageItemViewHolder(TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(32, 24, 32, 24)
        })

    override fun onBindViewHolder(holder: CloudMessageItemViewHolder, position: Int) {
        val message = getItem(position)
        holder.textView.text = message.messageText
        holder.textView.maxLines = if (message.isExpanded) Int.MAX_VALUE else 2
        // A null isRead counts as unread, so the row shows in bold.
        holder.textView.setTypeface(null, if (message.isRead != true) Typeface.BOLD else Typeface.NORMAL)
        holder.textView.setOnClickListener { holder.onMessageClicked(message) }
    }
}
