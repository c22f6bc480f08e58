/*
 * Asks the given FocusRequester to take focus; callers must be in suspend code.
 */
package app.evnolin.mixflix.ui

import androidx.compose.ui.focus.FocusRequester

suspend fun requestBackFocus(backFocus: FocusRequester) {
    backFocus.requestFocus()
}
