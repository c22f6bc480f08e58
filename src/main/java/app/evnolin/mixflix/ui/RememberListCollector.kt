/*
 * Flow collector that passes each emitted pair to the model's rememberList, with the first element
 * as the first argument and the second as the second.
 */
package app.evnolin.mixflix.ui

import kotlinx.coroutines.flow.FlowCollector

class RememberListCollector(private val model: TvViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        model.rememberList(value.first, value.second)
    }
}
