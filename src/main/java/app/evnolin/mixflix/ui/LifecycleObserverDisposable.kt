/*
 * Acts as the cleanup result of a Compose DisposableEffect: on dispose it unregisters the
 * lifecycle observer from its owner and tells the model it is no longer in the foreground.
 */
package app.evnolin.mixflix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: TvViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Foreground is cleared on every dispose, whatever lifecycle state was last seen.
        model.setForeground(false)
    }
}
