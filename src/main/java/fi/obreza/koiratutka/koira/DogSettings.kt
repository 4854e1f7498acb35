/*
 * Stores a pairing code and two flags in a private SharedPreferences file; each get reads and each
 * set writes that file, so separate instances share values.
 */
package fi.obreza.koiratutka.koira

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import fi.obreza.koiratutka.yhteinen.PairingCode

class DogSettings(context: Context) {
  private val prefs: SharedPreferences = context.applicationContext
    .getSharedPreferences("koira", Context.MODE_PRIVATE)

  /**
   * Absent keys read as null; setting null stores null, which SharedPreferences treats as removing
   * the key.
   */
  var pairing: PairingCode?
    get() = prefs.getString(KEY_PAIRING, null)?.let(PairingCode::parse)
    set(value) = prefs.edit { putString(KEY_PAIRING, value?.toText()) }

  /**
   * Unwritten flags read as false.
   */
  var trackingEnabled: Boolean
    get() = prefs.getBoolean(KEY_TRACKING, false)
    set(value) = prefs.edit { putBoolean(KEY_TRACKING, value) }

  var lowBattery: Boolean
    get() = prefs.getBoolean(KEY_LOW_BATTERY, false)
    set(value) = prefs.edit { putBoolean(KEY_LOW_BATTERY, value) }

  private companion object {
    const val KEY_PAIRING = "liitos"
    const val KEY_TRACKING = "seuranta"
    const val KEY_LOW_BATTERY = "akku_vahissa"
  }
}
