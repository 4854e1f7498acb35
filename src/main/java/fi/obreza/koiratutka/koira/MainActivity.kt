package fi.obreza.koiratutka.koira

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

import fi.obreza.koiratutka.yhteinen.KoiratutkaTeema

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            KoiratutkaTeema(darkTheme = isSystemInDarkTheme()) {
                Surface {
                    Text(stringResource(R.string.app_name))
                }
            }
        }
    }
}
