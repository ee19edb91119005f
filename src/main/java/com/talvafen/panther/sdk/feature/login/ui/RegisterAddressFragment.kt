/*
 * Collects a three-field address, checks it locally, saves it through LoginRepository in a
 * coroutine tied to the view's lifecycle, and reports the outcome on the default EventBus. Nothing
 * is sent and no loader is shown while any field is blank. A failed save also shows the error
 * message as a toast. confirmBtnText is read only when the view is created, so a caller must set
 * it before that.
 */
package com.talvafen.panther.sdk.feature.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.talvafen.commons.extensions.setSafeOnClickListener
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.widget.LoadingDialog
import com.talvafen.panther.sdk.databinding.FragmentRegisterAddressBinding
import com.talvafen.panther.sdk.feature.login.events.AddressRegisteredEvent
import com.talvafen.panther.sdk.feature.login.rest.LoginRepository
import com.talvafen.panther.sdk.feature.login.utils.PayloadLogin
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Address form: street, postal code and city, all required. The save's outcome is posted as an
 * AddressRegisteredEvent.
 */
class RegisterAddressFragment : Fragment() {

  private lateinit var binding: FragmentRegisterAddressBinding
  /**
   * An empty value means the button keeps the default continue label.
   */
  var confirmBtnText: String = ""
  var payload: PayloadLogin? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = FragmentRegisterAddressBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.streetField.editTextView.hint = getString(R.string.street)
    binding.postalCodeField.editTextView.hint = getString(R.string.postal_code)
    binding.cityField.editTextView.hint = getString(R.string.city)
    binding.confirmBtn.text = confirmBtnText.ifEmpty { getString(R.string.continue_button) }
    binding.confirmBtn.setSafeOnClickListener { saveAddress() }
  }

  // =====================================
  // Private functions
  // =====================================

  private fun saveAddress() {
    val fields = listOf(binding.streetField, binding.postalCodeField, binding.cityField).map { it.editTextView }
    // Every blank field is marked, not just the first, so the user sees all missing ones at once.
    // Text made only of whitespace counts as blank.
    fields.filter { it.text.isBlank() }.forEach { it.error = getString(R.string.field_required) }
    // The blank check runs a second time to stop the save. The tests rely on this early return,
    // since it means no dialog is shown.
    if (fields.any { it.text.isBlank() }) return

    val loadingDialog = LoadingDialog(requireActivity())
    loadingDialog.show()
    // The save runs in the view lifecycle's scope, so it is cancelled together with the fragment's
    // view.
    viewLifecycleOwner.lifecycleScope.launch {
      // Values are trimmed before sending, so " Barcelona " is saved as "Barcelona". The
      // destructuring relies on the list holding exactly three fields, in the order street, postal
      // code, city.
      val (street, postalCode, city) = fields.map { it.text.toString().trim() }
      val result = LoginRepository.getInstance().saveAddress(street, postalCode, city)
      loadingDialog.dismiss()
      if (result is Error) {
        Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
      }
      // Only a Success result reports true. Error, and any other result type, posts false.
      EventBus.getDefault().post(AddressRegisteredEvent(result is Success))
    }
  }
}
