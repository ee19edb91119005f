/*
 * Base for multi-step flows. Subclasses supply the toolbar and may override configureView, which
 * runs from onViewStateRestored on every view creation, after any saved state is restored.
 */
package com.talvafen.panther.sdk.commons.ui.fragment

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.talvafen.commons.ui.widget.BALToolbarView

/**
 * A full-screen flow of several steps, shown as a destination of the host's navigation. Its layout
 * holds a nested NavHost with the steps; configureView runs once that NavHost's view exists.
 */
abstract class BALProcessFragment : Fragment() {

    /** The screen's content view, which the flow fills. */
    protected val containerGroup: ViewGroup?
        get() = activity?.findViewById(android.R.id.content)

    abstract fun toolbar(): BALToolbarView

    open fun configureView() {}

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        configureView()
    }

    /** Closes the whole flow. */
    fun dismissProcess() {
        // Pops the NavController that shows this fragment, so the flow leaves as a whole rather
        // than one step at a time.
        findNavController().popBackStack()
    }
}
