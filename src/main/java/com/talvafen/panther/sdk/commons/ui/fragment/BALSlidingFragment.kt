/*
 * Base panel: inflates a layout with a toolbar and a container, puts the subclass's content
 * fragment in the container, then sets up the toolbar.
 */
package com.talvafen.panther.sdk.commons.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.databinding.FragmentSlidingBinding

/**
 * A panel over the screen: a toolbar titled toolbarTitle() and getFragmentContent() below it.
 * The host adds it to its back stack, so back closes it.
 */
abstract class BALSlidingFragment : Fragment() {

    /**
     * Set in onCreateView; reading it earlier throws.
     */
    private lateinit var slidingBinding: FragmentSlidingBinding

    abstract fun toolbarTitle(): String

    abstract fun getFragmentContent(): Fragment

    open fun configureView() {
        slidingBinding.toolbar.setTitle(toolbarTitle())
        // Tapping back runs the activity's back press, the same path as the system back key.
        slidingBinding.toolbar.setOnBackBtnClickListener { activity?.onBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        slidingBinding = FragmentSlidingBinding.inflate(inflater, container, false)
        return slidingBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on first creation. After recreation, the child fragment manager restores the
        // content, so getFragmentContent is not called again.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.slidingContainer, getFragmentContent()).commit()
        }
        configureView()
    }
}
