package es.ixvevio.golfplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h914dp")
class MainActivityTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnSignInWithoutSessionOrGuest() {
        compose.onNodeWithText("Qué bien verte").assertIsDisplayed()
        compose.onNodeWithText("Entrar").assertIsDisplayed()
        compose.onNodeWithText("Explorar sin cuenta").assertIsDisplayed()
    }
}
