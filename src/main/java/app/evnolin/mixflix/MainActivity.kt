/*
 * The launcher activity: gets the real TvViewModel and shows the app's screens.
 */
package app.evnolin.mixflix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.evnolin.mixflix.ui.MixFlixApp
import app.evnolin.mixflix.ui.TvViewModel

class MainActivity : ComponentActivity() {
    private val model: TvViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MixFlixApp(model) }
    }
}
