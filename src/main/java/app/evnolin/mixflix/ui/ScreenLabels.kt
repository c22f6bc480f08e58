/*
 * Holds fixed pieces of TV screen content as composable lambdas, each stored once in a private
 * top-level value and exposed through a public getter. The LazyItemScope lambdas are meant to be
 * passed as lazy-list item content. The RowScope lambdas are meant to be the content of buttons or
 * other rows. None of them capture state, so every read returns the same lambda instance. Callers
 * can therefore pass them as content without building a new lambda on each recomposition.
 */
package app.evnolin.mixflix.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import app.evnolin.mixflix.R

/**
 * Each item resolves its text with stringResource when it composes, so a locale or configuration
 * change shows the new string without rebuilding the lambda.
 */
private val loadingItemLambda: @Composable LazyItemScope.() -> Unit = {
	Text(stringResource(R.string.loading))
}

private val recentHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.recent)
}

private val setupHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.setup)
}

/**
 * Unlike the headings around it, this label uses plain Text instead of Heading, so it gets the
 * default text style.
 */
private val viewersTextLambda: @Composable LazyItemScope.() -> Unit = {
	Text(stringResource(R.string.viewers))
}

private val typeHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.type)
}

private val genresHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.genres)
}

private val durationHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.duration)
}

private val ageHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.age)
}

private val forgetDeviceHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.forget_device)
}

private val forgetWarningTextLambda: @Composable LazyItemScope.() -> Unit = {
	Text(stringResource(R.string.forget_warning))
}

private val servicesHeadingLambda: @Composable LazyItemScope.() -> Unit = {
	Heading(R.string.services)
}

/**
 * This is the only list item that passes a colour, Muted, so the prompt looks secondary next to
 * the heading above it.
 */
private val confirmServicesTextLambda: @Composable LazyItemScope.() -> Unit = {
	Text(stringResource(R.string.confirm_services), color = Muted)
}

/**
 * Smaller padding (5 by 3 dp) and a 14 sp size keep this label lighter than the Start and Continue
 * labels below.
 */
private val watchTrailerButtonTextLambda: @Composable RowScope.() -> Unit = {
	Text(
		stringResource(R.string.watch_trailer),
		modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
		fontSize = 14.sp
	)
}

private val startButtonTextLambda: @Composable RowScope.() -> Unit = {
	Text(
		stringResource(R.string.start),
		modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
		fontSize = 16.sp,
		fontWeight = FontWeight.SemiBold
	)
}

/**
 * This matches the Start label's padding and size but uses Medium weight, so Start, at SemiBold,
 * stands out when both are shown.
 */
private val continueSessionButtonTextLambda: @Composable RowScope.() -> Unit = {
	Text(
		stringResource(R.string.continue_session),
		modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
		fontSize = 16.sp,
		fontWeight = FontWeight.Medium
	)
}
/**
 * The getter only returns the stored value, so repeated reads never allocate and always compare
 * equal by reference.
 */
val loadingItem: @Composable LazyItemScope.() -> Unit
	get() = loadingItemLambda

val recentHeading: @Composable LazyItemScope.() -> Unit
	get() = recentHeadingLambda

val setupHeading: @Composable LazyItemScope.() -> Unit
	get() = setupHeadingLambda

val viewersText: @Composable LazyItemScope.() -> Unit
	get() = viewersTextLambda

val typeHeading: @Composable LazyItemScope.() -> Unit
	get() = typeHeadingLambda

val genresHeading: @Composable LazyItemScope.() -> Unit
	get() = genresHeadingLambda

val durationHeading: @Composable LazyItemScope.() -> Unit
	get() = durationHeadingLambda

val ageHeading: @Composable LazyItemScope.() -> Unit
	get() = ageHeadingLambda

val forgetDeviceHeading: @Composable LazyItemScope.() -> Unit
	get() = forgetDeviceHeadingLambda

val forgetWarningText: @Composable LazyItemScope.() -> Unit
	get() = forgetWarningTextLambda

val servicesHeading: @Composable LazyItemScope.() -> Unit
	get() = servicesHeadingLambda

val confirmServicesText: @Composable LazyItemScope.() -> Unit
	get() = confirmServicesTextLambda

val watchTrailerButtonText: @Composable RowScope.() -> Unit
	get() = watchTrailerButtonTextLambda

val startButtonText: @Composable RowScope.() -> Unit
	get() = startButtonTextLambda

/**
 * Like the other getters, this one returns the single instance held in its private value.
 */
val continueSessionButtonText: @Composable RowScope.() -> Unit
	get() = continueSessionButtonTextLambda
