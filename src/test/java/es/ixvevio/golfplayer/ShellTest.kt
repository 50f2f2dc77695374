package es.ixvevio.golfplayer

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.nfc.Tag
import android.os.Bundle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * MainActivity launched as the phone launches it, with the stubs/ stand-ins running, and the
 * screen read back by its texts.
 */
abstract class ShellTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    // Robolectric makes a new Application for each test, while lifecycle keeps the first one in a
    // static factory that would hand it to PlayerState.
    @Before fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule val snapshotNotices = SnapshotNotices()

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    protected fun launch(link: String? = null) {
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } })
        compose.waitForIdle()
    }

    protected val vm: PlayerState
        get() { var state: PlayerState? = null; scenario.onActivity { state = ViewModelProvider(it)[PlayerState::class.java] }; return state!! }

    protected fun click(text: String) { waitFor(text); compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick() }
    protected fun type(label: String, text: String) { waitFor(label); compose.onNodeWithText(label).performScrollTo().performTextReplacement(text) }
    protected fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // A tab of the bottom bar, apart from a heading of the same name.
    protected fun tab(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
}

/**
 * Compose sends the notices of state written outside a composition from a sender that it starts
 * once per process, on the first test's main dispatcher; in later tests of the same process they
 * stay pending, so as a rule of any test that waits for Compose each wait for idle sends them.
 */
class SnapshotNotices : ExternalResource(), IdlingResource {
    override fun getName() = "snapshot notices"
    override fun isIdleNow() = true.also { Snapshot.sendApplyNotifications() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    override fun before() { IdlingRegistry.getInstance().register(this) }
    override fun after() { IdlingRegistry.getInstance().unregister(this) }
}

/** The tag of the NFC tests' iron (id 04A1B2C3), or of another [id], as the phone's reader hands it over. */
internal fun ironTag(id: ByteArray = byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())): Tag = ReflectionHelpers.callStaticMethod(
    Tag::class.java, "createMockTag", ClassParameter.from(ByteArray::class.java, id),
    ClassParameter.from(IntArray::class.java, IntArray(0)), ClassParameter.from(Array<Bundle>::class.java, arrayOf<Bundle>()),
    ClassParameter.from(Long::class.javaPrimitiveType, 0L)
)
