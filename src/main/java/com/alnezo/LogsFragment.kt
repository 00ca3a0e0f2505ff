/*
 * Logs page: shows AppState's capped log and follows it while the page is resumed (ViewPager2
 * resumes only the current page). Log listeners fire on any thread, so updates are posted to the
 * view. Copy puts the whole log on the clipboard; Clear empties AppState.logs.
 */
package com.alnezo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.alnezo.databinding.FragmentLogsBinding

class LogsFragment : Fragment(), AppState.LogListener {

    private var binding: FragmentLogsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLogsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        b.btnCopy.setOnClickListener {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("log", AppState.logSnapshot()))
            Toast.makeText(requireContext(), R.string.log_copied, Toast.LENGTH_SHORT).show()
        }
        b.btnClear.setOnClickListener {
            synchronized(AppState.logs) { AppState.logs.setLength(0) }
            AppState.notifyLogChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        AppState.addLogListener(this)
        refresh()
    }

    override fun onPause() {
        AppState.removeLogListener(this)
        super.onPause()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onLogChanged() {
        view?.post { refresh() }
    }

    private fun refresh() {
        val b = binding ?: return
        b.tvLog.text = AppState.logSnapshot()
        b.svLog.post { b.svLog.fullScroll(View.FOCUS_DOWN) }
    }
}
