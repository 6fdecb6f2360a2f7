/*
 * Inflates the splash layout through data binding and returns its root; the binding object is not
 * kept.
 */
package com.calritra.electricity.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.calritra.electricity.databinding.FragmentSplashBinding
import min.ge.energi.R

/**
 * Shows the splash layout; it has no behaviour of its own.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = DataBindingUtil.inflate<FragmentSplashBinding>(inflater, R.layout.fragment_splash, container, false)
        return binding.root
    }
}
