/*
 * Base bottom sheet. onCreateView returns the root of the subclass's binding, and onViewCreated
 * then calls configureView.
 */
package com.talvafen.panther.sdk.commons.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet whose content comes from binding(); configureView runs once the view exists.
 */
abstract class BALBaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * The parent given to onCreateView, kept for subclasses; null when there is none.
     */
    protected var containerGroup: ViewGroup? = null

    abstract fun binding(): ViewBinding

    open fun configureView() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        containerGroup = container
        return binding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, so configureView can reach the binding's views.
        configureView()
    }
}
