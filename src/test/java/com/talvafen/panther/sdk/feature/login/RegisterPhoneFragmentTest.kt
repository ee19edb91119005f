/*
 * Robolectric test of the phone form on its own, added straight to the activity's content. A blank
 * number is rejected locally, and a sent number turns the field into SMS code entry. A wrong code
 * shows an error and posts nothing. The right code posts PhoneRegisteredEvent(true) and marks the
 * phone verified.
 */
package com.talvafen.panther.sdk.feature.login

import android.widget.TextView
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.ui.RegisterPhoneFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterPhoneFragmentTest : RegisterHostTest() {

  @Test
  fun numberIsRequired_thenOnlyTheRightSmsCodeValidatesThePhone() {
    val form = RegisterPhoneFragment()
    // commitNow makes the form's view exist on the next line.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, form).commitNow()
    val view = form.requireView()
    val field = view.field(R.id.phoneField)
    assertEquals(activity.getString(R.string.phoneNumberDescription_VoucherActivation), view.findViewById<TextView>(R.id.txtPhoneDescription).text)

    view.confirm().tap()
    assertEquals(activity.getString(R.string.field_required), field.error?.toString())
    assertTrue(ShadowDialog.getShownDialogs().isEmpty()) // nothing sent: the form shows its loader when it sends

    field.setText("612345678")
    view.confirm().tap()
    waitFor { field.hint == activity.getString(R.string.sms_code) }
    assertEquals("612345678", backend.phone)
    // The same field is reused and emptied for the code.
    assertEquals("", field.text.toString())

    // Any code other than backend.smsCode must be refused.
    field.setText("0")
    view.confirm().tap()
    waitFor { field.error?.toString() == "Wrong code" }
    assertTrue(posted.isEmpty())
    assertFalse(backend.phoneVerified)

    field.setText(backend.smsCode)
    view.confirm().tap()
    waitFor { posted.isNotEmpty() }
    assertEquals(listOf(PhoneRegisteredEvent(true)), posted)
    assertTrue(backend.phoneVerified)
  }
}
