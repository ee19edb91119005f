/*
 * Robolectric tests of the two-step registration process that opens from a question locked to
 * registered users. At each step they check the step bar, toolbar title and back button, the
 * register events posted, and what the backend stored. At the end the process must close, the host
 * must return home and the question's sheet must open. The second test covers required fields and
 * a failed save that keeps the user on the address step.
 */
package com.talvafen.panther.sdk.feature.login

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.talvafen.commons.ui.widget.BALToolbarView
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.widget.BALStepBarView
import com.talvafen.panther.sdk.example.ExampleHostActivity
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.login.events.AddressRegisteredEvent
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.ui.RegisterAddressFragment
import com.talvafen.panther.sdk.feature.login.ui.RegisterAddressPhoneProcessFragment
import com.talvafen.panther.sdk.feature.login.ui.RegisterPhoneFragment
import com.talvafen.panther.sdk.feature.login.utils.PayloadLogin
import com.talvafen.panther.sdk.feature.login.utils.PayloadType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterAddressPhoneProcessTest : RegisterHostTest() {

  @Test
  fun addressThenVerifiedPhoneClosesTheProcessAndOpensTheQuestion() {
    // Question 7 is added as registered-only and its send button is tapped, so the host navigates
    // here with a QUESTION payload for id 7.
    val process = openProcess(7)
    process.assertStep(1, R.string.complete_address)
    assertEquals(activity.getString(R.string.continue_button), (process.form().requireView().confirm() as TextView).text)
    saveAddress(process)
    assertEquals(listOf(AddressRegisteredEvent(true)), posted)
    process.assertStep(2, R.string.registerPhone)
    val phoneForm = process.form() as RegisterPhoneFragment
    assertEquals(activity.getString(R.string.contest_participate), phoneForm.getConfirmBtn().text.toString())
    // The phone step receives the same payload the host set on the process.
    assertEquals(PayloadLogin(PayloadType.QUESTION, 7), phoneForm.payload)

    // Going back from step 2 shows the address form again, and it must be saved again before the
    // phone step reappears.
    process.toolbar().backButton.tap()
    waitFor { process.form() is RegisterAddressFragment }
    process.assertStep(1, R.string.complete_address)
    saveAddress(process)

    val phone = process.form().requireView()
    val field = phone.field(R.id.phoneField)
    field.setText("612345678")
    phone.confirm().tap()
    // The SMS code is checked only after the backend received the number. The same field is then
    // reused, with its hint switched to the SMS code.
    waitFor { backend.smsCode != null && field.hint == activity.getString(R.string.sms_code) }
    field.setText(backend.smsCode)
    phone.confirm().tap()
    // The sheet is looked up by tag on every call, because it appears only after verification.
    val sheet = { activity.supportFragmentManager.findFragmentByTag("QuestionSheetDialogFragment") as DialogFragment? }
    waitFor { sheet()?.view != null }
    assertTrue(backend.phoneVerified)
    assertEquals(PhoneRegisteredEvent(true), posted.last())
    // Once the phone is verified the process is gone, and navigation is back at the empty home
    // destination.
    assertEquals(ExampleHostActivity.HOME_ID, activity.navHost.navController.currentDestination?.id)
    // The sheet shows the locked question, so the payload led back to it.
    assertEquals("Who wins tonight?", sheet()!!.requireView().findViewById<TextView>(R.id.txtQuestionTitle).text)
  }

  @Test
  fun emptyAddressFieldsAreRequired_andAFailedSaveKeepsTheAddressForm() {
    val process = openProcess(8)
    val form = process.form().requireView()
    // Confirming with all fields empty must mark all three fields and send nothing.
    form.confirm().tap()
    listOf(R.id.streetField, R.id.postalCodeField, R.id.cityField).forEach {
      assertEquals(activity.getString(R.string.field_required), form.field(it).error?.toString())
    }
    assertTrue(ShadowDialog.getShownDialogs().isEmpty()) // nothing sent: the form shows its loader when it sends

    form.fillAddress()
    // With the backend shut down the save fails. That must post AddressRegisteredEvent(false) and
    // leave the process on step 1.
    backend.shutdown()
    form.confirm().tap()
    waitFor { posted.isNotEmpty() }
    assertEquals(listOf(AddressRegisteredEvent(false)), posted)
    process.assertStep(1, R.string.complete_address)
    assertTrue(process.form() is RegisterAddressFragment)
  }

  private fun saveAddress(process: RegisterAddressPhoneProcessFragment) {
    process.form().requireView().run { fillAddress(); confirm().tap() }
    // The switch to the phone form happens only after the save's response arrives, so the test
    // waits for it.
    waitFor { process.form() is RegisterPhoneFragment }
    // The backend must hold the city that fillAddress typed.
    assertEquals("Barcelona", backend.address?.get("city"))
  }

  private fun RegisterAddressPhoneProcessFragment.toolbar() = requireView().findViewById<BALToolbarView>(R.id.toolbar)

  /** Step bar, title, and a back button on the second step only. */
  private fun RegisterAddressPhoneProcessFragment.assertStep(step: Int, title: Int) {
    val accent = requireContext().getColor(R.color.balAccent)
    // A step-bar child counts as done when its background is the accent color. Each child's
    // background must be a ColorDrawable, or the cast fails.
    val done = requireView().findViewById<BALStepBarView>(R.id.stepBar).children.map { (it.background as ColorDrawable).color == accent }
    // Step 1 expects [true, false] and step 2 expects [true, true].
    assertEquals(List(2) { it < step }, done.toList())
    assertEquals(getString(title), toolbar().title)
    assertEquals(step == 2, toolbar().backButton.isShown)
  }
}
