package com.talvafen.panther.sdk.feature.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.talvafen.commons.ui.widget.BALToolbarView
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.commons.ui.widget.BALInputView
import com.talvafen.panther.sdk.example.ExampleHostActivity
import com.talvafen.panther.sdk.example.waitFor
import com.talvafen.panther.sdk.feature.login.events.AddressRegisteredEvent
import com.talvafen.panther.sdk.feature.login.events.PhoneRegisteredEvent
import com.talvafen.panther.sdk.feature.login.ui.RegisterAddressPhoneProcessFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The example host for the registration tests, the register events it posts, and form helpers. */
abstract class RegisterHostTest {

  private var host: ActivityController<ExampleHostActivity>? = null
  val activity get() = host!!.get()
  val backend get() = activity.backend
  val posted = mutableListOf<Any>()

  @Subscribe fun onAddress(event: AddressRegisteredEvent) { posted += event }
  @Subscribe fun onPhone(event: PhoneRegisteredEvent) { posted += event }

  /** A new host, once its section has loaded (which also gets the session's access token). */
  fun startHost() {
    closeHost()
    host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
    val title = activity.sections.getChildAt(0).findViewById<TextView>(R.id.txtQuestionTitle)
    waitFor { title.text.isNotEmpty() }
    EventBus.getDefault().register(this)
  }

  @After
  fun closeHost() {
    val closing = host ?: return
    host = null
    posted.clear()
    EventBus.getDefault().unregister(this)
    closing.get().sections.children.forEach { EventBus.getDefault().unregister(it) }
    closing.pause().stop().destroy()
  }

  /** Taps the section of a question only registered users reach: the host opens the process. */
  fun openProcess(questionId: Int): RegisterAddressPhoneProcessFragment {
    startHost()
    backend.addQuestion(questionId, "Members", "Who wins tonight?", accessLevel = "registered")
    val send = activity.showQuestion(questionId).findViewById<View>(R.id.btnSendMessage)
    waitFor { send.hasOnClickListeners() }
    send.tap()
    return activity.navHost.childFragmentManager.primaryNavigationFragment as RegisterAddressPhoneProcessFragment
  }
}

/** The form the process shows. */
fun RegisterAddressPhoneProcessFragment.form(): Fragment =
  childFragmentManager.findFragmentById(R.id.processContainer)!!.childFragmentManager.primaryNavigationFragment!!

fun View.field(id: Int): EditText = findViewById<BALInputView>(id).editTextView

fun View.confirm(): View = findViewById(R.id.confirmBtn)

fun View.fillAddress() {
  field(R.id.streetField).setText("Main St 1")
  field(R.id.postalCodeField).setText("08001")
  field(R.id.cityField).setText("Barcelona")
}

val BALToolbarView.title get() = (getChildAt(1) as TextView).text.toString()

val BALToolbarView.backButton: View get() = getChildAt(0)

/** Taps once the SDK's guard against double taps (600 ms) has passed on the paused clock. */
fun View.tap() {
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
  performClick()
}
