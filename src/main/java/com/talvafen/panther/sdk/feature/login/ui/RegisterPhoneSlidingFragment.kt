/*
 * Shows the phone form on its own in a sliding panel. getFragmentContent copies this fragment's
 * button text and payload into a new RegisterPhoneFragment, so both must be set before the content
 * is built. A successful PhoneRegisteredEvent shows a saved message and goes back.
 */
package com.talvafen.panther.sdk.feature.login.ui

import androidx.fragment.app.Fragment
import com.talvafen.commons.utils.BALSnackBarUtils
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.fragment.BALSlidingFragment
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.utils.PayloadLogin
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterPhoneSlidingFragment : BALSlidingFragment() {

  var confirmBtnText: String = ""
  var payload: PayloadLogin? = null


  // =====================================
  // BALSlidingFragment
  // =====================================

  override fun toolbarTitle(): String {
    return getString(R.string.registerPhone)
  }

  override fun getFragmentContent(): Fragment {
    val fragment = RegisterPhoneFragment()
    fragment.confirmBtnText = confirmBtnText
    fragment.payload = payload
    return fragment
  }


  // =====================================
  // Overrides
  // =====================================

  override fun configureView() {
    super.configureView()

    // EventBus throws on a second registration of the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Pairs with the registration in configureView so no events reach a destroyed fragment.
    EventBus.getDefault().unregister(this)
  }


  // =====================================
  // Event Bus
  // =====================================

  @Subscribe(threadMode = ThreadMode.MAIN)
  internal fun onPhoneRegisteredEvent(event: PhoneRegisteredEvent) {
    // A failed registration keeps the panel open and shows no message.
    if (event.hasBeenRegistered) {
      BALSnackBarUtils.show(requireActivity(), getString(R.string.changesSavedSuccessfully))
      // Leaves through the activity's back handling.
      activity?.onBackPressed()
    }
  }
}
