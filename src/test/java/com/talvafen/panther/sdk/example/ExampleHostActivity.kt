/*
 * Test-side host activity that the example run and the registration tests launch. onCreate follows
 * a fixed order: preferences are set up before anything writes to them, and the backend is started
 * and its URL and app group handed to the network settings before any section loads. The nav graph
 * is set right after its NavHostFragment is committed. The activity listens on EventBus for locked
 * elements. When destroyed, it stops listening and shuts the backend down.
 */
package com.talvafen.panther.sdk.example

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import com.talvafen.commons.api.endpoint.BALEndPoints
import com.talvafen.commons.api.pojo.response.timeline.Section
import com.talvafen.commons.api.pojo.response.timeline.SectionConfig
import com.talvafen.commons.api.pojo.response.timeline.SectionItem
import com.talvafen.commons.events.LockElementEvent
import com.talvafen.commons.managers.BALSharedPreferencesManager
import com.talvafen.commons.rest.BALNetworkModule
import com.talvafen.commons.utils.Payload
import com.talvafen.panther.sdk.BALPlayer
import com.talvafen.panther.sdk.feature.login.ui.RegisterAddressPhoneProcessFragment
import com.talvafen.panther.sdk.feature.login.utils.PayloadLogin
import com.talvafen.panther.sdk.feature.login.utils.PayloadType
import com.talvafen.panther.sdk.feature.sections.ui.QuestionSectionView
import com.talvafen.panther.stubs.BackendStub
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The example host app: it starts the backend stand-in on 127.0.0.1, points the SDK's settings at
 * it and shows a question section. The SDK's screens run in the host's NavHostFragment, over the
 * sections; a question locked for registration opens the address + phone process.
 */
class ExampleHostActivity : AppCompatActivity() {

    val backend = BackendStub("app-groups/example")
    lateinit var sections: LinearLayout
    lateinit var navHost: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BALSharedPreferencesManager.init(this)
        // backend.start() returns the base URL that the SDK's network calls use from here on.
        BALNetworkModule.baseUrl = backend.start()
        BALEndPoints.appGroup = backend.appGroup
        // Starting anonymous means only free items are unlocked, so a question marked registered
        // is locked.
        BALSharedPreferencesManager.putString("user_type", "anonymous")
        BALSharedPreferencesManager.putString("refresh_token", backend.refreshToken)
        // With verification on, the phone step asks for an SMS code, and the registration tests
        // rely on this. RegisterSlidingPanelsTest turns it off for one test.
        BALPlayer.phoneVerificationEnabled = true
        BALPlayer.paymentAllowed = BALPlayer.PaymentAllowed(false)

        sections = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Screens is added after sections in the same FrameLayout, so it draws on top of them.
        val screens = FragmentContainerView(this).apply { id = SCREENS_ID }
        setContentView(FrameLayout(this).apply {
            addView(sections, MATCH_PARENT, MATCH_PARENT)
            addView(screens, MATCH_PARENT, MATCH_PARENT)
        })
        navHost = NavHostFragment()
        // commitNow attaches the NavHostFragment synchronously, so its navController exists on the
        // next line. Making it the primary navigation fragment lets it handle back presses.
        supportFragmentManager.beginTransaction().add(SCREENS_ID, navHost).setPrimaryNavigationFragment(navHost).commitNow()
        // The home destination is a plain Fragment with no view, so the screens layer shows
        // nothing over the sections until registration is navigated to.
        navHost.navController.graph = navHost.navController.createGraph(startDestination = HOME_ID) {
            fragment<Fragment>(HOME_ID)
            fragment<RegisterAddressPhoneProcessFragment>(REGISTRATION_ID)
        }
        // The activity registers only once navHost and its graph exist, because onLockElementEvent
        // navigates with them.
        EventBus.getDefault().register(this)

        // The question is added to the backend before its section is created, so the section's
        // load finds it.
        backend.addQuestion(1, "Question of the day", "Which song should open tonight's show?", voiceMessageEnabled = true)
        showQuestion(1, "#00897B")
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        backend.shutdown()
        super.onDestroy()
    }

    /** Shows a section for the question with this id, as a timeline would. */
    fun showQuestion(id: Int, color: String? = null): QuestionSectionView =
        QuestionSectionView(this).also {
            sections.addView(it)
            it.setup(Section(listOf(SectionItem(id)), SectionConfig(color)))
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLockElementEvent(event: LockElementEvent) {
        // Only question-answer payloads are handled. Any other locked element is ignored.
        val payload = event.payload as? Payload.AnswerQuestionPayload ?: return
        navHost.navController.navigate(REGISTRATION_ID)
        // navigate only schedules the fragment transaction. Running pending transactions now makes
        // the process the primary navigation fragment, so the cast below finds it and the payload
        // lands on that instance.
        navHost.childFragmentManager.executePendingTransactions()
        (navHost.childFragmentManager.primaryNavigationFragment as RegisterAddressPhoneProcessFragment).payload =
            PayloadLogin(PayloadType.QUESTION, payload.id)
    }

    companion object {
        /**
         * These are fixed ids for the container view and the two graph destinations. The tests
         * compare navigation state against them.
         */
        const val SCREENS_ID = 0x7f0f0001
        const val HOME_ID = 0x7f0f0002
        const val REGISTRATION_ID = 0x7f0f0003
    }
}
