/*
 * Shows the alert messages list and forwards read-state changes to its view model. onCreateView
 * inflates the layout and stores the binding, which onViewCreated then uses to set the action bar
 * title, register a back-press callback and configure the RecyclerView with a divider and an
 * adapter. The adapter receives markAsRead, which passes a message id and its expanded flag to the
 * view model. While the view is at least STARTED, a coroutine collects messagesThread and submits
 * each emitted list to the adapter.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardAlertsMessagesBinding
import com.pelmerio.mdm.ui.screens.PelmerioActivity

class DashboardAlertsMessagesFragment : Fragment() {

    private lateinit var binding: FragmentDashboardAlertsMessagesBinding

    private val dsAlertsMessagesViewModel: DashboardAlertsMessagesViewModel by viewModels()

    private lateinit var rvAdapter: AlertsMessagesAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.fragment_dashboard_alerts_messages, container, false)
        binding = FragmentDashboardAlertsMessagesBinding.bind(root)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This cast throws if the fragment is hosted by any other activity.
        val appCompatActivity = requireActivity() as PelmerioActivity
        appCompatActivity.supportActionBar?.title = getString(R.string.alert_menu_title)

        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed, so
        // recreated views do not stack callbacks.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, BackPressCallback(this))

        binding.rvAlertsMessages.layoutManager = LinearLayoutManager(context)
        val dividerOrientation = DividerItemDecoration.VERTICAL
        // Draws separators between items, but leaves no space after the last one
        val decoration = object : DividerItemDecoration(context, dividerOrientation) {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // With 5 items, the view at position 4 gets an empty rect, so no gap follows the
                // last row.
                if (parent.getChildAdapterPosition(view) == state.itemCount-1) {
                    outRect.setEmpty()
                    return
                }

                // Without a drawable, no space is reserved.
                if (drawable == null) {
                    outRect.set(0, 0, 0, 0)
                } else {
                    if (dividerOrientation == VERTICAL) {
                        // Reserves bottom space equal to the divider height, e.g. a 2px-tall
                        // drawable leaves 2px under each row.
                        outRect[0, 0, 0] = drawable!!.intrinsicHeight
                    } else {
                        outRect[0, 0, drawable!!.intrinsicWidth] = 0
                    }
                }
            }
        }
        // If the separator drawable cannot be loaded, the decoration keeps its default drawable.
        context?.let { ctx ->
            val divider = ContextCompat.getDrawable(ctx, R.drawable.sh_cloud_message_item_separator)
            if (divider != null)
                decoration.setDrawable(divider)
        }
        binding.rvAlertsMessages.addItemDecoration(decoration)

        rvAdapter = AlertsMessagesAdapter(::markAsRead)
        binding.rvAlertsMessages.adapter = rvAdapter

        lifecycleScope.launchWhenStarted {
            // Collection stops when the view drops below STARTED and restarts on return, receiving
            // the StateFlow's latest list.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                dsAlertsMessagesViewModel.messagesThread.collect {
                    rvAdapter.submitList(it)
                }
            }
        }
    }

    private fun markAsRead(messageId: String, isExpanded: Boolean) {
        dsAlertsMessagesViewModel.markAsRead(messageId, isExpanded)
    }
}
