/*
 * Shared base for the registration tests. A HostRule launches the example host for each test, and
 * the base subscribes itself to EventBus around each test, recording every address and phone event
 * in posted. The file-level extensions find the process's form, its fields and buttons, and tap
 * only after the click guard's delay has passed.
 */
package com.talvafen.panther.sdk.feature.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talvafen.commons.ui.widget.BALToolbarView
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.widget.BALInputView
import com.talvafen.panther.sdk.example.HostRule
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.login.events.AddressRegisteredEvent
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.ui.RegisterAddressPhoneProcessFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The example host for the registration tests, the register events posted, and form helpers. */
abstract class RegisterHostTest {

  @get:Rule
  val host = HostRule()
  /**
   * activity is read through host on every access, because it exists only after the rule's before
   * has run.
   */
  val activity get() = host.activity
  val backend get() = activity.backend
  val posted = mutableListOf<Any>()

  /**
   * EventBus delivers on the posting thread by default, so posted keeps events in the order they
   * were posted.
   */
  @Subscribe fun onAddress(event: AddressRegisteredEvent) { posted += event }
  @Subscribe fun onPhone(event: PhoneRegisteredEvent) { posted += event }

  @Before
  fun registerForEvents() = EventBus.getDefault().register(this)

  @After
  fun unregisterFromEvents() = EventBus.getDefault().unregister(this)

  /** Taps the section of a question only registered users reach: the host opens the process. */
  fun openProcess(questionId: Int): RegisterAddressPhoneProcessFragment {
    // The anonymous host user cannot reach a registered question, so tapping send raises a lock
    // instead of answering.
    backend.addQuestion(questionId, "Members", "Who wins tonight?", accessLevel = "registered")
    val send = activity.showQuestion(questionId).findViewById<View>(R.id.btnSendMessage)
    // The click listener is set only once the question has loaded, so the test waits for it before
    // tapping.
    waitFor { send.hasOnClickListeners() }
    send.tap()
    // The host's lock handler runs the navigation's pending transactions, so the process is
    // primary here once that handler has run.
    return activity.navHost.childFragmentManager.primaryNavigationFragment as RegisterAddressPhoneProcessFragment
  }
}

/** The form the process shows. */
fun RegisterAddressPhoneProcessFragment.form(): Fragment =
  childFragmentManager.findFragmentById(R.id.processContainer)!!.childFragmentManager.primaryNavigationFragment!!

/**
 * Each field is a BALInputView wrapper, and its text, hint and error live on the inner EditText.
 */
fun View.field(id: Int): EditText = findViewById<BALInputView>(id).editTextView

fun View.confirm(): View = findViewById(R.id.confirmBtn)

fun View.fillAddress() {
  field(R.id.streetField).setText("Main St 1")
  field(R.id.postalCodeField).setText("08001")
  field(R.id.cityField).setText("Barcelona")
}

/**
 * The toolbar's children are read by position: index 1 is the title text and index 0 is the back
 * button.
 */
val BALToolbarView.title get() = (getChildAt(1) as TextView).text.toString()

val BALToolbarView.backButton: View get() = getChildAt(0)

/** Taps once the SDK's guard against double taps (600 ms) has passed on the paused clock. */
fun View.tap() {
  // idleFor advances the paused clock by one second and runs whatever falls due, so earlier posted
  // work also finishes before the click.
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
  performClick()
}
