package fi.obreza.koiratutka.koira

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import fi.obreza.koiratutka.yhteinen.Varit

internal object `ComposableSingletons$ScreensKt` {
   val `lambda$95298960`: @Composable RowScope.() -> Unit = {
      Text("Lataa")
   }

   val `lambda$-552078655`: @Composable RowScope.() -> Unit = {
      Text("Käynnistä seuranta", fontSize = 18.sp)
   }

   val `lambda$-376067308`: @Composable RowScope.() -> Unit = {
      Text("Poista liitos omistajaan", color = Varit.harmaa)
   }
}
