/*
 * Inflates the web layout into the public binding, then attaches two listeners. The WebView gets a
 * touch listener that records gesture points in this fragment. A refresh of the SwipeRefreshLayout
 * goes to SharedCallback, which reads the WebView back through binding. Because binding is
 * lateinit and assigned only in onCreateView, reading it before the view exists throws.
 */
package com.calritra.electricity.ui.fragments

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.inputmethod.SharedCallback
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.calritra.electricity.databinding.FragmentWebBinding
import min.ge.energi.R
import webview.gesture.PullToRefreshTouchListener

/**
 * Hosts the WebView inside a pull-to-refresh layout and hands the WebView to the activity.
 */
class WebViewFragment : Fragment() {

    interface WebViewCreatedListener {
        fun onWebViewCreated(webView: WebView)
    }

    /**
     * Assigned first in onCreateView, before any listener that reads it can fire.
     */
    lateinit var binding: FragmentWebBinding

    // Down and latest move points of the current gesture, kept by PullToRefreshTouchListener.
    var touchStartPoint: PointF? = null
    var touchEndPoint: PointF? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<FragmentWebBinding>(inflater, R.layout.fragment_web, container, false)
        // The listener receives this fragment, so it can store the touch points in the fields
        // above.
        binding.webView.setOnTouchListener(PullToRefreshTouchListener(this))
        // onRefresh casts its target to WebViewFragment, so the callback must be built with this
        // fragment.
        binding.swipeToRefresh.setOnRefreshListener(SharedCallback(this, 0))
        (activity as WebViewCreatedListener).onWebViewCreated(binding.webView)
        return binding.root
    }
}
