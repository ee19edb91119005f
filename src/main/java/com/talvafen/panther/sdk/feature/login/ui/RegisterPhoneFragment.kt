/*
 * Registration phone form built on BaseLoginUserPhoneFragment, with its own layout supplying the
 * views the base asks for and the phone made mandatory. After user data is sent, it either starts
 * SMS verification or completes at once, depending on BALPlayer.phoneVerificationEnabled.
 * Completion posts PhoneRegisteredEvent(true), which the process and sliding hosts react to, and
 * for a question payload also posts OpenQuestionDialog with the payload id.
 */
package com.talvafen.panther.sdk.feature.login.ui

import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talvafen.commons.ui.widget.BALButton
import com.talvafen.panther.sdk.BALPlayer
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.utils.FormType
import com.talvafen.panther.sdk.databinding.FragmentLoginUserPhoneBinding
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.utils.PayloadLogin
import com.talvafen.panther.sdk.feature.login.utils.PayloadType
import com.talvafen.panther.sdk.feature.question.event.OpenQuestionDialog
import org.greenrobot.eventbus.EventBus

class RegisterPhoneFragment : BaseLoginUserPhoneFragment() {

  override val formType: FormType
    get() = FormType.REGISTER

  /**
   * Assigned in binding(), so the view getters below work only after the base has called it.
   */
  private lateinit var binding: FragmentLoginUserPhoneBinding
  var confirmBtnText: String = ""
  var payload: PayloadLogin? = null

  override fun binding(): ViewBinding {
    binding = FragmentLoginUserPhoneBinding.inflate(layoutInflater, containerGroup, false)
    return binding
  }

  override fun getConfirmBtn(): BALButton {
    return binding.confirmBtn
  }

  override fun getUserPhoneView(): View {
    return binding.phoneContainer.root
  }

  override fun getContainer(): ViewGroup {
    return binding.container
  }

  override fun getDescriptionText(): String {
    return getString(R.string.phoneNumberDescription_VoucherActivation)
  }

  // =====================================
  // Overrides
  // =====================================

  override fun configureView() {
    super.configureView()

    setOptional(false)

    // An empty text means no host supplied one, so the default continue label is used; the process
    // host may still overwrite the button later.
    if (confirmBtnText.isEmpty()) {
      confirmBtnText = getString(R.string.continue_button)
    }

    // The asterisk marks the phone as required, matching setOptional(false).
    getUserPhoneBinding().phoneField.setDescriptionLabel("*")
    // INVISIBLE keeps the button's space in the layout, so the form does not shift.
    binding.continueWithoutPhoneBtn.visibility = View.INVISIBLE
    binding.confirmBtn.text = confirmBtnText

    fillLoginPhoneUI()
  }

  override fun onPhoneValidationDone() {
    super.onPhoneValidationDone()
    EventBus.getDefault().post(PhoneRegisteredEvent(true))
    // A null payload gives a null type here, so no question dialog is posted.
    if (payload?.type == PayloadType.QUESTION) {
      EventBus.getDefault().post(payload?.let { OpenQuestionDialog(it.id, true) })
    }
  }

  override fun onSendUserData() {
    super.onSendUserData()

    // With verification off, the form completes straight away without an SMS code.
    if (BALPlayer.phoneVerificationEnabled) {
      launchPhoneVerification()
    } else {
      onPhoneValidationDone()
    }
  }

  override fun onSMSCodeReceived() {
    super.onSMSCodeReceived()
    // Hides the loader once the SMS code step is reached.
    hideLoader(true)
  }
}
