package fi.obreza.koiratutka.koira

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun avautuuJaNayttaaSovelluksenNimen() {
        val nimi = compose.activity.getString(R.string.app_name)
        compose.onNodeWithText(nimi).assertIsDisplayed()
    }
}
