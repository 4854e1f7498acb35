/*
 * Supplies fixed button labels as composable lambdas with a RowScope receiver, so each can be
 * passed straight in as a button's content.
 */
package fi.obreza.koiratutka.koira

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import fi.obreza.koiratutka.yhteinen.Varit

internal object ButtonTexts {
   val download: @Composable RowScope.() -> Unit = {
      Text("Lataa")
   }

   /**
    * Only this label sets a larger font size.
    */
   val startTracking: @Composable RowScope.() -> Unit = {
      Text("Käynnistä seuranta", fontSize = 18.sp)
   }

   val unpair: @Composable RowScope.() -> Unit = {
      Text("Poista liitos omistajaan", color = Varit.harmaa)
   }
}
