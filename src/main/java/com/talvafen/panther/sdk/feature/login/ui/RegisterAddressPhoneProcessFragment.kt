/*
 * Runs a two-step registration, address then phone, inside a nested navigation container, and
 * keeps a step bar and toolbar matched to whichever form is shown. configureView subscribes to
 * EventBus, sets up the steps and attaches a destination listener to the inner NavController,
 * which it also hands to BALPlayerManager until onDestroy restores this fragment's own controller.
 * An AddressRegisteredEvent moves the inner graph to the phone form, and a PhoneRegisteredEvent
 * dismisses the whole process. On each destination change the listener updates the step, title and
 * back button, and pushes button text and payload into the form just shown.
 */
package com.talvafen.panther.sdk.feature.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController as fragmentFindNavController
import com.talvafen.commons.ui.widget.BALToolbarView
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.fragment.BALProcessFragment
import com.talvafen.panther.sdk.databinding.FragmentProcessAddressPhoneBinding
import com.talvafen.panther.sdk.extensions.safeNavigate
import com.talvafen.panther.sdk.feature.login.events.AddressRegisteredEvent
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.utils.PayloadLogin
import com.talvafen.panther.sdk.feature.player.manager.BALPlayerManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterAddressPhoneProcessFragment :
  BALProcessFragment() {

  private lateinit var binding: FragmentProcessAddressPhoneBinding
  private lateinit var processNavController: NavController
  /**
   * Forwarded only to the phone form, when it becomes the destination; set it before that step is
   * reached.
   */
  var payload: PayloadLogin? = null
  var confirmBtnText: String = ""


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding =
      FragmentProcessAddressPhoneBinding.inflate(layoutInflater, containerGroup, false)
    return binding.root
  }

  override fun toolbar(): BALToolbarView {
    return binding.toolbar
  }


  // =====================================
  // Overrides
  // =====================================

  override fun configureView() {
    super.configureView()

    // EventBus throws if one subscriber registers twice, so registration is checked first.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }

    binding.stepBar.setupSteps(2)
    binding.stepBar.currentStep(1)

    // Captured once and reused by every listener call; the forms live in this host's child
    // fragment manager.
    val parent = childFragmentManager.findFragmentById(R.id.processContainer)
    processNavController = binding.processContainer.findNavController()
    // NavController also calls a new listener at once for the current destination, so the first
    // form is configured here too.
    processNavController.addOnDestinationChangedListener { _, destination: NavDestination, _ ->
      handleDestinationChanged(parent, destination)
    }
    BALPlayerManager.getInstance().updateNavController(processNavController)
  }

  override fun onDestroy() {
    super.onDestroy()
    BALPlayerManager.getInstance().updateNavController(fragmentFindNavController())
    EventBus.getDefault().unregister(this)
  }


  // =====================================
  // Event Bus
  // =====================================

  @Subscribe(threadMode = ThreadMode.MAIN)
  internal fun onAddressRegisteredEvent(event: AddressRegisteredEvent) {
    // A failed address registration leaves the user on the address form.
    if (event.hasBeenRegistered) {
      processNavController.safeNavigate(R.id.action_to_registerPhoneFragment)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  internal fun onPhoneRegisteredEvent(event: PhoneRegisteredEvent) {
    if (event.hasBeenRegistered) {
      dismissProcess()
    }
  }

  // =====================================
  // Private functions
  // =====================================

  private fun handleDestinationChanged(parent: Fragment?, destination: NavDestination) {
    // navigate() calls the listener before the form's transaction has run. Running it first lets the
    // lookups below find the form now shown.
    parent?.childFragmentManager?.executePendingTransactions()
    // Destinations other than these two leave the step bar and toolbar unchanged.
    when (destination.id) {
      R.id.registerUserAddressFragment -> {
        binding.stepBar.currentStep(1)
        // The address form is the first step, so there is nothing inside the process to go back
        // to.
        binding.toolbar.setBackButtonVisibility(false)
        binding.toolbar.setTitle(getString(R.string.complete_address))
        // The primary navigation fragment is the form the nav host now shows, found only after the
        // pending transactions ran.
        val registerAddressFragment = parent?.childFragmentManager?.primaryNavigationFragment
        if (registerAddressFragment is RegisterAddressFragment) {
          // A phone step still follows, so the address button reads as continuing.
          registerAddressFragment.confirmBtnText = getString(R.string.continue_button)
        }
      }

      R.id.registerPhoneFragment -> {
        binding.stepBar.currentStep(2)
        binding.toolbar.setTitle(getString(R.string.registerPhone))
        binding.toolbar.setBackButtonVisibility(true)
        // Popping returns to the address destination, and the listener then hides this back button
        // again.
        binding.toolbar.setOnBackBtnClickListener { processNavController.popBackStack() }
        val registerPhoneFragment = parent?.childFragmentManager?.primaryNavigationFragment
        if (registerPhoneFragment is RegisterPhoneFragment) {
          registerPhoneFragment.confirmBtnText = getString(R.string.contest_participate)
          // The form has already set its button from its own text, so the new text is set on it too.
          registerPhoneFragment.getConfirmBtn().text = registerPhoneFragment.confirmBtnText
          // Lets the phone form open the question dialog after validation when the payload is a
          // question.
          registerPhoneFragment.payload = payload
        }
      }
    }
  }
}
