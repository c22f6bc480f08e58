/*
 * The app's screens, one for each value of TvViewModel.screen, built from the screen labels
 * (ScreenLabels.kt) and the lifecycle, list and focus pieces beside this file. While the activity is
 * resumed the model polls in the foreground; Back goes to model.back() on every screen.
 */
package app.evnolin.mixflix.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import app.evnolin.mixflix.BuildConfig
import app.evnolin.mixflix.R
import app.evnolin.mixflix.domain.ContentType
import app.evnolin.mixflix.domain.ReleasePeriod
import app.evnolin.mixflix.domain.durationOptions
import app.evnolin.mixflix.domain.releasePeriods
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Year
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Secondary text colour for hints, counts and labels on every screen.
 */
val Muted = Color(0xFFB0B0B8)

/**
 * id is a string resource id; the result is the bold 24sp title line each screen starts with.
 */
@Composable
fun Heading(id: Int) = Text(stringResource(id), fontSize = 24.sp, fontWeight = FontWeight.Bold)

/**
 * Picks the screen by the string in model.screen; a value matched by no branch leaves only the
 * error line. On "session", an open detailContent replaces the list with Details.
 */
@Composable
fun MixFlixApp(model: TvViewModel) {
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and model, so a new owner or model gets a fresh observer, and the disposable
    // made from all three is what runs when the effect leaves.
    DisposableEffect(owner, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.setForeground(true)
            if (event == Lifecycle.Event.ON_PAUSE) model.setForeground(false)
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer, model)
    }
    // Always enabled, so the system Back never closes the activity directly; model.back() decides
    // what Back does.
    BackHandler { model.back() }
    MaterialTheme(darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 48.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The error line sits above whichever screen follows.
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val details = model.detailContent
                // "pairing" and "invitation" share one composable, which tells them apart by
                // reading model.screen again.
                when (model.screen) {
                    "welcome" -> Welcome(model)
                    "pairing", "invitation" -> Invitation(model)
                    "settings" -> Settings(model)
                    "forget" -> Forget(model)
                    "home" -> Home(model)
                    "setup" -> Setup(model)
                    "session" -> if (details != null) Details(model, details) else Session(model)
                }
            }
        }
    }
}

/**
 * label is a string resource id.
 */
@Composable
private fun Action(label: Int, onClick: () -> Unit) = Button(onClick) { Text(stringResource(label)) }

/** A selected choice is a filled button with a check mark, an unselected one is outlined. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) =
    if (selected) Button(onClick) { Text("✓ $label") } else OutlinedButton(onClick) { Text(label) }

/**
 * Lazy, so only the choices that fit or are scrolled into view are composed.
 */
@Composable
private fun <T> Options(values: List<T>, choice: @Composable (T) -> Unit) =
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(values) { choice(it) } }

/** The link as a QR code drawn from ZXing's matrix; the link is its content description. */
@Composable
private fun Qr(url: String) {
    // Re-encoded only when url changes. Zero width and height let ZXing size the matrix to the
    // code itself, so each cell is one module.
    val matrix = remember(url) { QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(220.dp).background(Color.White).semantics { contentDescription = url }) {
        // One cell spans an equal share of the square canvas: a 33-cell matrix on 220dp gives
        // about 6.7dp per cell.
        val cell = size.width / matrix.width
        // Only set cells are drawn, in black, and the white background fills the rest.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) if (matrix[x, y])
            drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
    }
}

/**
 * Counts down to expiry, an epoch time in milliseconds. A null expiry counts as 0, which shows
 * expired at once and offers renew.
 */
@Composable
private fun TimeLeft(expiry: Long?, renew: () -> Unit) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second and restarts when expiry changes, so a renewed invitation starts its
    // countdown fresh.
    LaunchedEffect(expiry) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
    // Whole seconds: 545 seconds left shows 9:05. At 0 or below, the expired text and the refresh
    // action replace the countdown.
    val left = ((expiry ?: 0L) - now) / 1000
    if (left > 0) Text(stringResource(R.string.invitation_remaining, "%d:%02d".format(left / 60, left % 60)), color = Muted)
    else { Text(stringResource(R.string.invitation_expired)); Action(R.string.refresh_invitation, renew) }
}

@Composable
private fun Welcome(model: TvViewModel) {
    Heading(R.string.welcome)
    Text(stringResource(R.string.connect_help), color = Muted)
    // Starts pairing, which moves the model to the pairing screen.
    Action(R.string.connect, model::connect)
}

/** Pairing, and invitations of a device or of phones to the session. */
@Composable
private fun Invitation(model: TvViewModel) {
    val pairing = model.screen == "pairing"
    // On invitation screens, invitationKind "session" picks the session title; any other kind
    // shows the device title.
    Heading(if (pairing) R.string.pair_title else if (model.invitationKind == "session") R.string.session_invite else R.string.device_invite)
    Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        // The QR is left out until a link exists.
        model.invitationUrl?.let { Qr(it) }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (pairing) {
                Text(stringResource(R.string.pair_help), color = Muted)
                Text(model.pairingCode, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
            // Renewing a pairing starts a new connect, with a new code; renewing an invitation
            // asks for one of the same kind again.
            TimeLeft(model.invitationExpiry) { if (pairing) model.connect() else model.invite(model.invitationKind) }
            Action(R.string.back, model::back)
        }
    }
}

@Composable
private fun Settings(model: TvViewModel) = LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    item(content = servicesHeading)
    item(content = confirmServicesText)
    // Each service is a JSON object keyed by "id", and getString throws if it is missing. Toggling
    // only changes model.subscribed; nothing reaches the server until Save.
    item { Options(model.services) { val id = it.getString("id"); Choice(model.name(it), id in model.subscribed) { model.toggleService(id) } } }
    item { Action(R.string.save_services, model::saveServices) }
    item { Text(stringResource(R.string.app_version, BuildConfig.VERSION_NAME), color = Muted) }
    item { Text(stringResource(R.string.installation, model.installationId), color = Muted) }
    item { Text(stringResource(R.string.country, model.country), color = Muted) }
    item { Text(stringResource(R.string.privacy_help, model.privacyUrl), color = Muted) }
    item { Qr(model.privacyQrUrl) }
    item(content = forgetDeviceHeading)
    item(content = forgetWarningText)
    // This only opens the confirmation screen; the device is forgotten there.
    item { Action(R.string.forget_device, model::confirmForget) }
}

@Composable
private fun Forget(model: TvViewModel) {
    Heading(R.string.forget_device)
    Text(stringResource(R.string.confirm_forget))
    // The same label as on Settings, but here it calls model.forget; Back leaves without
    // forgetting.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { Action(R.string.forget_device, model::forget); Action(R.string.back, model::back) }
}

@Composable
private fun Home(model: TvViewModel) {
    Heading(R.string.home_title)
    // Only these three states show a line; "online" and any other value show nothing.
    when (model.connectionState) { "connecting" -> R.string.connecting; "offline" -> R.string.reconnecting; "unauthorized" -> R.string.unpaired; else -> null }
        ?.let { Text(stringResource(it), color = Muted) }
    if (model.error != null) Action(R.string.retry, model::refresh)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(model::newSession, content = startButtonText)
        // Continue appears only while a session is active.
        if (model.active) Button(model::continueSession, content = continueSessionButtonText)
        Action(R.string.settings, model::settings)
        Action(R.string.device_invite) { model.invite("device") }
    }
    val labels = model.genreLabels.toMap()
    // Read once per composition and used to hide setups that isVisible rejects at this moment.
    val now = System.currentTimeMillis()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = recentHeading)
        items(model.setups.filter { it.isVisible(now) }) { setup ->
            val names = setup.viewerIds.joinToString(" + ") { model.recentNames[it] ?: model.viewers.firstOrNull { v -> v.id == it }?.name ?: it }
            // Genres with no label are dropped and repeated labels are shown once.
            val genres = setup.criteria.genres.mapNotNull(labels::get).distinct().joinToString(", ")
            // Empty parts are left out: "Aino · Drama", or just "Aino" when no genre has a label.
            OutlinedButton({ model.resume(setup) }) { Text(listOf(names, genres).filter(String::isNotEmpty).joinToString(" · ")) }
        }
    }
}

/**
 * Exhaustive over the three ContentType values, so a new type must be added here.
 */
private fun typeLabel(type: ContentType) = when (type) { ContentType.MOVIE -> R.string.movie; ContentType.SERIES -> R.string.series; ContentType.EITHER -> R.string.either }

@Composable
private fun periodLabel(period: ReleasePeriod) = when (period.key) {
    "unlimited" -> stringResource(R.string.unlimited); "recent" -> stringResource(R.string.last_five_years)
    "older" -> stringResource(R.string.before_1980); else -> period.key
}

@Composable
private fun Setup(model: TvViewModel) = LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // c is this composition's criteria. Every choice sends a whole copy to model.update, so clicks
    // never edit the criteria in place.
    val c = model.criteria
    item(content = setupHeading)
    // Shown while the viewer list is still empty.
    if (model.viewers.isEmpty()) item(content = loadingItem)
    item(content = viewersText)
    item { Options(model.viewers) { Choice(it.name, it.id in model.selected) { model.toggleViewer(it.id) } } }
    item(content = typeHeading)
    item { Options(ContentType.entries) { Choice(stringResource(typeLabel(it)), c.type == it) { model.update(c.copy(type = it)) } } }
    // The miniseries and ended-only toggles exist only while the type is SERIES.
    if (c.type == ContentType.SERIES) item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice(stringResource(R.string.miniseries), c.miniseriesOnly) { model.update(c.copy(miniseriesOnly = !c.miniseriesOnly)) }
            Choice(stringResource(R.string.ended_only), c.endedSeriesOnly) { model.update(c.copy(endedSeriesOnly = !c.endedSeriesOnly)) }
        }
    }
    item(content = genresHeading)
    // Options are (id, name) pairs. Whether one is selected is asked of the model rather than
    // checked against c.genres.
    item { Options(model.genreOptions) { (id, name) -> Choice(name, model.isGenreSelected(id)) { model.toggleGenre(id) } } }
    item(content = durationHeading)
    // Durations depend on the current type; null is "unlimited", and a number shows as, for
    // example, "45 min".
    item { Options(c.type.durationOptions()) { Choice(it?.let { "$it min" } ?: stringResource(R.string.unlimited), c.maximumMinutes == it) { model.update(c.copy(maximumMinutes = it)) } } }
    item(content = ageHeading)
    // null means all ages; the rest show as limits such as "12+".
    item { Options(listOf(null, 7, 12, 16, 18)) { Choice(it?.let { "$it+" } ?: stringResource(R.string.all_ages), c.maximumAge == it) { model.update(c.copy(maximumAge = it)) } } }
    item { Heading(R.string.year) }
    // Periods are computed from the current year. A period counts as chosen only when both its
    // fromYear and toYear match the criteria.
    item { Options(releasePeriods(Year.now().value)) { Choice(periodLabel(it), c.fromYear == it.fromYear && c.toYear == it.toYear) { model.update(c.copy(fromYear = it.fromYear, toYear = it.toYear)) } } }
    item { Action(R.string.apply, model::apply) }
}

@Composable
private fun Session(model: TvViewModel) = Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading(R.string.session)
        Text(model.participantNames, color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Action(R.string.adjust, model::adjust); Action(R.string.refresh, model::refresh)
            Action(R.string.session_invite) { model.invite("session") }
        }
        // Starts at the position the model kept, so the list reopens where it was left, even after
        // a restart.
        val listState = rememberLazyListState(model.listIndex, model.listOffset)
        LaunchedEffect(listState) {
            // Emits the first visible index and offset on every scroll change and hands each pair
            // to the model's collector.
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect(RememberListCollector(model))
        }
        // Focus goes back to the focused item, or the first, when details close or on return.
        val backFocus = remember { FocusRequester() }
        val items = model.recommendations
        // The focused id if it is still in the list, otherwise the first item; it is null only
        // when the list is empty.
        val target = (items.firstOrNull { it.getString("id") == model.focusedContentId } ?: items.firstOrNull())?.getString("id")
        // Reruns when the model bumps restoreFocusToken or the list becomes empty or non-empty. A
        // failing focus request is swallowed instead of crashing the screen.
        LaunchedEffect(model.restoreFocusToken, target == null) { if (target != null) runCatching { requestBackFocus(backFocus) } }
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // An empty list means loading while busy, and no results otherwise.
            if (items.isEmpty()) item { Text(stringResource(if (model.busy) R.string.loading else R.string.no_recommendations)) }
            // Keyed by id so rows keep their identity across refreshes; LazyColumn keys must be
            // unique, so a repeated id would throw.
            items(items, key = { it.getString("id") }) { item ->
                val id = item.getString("id")
                // Only the target row carries the requester, and focusing any row records its id
                // in the model.
                OutlinedButton({ model.showDetails(item) }, (if (id == target) Modifier.focusRequester(backFocus) else Modifier)
                    .fillMaxWidth().onFocusChanged { if (it.isFocused) model.focusContent(id) }) {
                    // A missing year shows as 0.
                    Text(model.name(item)); Text(" · ${item.optInt("year")}", color = Muted)
                }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.scan_qr), color = Muted)
        val url = model.sessionInvitationUrl
        // Shows the QR when there is a link, a loading line while one is being fetched, and
        // otherwise nothing.
        if (url != null) Qr(url) else if (model.sessionQrLoading) Text(stringResource(R.string.loading))
        // Any error gets its own New QR button, independent of whether an older link is still
        // shown.
        model.sessionInvitationError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Action(R.string.refresh_qr, model::refreshSessionInvitation)
        }
    }
}

@Composable
private fun Details(model: TvViewModel, item: JSONObject) {
    val context = LocalContext.current
    Text(model.name(item), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    // The description is looked up under "descriptions"; a blank result shows the fallback text.
    Text(model.name(item, "descriptions").ifBlank { stringResource(R.string.no_description) })
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The button appears only for a non-empty trailerUrl. runCatching keeps a device with no
        // app for the link from crashing.
        item.optString("trailerUrl").takeIf(String::isNotEmpty)?.let { url ->
            Button({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }, content = watchTrailerButtonText)
        }
        // Closes the details and returns to the session list, where focus goes back to the focused
        // item.
        Action(R.string.back, model::closeDetails)
    }
}
