/*
 * Base phone form with two stages, chosen by awaitingSMSCode. Confirm saves the number, then
 * onSendUserData lets the subclass decide what follows. If it calls launchPhoneVerification, the
 * SMS is requested, the field is cleared and switches to code entry, and the next confirm verifies
 * the code and calls onPhoneValidationDone. Every call goes through request, which shows the
 * loader and disables confirm until the result arrives.
 */
package com.talvafen.panther.sdk.feature.login.ui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.talvafen.commons.extensions.setSafeOnClickListener
import com.talvafen.commons.rest.ApiResult
import com.talvafen.commons.rest.Error
import com.talvafen.commons.rest.Success
import com.talvafen.commons.ui.widget.BALButton
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.widget.LoadingDialog
import com.talvafen.panther.sdk.commons.utils.FormType
import com.talvafen.panther.sdk.databinding.LayoutUserPhoneBinding
import com.talvafen.panther.sdk.feature.login.rest.LoginRepository
import kotlinx.coroutines.launch

/**
 * The phone form: the number is sent to the backend, then, when the subclass asks for it, a code
 * sent by SMS is entered in the same field and checked by the backend.
 */
abstract class BaseLoginUserPhoneFragment : Fragment() {

  /**
   * The parent given to onCreateView, kept for subclasses.
   */
  protected var containerGroup: ViewGroup? = null
  /**
   * Created in configureView; calling hideLoader or request before then throws.
   */
  private lateinit var loadingDialog: LoadingDialog
  /**
   * Optional by default, so an empty number is ignored with no error.
   */
  private var isOptional = true
  /**
   * Chooses between saving the number and verifying a code; onSMSCodeReceived sets it and
   * onPhoneValidationDone clears it.
   */
  private var awaitingSMSCode = false

  abstract val formType: FormType

  abstract fun binding(): ViewBinding

  abstract fun getConfirmBtn(): BALButton

  abstract fun getUserPhoneView(): View

  abstract fun getContainer(): ViewGroup

  abstract fun getDescriptionText(): String


  // =====================================
  // Overrides
  // =====================================

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    containerGroup = container
    return binding().root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureView()
  }

  /**
   * Subclasses that override this must call super, or the loader and the confirm click are never
   * set up.
   */
  open fun configureView() {
    loadingDialog = LoadingDialog(requireActivity())
    // Debounced, so a double tap does not start two requests.
    getConfirmBtn().setSafeOnClickListener { onConfirm() }
  }


  // =====================================
  // Form
  // =====================================

  fun setOptional(optional: Boolean) {
    isOptional = optional
  }

  /**
   * Binds on every call; the phone layout already exists, so this only looks up its views.
   */
  fun getUserPhoneBinding(): LayoutUserPhoneBinding = LayoutUserPhoneBinding.bind(getUserPhoneView())

  /** The description, and the field's hint for the number or, once sent, the SMS code. */
  fun fillLoginPhoneUI() {
    getUserPhoneBinding().txtPhoneDescription.text = getDescriptionText()
    getUserPhoneBinding().phoneField.editTextView.apply {
      hint = getString(if (awaitingSMSCode) R.string.sms_code else R.string.phone_number)
      inputType = if (awaitingSMSCode) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_PHONE
    }
  }

  open fun onSendUserData() {}

  open fun onPhoneValidationDone() {
    awaitingSMSCode = false
  }

  open fun onSMSCodeReceived() {
    awaitingSMSCode = true
    // Clears the saved number so that the code is typed into an empty field.
    getUserPhoneBinding().phoneField.editTextView.text.clear()
    fillLoginPhoneUI()
  }

  /** Asks the backend to send the code by SMS; the form then takes the code. */
  fun launchPhoneVerification() {
    request({ LoginRepository.getInstance().sendSMSCode() }) { onSMSCodeReceived() }
  }

  fun hideLoader(enableConfirm: Boolean) {
    loadingDialog.dismiss()
    getConfirmBtn().isEnabled = enableConfirm
  }


  // =====================================
  // Private functions
  // =====================================

  private fun onConfirm() {
    val field = getUserPhoneBinding().phoneField.editTextView
    val value = field.text.toString().trim()
    if (value.isEmpty()) {
      // Empty input returns without a request; an error shows only when the number is required or
      // a code is expected.
      if (!isOptional || awaitingSMSCode) field.error = getString(R.string.field_required)
      return
    }
    if (awaitingSMSCode) {
      request({ LoginRepository.getInstance().verifyPhone(value) }) {
        // The loader is hidden before the subclass hook, so the hook may start another request.
        hideLoader(true)
        onPhoneValidationDone()
      }
    } else {
      request({ LoginRepository.getInstance().savePhone(value) }) {
        hideLoader(true)
        onSendUserData()
      }
    }
  }

  /** Runs the call behind the loader; a failure shows the backend's message on the field. */
  private fun request(call: suspend () -> ApiResult<Any>, onSuccess: () -> Unit) {
    loadingDialog.show()
    getConfirmBtn().isEnabled = false
    // Tied to the view's lifecycle, so the coroutine is cancelled if the view is destroyed during
    // the call.
    viewLifecycleOwner.lifecycleScope.launch {
      when (val result = call()) {
        is Success -> onSuccess()
        is Error -> {
          hideLoader(true)
          // A null message clears the field's error rather than showing one.
          getUserPhoneBinding().phoneField.editTextView.error = result.message
        }
      }
    }
  }
}
