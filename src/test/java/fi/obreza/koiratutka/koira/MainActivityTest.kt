package fi.obreza.koiratutka.koira

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import fi.obreza.koiratutka.yhteinen.PairingCode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application
    private val koodi = PairingCode("https://gps.example:5055", PairingCode.newDeviceId(), "Musti")

    private fun leikepoydalle(text: String) = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("liitoskoodi", text))

    /** Liitos ja lupa valmiiksi, sitten sovellus avataan uudelleen. */
    private fun avaaUudelleen(lupa: Boolean) {
        DogSettings(app).pairing = koodi
        if (lupa) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.activityRule.scenario.recreate()
    }

    private fun kaynnistettyPalvelu() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun avautuuJaNayttaaSovelluksenNimen() {
        val nimi = compose.activity.getString(R.string.app_name)
        compose.onNodeWithText(nimi).assertIsDisplayed()
        assertNull(kaynnistettyPalvelu())
    }

    @Test
    fun avattaessaKaynnistaaPaalleJaaneenSeurannan() {
        DogSettings(app).trackingEnabled = true
        avaaUudelleen(lupa = true)
        assertEquals(TrackingService::class.java.name, kaynnistettyPalvelu())
    }

    @Test
    fun liittaaLeikepoydanKoodilla() {
        leikepoydalle(koodi.toText())
        compose.onNodeWithText("Liitä").performClick()
        compose.onNodeWithText("Musti").assertIsDisplayed()
        compose.onNodeWithText("Liitä").assertIsNotEnabled()
        assertEquals(koodi, DogSettings(app).pairing)
    }

    @Test
    fun tyhjaTaiRikkinainenKoodiNayttaaVirheenEikaTallenna() {
        compose.onNodeWithText("Liitä").performClick()
        compose.onNodeWithText("Leikepöydällä ei ole liitoskoodia").assertIsDisplayed()
        leikepoydalle(koodi.toText().replace("v=1", "v=2"))
        compose.onNodeWithText("Liitä").performClick()
        compose.onNodeWithText("Liitoskoodi ei kelpaa").assertIsDisplayed()
        assertNull(DogSettings(app).pairing)
    }

    @Test
    fun sijaintilupaPyydetaanLiitoksenJalkeen() {
        compose.onNodeWithText("Salli").assertIsNotEnabled()
        avaaUudelleen(lupa = false)
        compose.onNodeWithText("Käynnistä seuranta").assertIsNotEnabled()
        compose.onNodeWithText("Salli").assertIsEnabled().performClick()
        val pyynto = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), pyynto.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.activity.onRequestPermissionsResult(
            pyynto.requestCode, pyynto.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        compose.onNodeWithText("Salli").assertIsNotEnabled()
        compose.onNodeWithText("Käynnistä seuranta").assertIsEnabled()
    }

    @Test
    fun kaynnistaaSeurannanJaPoistaaLiitoksen() {
        avaaUudelleen(lupa = true)
        compose.onNodeWithText("Käynnistä seuranta").performClick()
        assertTrue(DogSettings(app).trackingEnabled)
        assertEquals(TrackingService::class.java.name, kaynnistettyPalvelu())

        compose.onNodeWithText("Poista liitos omistajaan").performScrollTo().performClick()
        assertNull(DogSettings(app).pairing)
        assertFalse(DogSettings(app).trackingEnabled)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        compose.onNodeWithText("Liitä").assertIsEnabled()
    }
}
