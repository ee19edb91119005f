/*
 * Robolectric tests of the address and phone forms shown as sliding panels. Each panel is added to
 * the activity's content on the back stack, filled and confirmed. It must then pop itself, show
 * the saved snackbar and leave the data on the backend.
 */
package com.talvafen.panther.sdk.feature.login

import android.view.View
import android.widget.TextView
import com.talvafen.commons.ui.widget.BALToolbarView
import com.talvafen.panther.sdk.BALPlayer
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.fragment.BALSlidingFragment
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.login.ui.RegisterAddressSlidingFragment
import com.talvafen.panther.sdk.feature.login.ui.RegisterPhoneSlidingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class RegisterSlidingPanelsTest : RegisterHostTest() {

  @Test
  fun savingTheAddressPanelShowsTheSnackbarAndClosesIt() {
    panel(RegisterAddressSlidingFragment(), R.string.complete_address) { it.fillAddress() }
    assertEquals("Barcelona", backend.address?.get("city"))
  }

  @Test
  fun savingThePhonePanelShowsTheSnackbarAndClosesIt() {
    panel(RegisterPhoneSlidingFragment(), R.string.registerPhone) {
      // The host sets this flag to true in onCreate for every test, so turning it off here affects
      // only this test.
      BALPlayer.phoneVerificationEnabled = false // the number alone then registers the phone
      it.field(R.id.phoneField).setText("612345678")
    }
    assertEquals("612345678", backend.phone)
  }

  /** Opens the panel, fills its form and confirms. */
  private fun panel(panel: BALSlidingFragment, title: Int, fill: (View) -> Unit) {
    val fragments = activity.supportFragmentManager
    // commitNow cannot be combined with addToBackStack, so commit followed by
    // executePendingTransactions opens the panel synchronously and still records the entry that
    // closing pops.
    fragments.beginTransaction().add(android.R.id.content, panel).addToBackStack(null).commit()
    fragments.executePendingTransactions()
    assertEquals(activity.getString(title), panel.requireView().findViewById<BALToolbarView>(R.id.toolbar).title)
    fill(panel.requireView())
    panel.requireView().confirm().tap()
    // The panel closes by popping its back-stack entry, so an empty back stack means it has
    // closed.
    waitFor { fragments.backStackEntryCount == 0 }
    assertFalse(panel.isAdded)
    // The snackbar text is found by Material's id anywhere in the activity. A missing snackbar
    // yields null and fails the comparison.
    val snackbar = activity.findViewById<TextView>(MaterialR.id.snackbar_text)
    assertEquals(activity.getString(R.string.changesSavedSuccessfully), snackbar?.text?.toString())
  }
}
