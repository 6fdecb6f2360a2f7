/*
 * The fragment reaches its host only by casting the activity to the two nested interfaces, so any
 * hosting activity must implement both. If it implements neither, onCreateView fails with
 * ClassCastException. If it lacks only the click interface, the first login click fails instead.
 * The version label view is handed over during view creation, before the root is returned, and
 * clicks are forwarded without any handling here.
 */
package com.calritra.electricity.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.calritra.electricity.databinding.FragmentLoginBinding
import min.ge.energi.R

/**
 * Shows the version label and the login button; both are handed to the hosting activity.
 */
class LoginFragment : Fragment() {

    interface LoginButtonClickedListener {
        fun onLoginButtonClicked()
    }

    interface LoginFragmentCreatedListener {
        fun showVersionLabel(view: TextView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DataBindingUtil.inflate<FragmentLoginBinding>(inflater, R.layout.fragment_login, container, false)
        (activity as LoginFragmentCreatedListener).showVersionLabel(binding.infoText)
        binding.loginButton.setOnClickListener {
            (activity as LoginButtonClickedListener).onLoginButtonClicked()
        }
        return binding.root
    }
}
