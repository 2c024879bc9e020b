/*
 * Main Compose screen of the app. Three20App creates the repositories and the reminder manager
 * once, then starts pollConfig, pollNowPlaying and pollContent in LaunchedEffects, passing them
 * the state holders they write. The visible tabs come from the config's feature and section flags.
 * The selected tab, the fullscreen-player flag and the hidden-maintenance flag are local state
 * that the tab composables change only through lambdas. Notices, the update dialog, the tab list
 * and the info links are all derived from the same config value, so a reloaded config updates all
 * of them together.
 */
package fm.three20.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController
import fm.three20.android.data.AppConfig
import fm.three20.android.data.AppContentRepository
import fm.three20.android.data.AppFeatures
import fm.three20.android.data.ConfigLoadResult
import fm.three20.android.data.ConfigRepository
import fm.three20.android.data.ConfigSource
import fm.three20.android.data.HistoryItem
import fm.three20.android.data.NowPlaying
import fm.three20.android.data.NowPlayingFields
import fm.three20.android.data.NowPlayingRepository
import fm.three20.android.data.ProgramData
import fm.three20.android.data.ProgramItem
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.data.UpdateRequirement
import fm.three20.android.data.evaluateUpdateState
import fm.three20.android.data.resolvedArtworkUrl
import fm.three20.android.push.CmsPushSettingsCard
import fm.three20.android.reminders.ProgramReminderManager
import fm.three20.android.ui.theme.BrandBackground
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandPurple
import fm.three20.android.ui.theme.BrandSilver
import fm.three20.android.ui.theme.BrandSurface
import fm.three20.android.ui.theme.BrandWhite
import fm.three20.android.updates.AppUpdateHost
import fm.three20.android.updates.AppUpdateSettingsCard
import fm.three20.android.updates.LocalAppUpdater
import kotlinx.coroutines.launch

/** The app's main screen: live, program, recently played and info tabs over the CMS data. */
@Composable
fun Three20App(controller: MediaController?, pushNavigation: Pair<String, String>?) {
    // AppUpdateHost wraps the whole screen, including UpdatePrompt, which reads LocalAppUpdater.
    AppUpdateHost {
        val context = LocalContext.current
        // Remembered without keys, so each repository is created once per composition and the
        // effects keyed on them below are not restarted by recomposition.
        val configRepository = remember { ConfigRepository(context) }
        val nowPlayingRepository = remember { NowPlayingRepository(context) }
        val contentRepository = remember { AppContentRepository() }
        val reminders = remember { ProgramReminderManager(context) }
        // The first frame uses the cached config if there is one, tagged CACHE, or null tagged
        // UNAVAILABLE. pollConfig and the reload button replace this value.
        val configResult = remember {
            val cached = configRepository.cached()
            mutableStateOf(ConfigLoadResult(cached, if (cached != null) ConfigSource.CACHE else ConfigSource.UNAVAILABLE))
        }
        val nowPlaying = remember { mutableStateOf(nowPlayingRepository.cached()) }
        val program = remember { mutableStateOf<ProgramData?>(null) }
        val history = remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
        val scope = rememberCoroutineScope()
        // Read once per recomposition, so every use below, including the effect keys, sees the
        // same config snapshot.
        val config = configResult.value.config

        // Keyed on the remembered repository, so this loop starts once and is cancelled only when
        // the composable leaves.
        LaunchedEffect(configRepository) { pollConfig(configRepository, configResult) }
        // Restarted only when the now-playing endpoint changes. A reload with the same endpoint
        // keeps the running loop; a new endpoint, or null, cancels it and starts a new one with
        // that value.
        LaunchedEffect(config?.endpoints?.nowPlaying) {
            pollNowPlaying(nowPlayingRepository, config?.endpoints?.nowPlaying, nowPlaying)
        }
        // Content polling starts only once a config exists. The effect is keyed on the whole
        // config, so any change restarts the loop with the new values, and the effect leaves the
        // composition if the config becomes null.
        if (config != null) {
            LaunchedEffect(config) { pollContent(contentRepository, config, program, history) }
        }
        // Expired reminders are pruned each time new program data arrives, and not while the
        // program is still null.
        LaunchedEffect(program.value) { if (program.value != null) reminders.pruneExpired() }

        val features = config?.features ?: AppFeatures()
        // Tabs keep enum order. A section whose enabled flag is null counts as enabled, because
        // only false removes the tab. INFO is always kept, so the list is never empty and first()
        // below cannot throw.
        val tabs = AppTab.entries.filter { tab ->
            when (tab) {
                AppTab.LIVE -> features.live
                AppTab.PROGRAM -> features.program && config?.program?.enabled != false
                AppTab.HISTORY -> features.history && config?.history?.enabled != false
                AppTab.INFO -> true
            }
        }
        var selectedTab by rememberSaveable { mutableStateOf(AppTab.LIVE) }
        // Only the destination half of the pair is used. If AppTab.fromKey returns null for an
        // unknown key, the current tab stays as it is.
        LaunchedEffect(pushNavigation) {
            pushNavigation?.let { (_, destination) -> AppTab.fromKey(destination)?.let { selectedTab = it } }
        }
        // The saved choice may name a tab the current config hides. The first visible tab is then
        // shown, but selectedTab keeps its value, so the tab comes back once the config enables it
        // again.
        val tab = selectedTab.takeIf { it in tabs } ?: tabs.first()
        // Unlike selectedTab, these two use plain remember and are not saved, so the fullscreen
        // player and the hidden maintenance notice reset when the activity is recreated.
        var playerOpen by remember { mutableStateOf(false) }
        var maintenanceHidden by remember { mutableStateOf(false) }
        val networkProfile = rememberNetworkProfile()
        // Recomputed whenever the network profile state changes, so the Live tab and the
        // fullscreen player get the stream config.preferredStream picks for the current network;
        // it is null while there is no config.
        val preferredStream = config?.preferredStream(networkProfile)

        // The fullscreen player replaces the Scaffold instead of being layered over it; onBack
        // only clears the flag.
        if (playerOpen) {
            FullscreenPlayer(controller, config, preferredStream, nowPlaying.value, onBack = { playerOpen = false })
        } else {
            Scaffold(
                containerColor = BrandBackground,
                topBar = {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 8.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The app name from the config, or a fixed default while no config is
                        // loaded.
                        Text(
                            config?.appName ?: "320 FM",
                            modifier = Modifier.weight(1f),
                            color = BrandWhite,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                        )
                        CastRouteButton()
                        // Sets the tab directly. INFO is always in tabs, so the fallback above
                        // never replaces it.
                        IconButton(onClick = { selectedTab = AppTab.INFO }, content = infoIcon)
                    }
                },
                bottomBar = {
                    NavigationBar(containerColor = BrandSurface) {
                        // One bar item per visible tab. Selection is compared with tab rather than
                        // selectedTab, so the fallback tab is highlighted when the saved one is
                        // hidden.
                        tabs.forEach { item ->
                            NavigationBarItem(
                                selected = item == tab,
                                onClick = { selectedTab = item },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.label, maxLines = 1) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = BrandPink,
                                    selectedTextColor = BrandPink,
                                    indicatorColor = BrandPurple,
                                    unselectedIconColor = BrandSilver,
                                    unselectedTextColor = BrandSilver,
                                ),
                            )
                        }
                    }
                },
            ) { padding ->
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Shown while the load result carries a warning. The text depends on whether
                    // cached data is still on screen (CACHE) or nothing is available.
                    if (configResult.value.warning != null) {
                        Notice(if (configResult.value.source == ConfigSource.CACHE) "Offline: gespeicherte Daten" else "CMS nicht erreichbar") {
                            // Reload runs configRepository.load in the composition scope and
                            // replaces the whole result, which clears the warning on success and
                            // re-keys the effects that depend on the config.
                            TextButton(
                                onClick = { scope.launch { configResult.value = configRepository.load() } },
                                content = reloadConfigLabel,
                            )
                        }
                    }
                    // Hiding lasts only as long as this composition. A reload that keeps
                    // maintenance enabled leaves the notice hidden.
                    if (config?.maintenanceEnabled == true && !maintenanceHidden) {
                        Notice(config.maintenanceMessage ?: "Wartungsarbeiten") {
                            TextButton(onClick = { maintenanceHidden = true }, content = hideMaintenanceLabel)
                        }
                    }
                    // Takes the height left after the notices, so the notices push the tab content
                    // down rather than covering it.
                    Box(modifier = Modifier.weight(1f)) {
                        // Switches on the visible tab, so the content always matches a bar item.
                        when (tab) {
                            AppTab.LIVE -> LiveTab(controller, config, preferredStream, nowPlaying.value, program.value, onOpenPlayer = { playerOpen = true })
                            AppTab.PROGRAM -> ProgramTab(config, program.value, reminders)
                            AppTab.HISTORY -> HistoryTab(config, history.value)
                            AppTab.INFO -> InfoTab(config)
                        }
                    }
                }
            }
        }
        // Outside the playerOpen branch, so the update dialog can appear over both the main screen
        // and the fullscreen player.
        UpdatePrompt(config)
    }
}

/**
 * A full-width banner: the message takes the remaining width and the action slot sits at the end
 * of the row.
 */
@Composable
private fun Notice(text: String, action: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(12.dp), color = BrandSurface) {
        Row(modifier = Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, modifier = Modifier.weight(1f), color = BrandSilver, fontSize = 12.sp)
            action()
        }
    }
}

/** Offers an optional or required update once per run; a running download replaces it. */
@Composable
private fun UpdatePrompt(config: AppConfig?) {
    val updater = LocalAppUpdater.current
    // Recomputed on each recomposition, so a reloaded config can raise, lower or remove the
    // requirement.
    val state = evaluateUpdateState(config, "1.0.1")
    // putOff lasts only while this composable stays composed and has no effect on a required
    // update.
    var putOff by remember { mutableStateOf(false) }
    val optional = state.requirement == UpdateRequirement.OPTIONAL
    val offered = state.requirement == UpdateRequirement.REQUIRED || (optional && !putOff)
    // Nothing is drawn when no update is offered, when the updater's own UI is visible, or while
    // its phase is downloading or ready, so this dialog never sits on top of the download flow.
    if (!offered || updater.visible || updater.state.phase in listOf("downloading", "ready")) return
    // For a required update, dismissal by back or outside tap does nothing and dismissButton is
    // null, so the dialog stays until one of the checks above hides it, for example once the
    // updater becomes visible after download.
    AlertDialog(
        onDismissRequest = { if (optional) putOff = true },
        title = updateAvailableTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.targetVersion?.let { Text("Version $it", color = BrandWhite) }
                state.message?.let { Text(it, color = BrandSilver) }
            }
        },
        confirmButton = { TextButton(onClick = { updater.download(state) }, content = updateNowLabel) },
        dismissButton = if (optional) {
            { TextButton(onClick = { putOff = true }, content = updateLaterLabel) }
        } else {
            null
        },
        containerColor = BrandSurface,
    )
}

@Composable
private fun LiveTab(
    controller: MediaController?,
    config: AppConfig?,
    stream: StreamConfig?,
    nowPlaying: NowPlaying?,
    program: ProgramData?,
    onOpenPlayer: () -> Unit,
) {
    // Without a config, the defaults of NowPlayingFields() decide which metadata rows appear.
    val fields = config?.nowPlayingFields ?: NowPlayingFields()
    // Playback uses the config's default quality, or AUTO without a config; this screen offers no
    // other choice.
    val selection = config?.defaultQuality ?: StreamQuality.AUTO
    val isPlaying = rememberIsPlaying(controller)
    val timeline = rememberLiveTimeline(nowPlaying)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With fields.cover off the URL becomes null and no artwork is loaded, but the cover area
        // is still clickable and opens the player.
        CoverArtwork(
            url = nowPlaying?.resolvedArtworkUrl?.takeIf { fields.cover },
            contentDescription = "Cover – Player öffnen",
            modifier = Modifier.fillMaxWidth(0.78f).aspectRatio(1f).clip(RoundedCornerShape(20.dp)).clickable(onClick = onOpenPlayer),
        )
        Spacer(Modifier.height(18.dp))
        // Artist and title fall back to fixed labels when there is no now-playing data, so these
        // rows still appear before the first poll.
        if (fields.artist) {
            Text(nowPlaying?.displayArtist ?: "320 FM", color = BrandWhite, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        }
        if (fields.track) {
            Text(nowPlaying?.displayTitle ?: "Live Stream", color = BrandSilver, fontSize = 16.sp, textAlign = TextAlign.Center)
        }
        if (fields.show) nowPlaying?.showName?.let { Text(it, color = BrandPink, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        // A blank resident name is dropped instead of being shown as an empty line.
        if (fields.resident) nowPlaying?.resident?.name?.takeIf { it.isNotBlank() }?.let { Text(it, color = BrandSilver, fontSize = 12.sp) }
        Spacer(Modifier.height(16.dp))
        // The progress divider and timing details appear only together, and only when
        // fields.progress is set.
        if (fields.progress) {
            LiveProgressDivider(timeline.progressPercent, compact = true)
            Spacer(Modifier.height(6.dp))
            // The label combines the selection with the stream actually resolved, so AUTO can show
            // which concrete quality it picked.
            LiveTimingDetails(timeline, compact = true, qualityLabel = formatResolvedQualityLabel(selection, stream))
            Spacer(Modifier.height(16.dp))
        }
        // Enabled needs both a controller and a stream, matching the two early returns in
        // startOrResumeLive. The click reads controller.isPlaying at that moment rather than the
        // remembered isPlaying, so it acts on the player's current state.
        OrbitPlayPauseButton(
            isPlaying = isPlaying,
            enabled = controller != null && stream != null,
            size = 64,
            onClick = {
                if (controller?.isPlaying == true) controller.pause()
                else controller.startOrResumeLive(stream, nowPlaying, selection)
            },
        )
        Spacer(Modifier.height(20.dp))
        // Both program lines are skipped while program data has not arrived.
        program?.current?.let { ProgramLine("Jetzt", it) }
        program?.next?.let { ProgramLine("Danach", it) }
    }
}

@Composable
private fun ProgramLine(heading: String, item: ProgramItem) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(heading, modifier = Modifier.width(64.dp), color = BrandPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("${clockOf(item.startsAt)}  ${item.title}", color = BrandWhite, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun ProgramTab(config: AppConfig?, program: ProgramData?, reminders: ProgramReminderManager) {
    val context = LocalContext.current
    val programConfig = config?.program
    val remindersOn = config?.features?.reminders == true
    // Read once per recomposition, so an item that ends while the tab is open stays listed until
    // something recomposes the tab.
    val now = System.currentTimeMillis()
    // An item is kept if past items are enabled, if it is on air, or if its end (or its start when
    // there is no end) is after now. An unparseable time maps to Long.MAX_VALUE, so that item is
    // kept. Example: with showPast unset, an item that ended ten minutes ago is dropped.
    val items = program?.items.orEmpty().filter { item ->
        programConfig?.showPast == true || item.isOnAir || (parseEpochMillis(item.endsAt ?: item.startsAt) ?: Long.MAX_VALUE) > now
    }
    // The list state is remembered here so the today button can scroll the LazyColumn below.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Bumped after a reminder is set or removed, so the stored leads are read again.
    var reminderChanges by remember { mutableIntStateOf(0) }
    // Holds the last schedule result that needs setup; null hides the setup row.
    var setup by remember { mutableStateOf<ProgramReminderManager.ScheduleResult?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(AppTab.PROGRAM.label, modifier = Modifier.weight(1f), color = BrandWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Scrolls to the first on-air item. The index is valid for the LazyColumn because both
            // use the same filtered items. If nothing is on air, the click does nothing.
            TextButton(
                onClick = {
                    val index = items.indexOfFirst { it.isOnAir }
                    if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
                },
                content = todayLabel,
            )
        }
        // Shown only for a result whose needsSetup is true.
        setup?.takeIf { it.needsSetup }?.let { result ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                // The exact-alarm button appears only when exact scheduling failed and the manager
                // returns a settings intent.
                if (!result.exact) reminders.exactAlarmSettingsIntent()?.let { intent ->
                    TextButton(onClick = { open(context, intent) }, content = allowAlarmsLabel)
                }
                // Shown when notifications are disabled for the app; the intent opens the system
                // notification settings.
                if (!result.notificationsEnabled) {
                    TextButton(onClick = { open(context, reminders.notificationSettingsIntent()) }, content = enableNotificationsLabel)
                }
                // Dismisses the setup row without changing any scheduled reminder.
                TextButton(onClick = { setup = null }, content = reminderSetupLaterLabel)
            }
        }
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key joins id and start time, so an id that airs twice still gets distinct keys.
            // The id and start pair must be unique in the list, because LazyColumn requires unique
            // keys.
            items(items, key = { "${it.id}|${it.startsAt}" }) { item ->
                val highlighted = item.isOnAir && programConfig?.highlightCurrent != false
                Surface(shape = RoundedCornerShape(14.dp), color = if (highlighted) BrandPurple else BrandSurface) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(clockOf(item.startsAt), color = BrandPink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(10.dp))
                            Text(item.title, modifier = Modifier.weight(1f), color = BrandWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            if (highlighted) Text("LIVE", color = BrandPink, fontSize = 11.sp, fontWeight = FontWeight.Black)
                            // A cancelled item stays in the list and only gets a tag.
                            if (item.isCancelled) Text("Entfällt", color = BrandSilver, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        (item.showName ?: item.residentName)?.takeIf { it != item.title }?.let {
                            // The subtitle is the show name, or the resident name when there is
                            // none, and is skipped when it equals the title.
                            Text(it, color = BrandSilver, fontSize = 12.sp)
                        }
                        if (remindersOn) {
                            // Remembered per item and per reminderChanges, so getLeadMinutes runs
                            // again only when this screen sets or removes a reminder or the item
                            // changes.
                            val lead = remember(reminderChanges, item) { reminders.getLeadMinutes(item) }
                            if (lead != null) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Erinnerung $lead Min. vorher", modifier = Modifier.weight(1f), color = BrandPink, fontSize = 11.sp)
                                    // Cancels first, then bumps the counter, so the lead above is
                                    // read again and the row switches back to the offer buttons.
                                    TextButton(onClick = { reminders.cancel(item); reminderChanges++ }, content = removeReminderLabel)
                                }
                            } else if (reminders.canScheduleAny(item)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Erinnern", color = BrandSilver, fontSize = 11.sp)
                                    // Only lead times the manager accepts for this item get a
                                    // button. A click schedules the reminder, bumps the counter to
                                    // refresh the lead, and keeps the result for the setup row
                                    // only when it needs setup.
                                    ProgramReminderManager.SUPPORTED_LEAD_MINUTES.filter { reminders.canSchedule(item, it) }.forEach { minutes ->
                                        TextButton(onClick = {
                                            val result = reminders.schedule(item, minutes)
                                            reminderChanges++
                                            if (result.needsSetup) setup = result
                                        }) { Text("$minutes Min.", color = BrandWhite, fontSize = 11.sp) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HistoryTab(config: AppConfig?, history: List<HistoryItem>) {
    // showCover left unset counts as on; only false hides the covers.
    val showCover = config?.history?.showCover != false
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(history) { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showCover) {
                    // Covers get no content description, so screen readers read only the text next
                    // to them.
                    CoverArtwork(item.coverUrl, null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
                    Spacer(Modifier.width(12.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    // A blank artist falls back to the default label, while the title is shown as
                    // it is.
                    Text(item.artist.ifBlank { "320 FM" }, color = BrandWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(item.title, color = BrandSilver, fontSize = 13.sp, maxLines = 1)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(clockOf(item.startedAt), color = BrandSilver, fontSize = 12.sp)
                    // The Replay tag appears only for a non-blank replay audio URL; a missing
                    // replay also counts as blank.
                    if (!item.replay?.audioUrl.isNullOrBlank()) Text("Replay", color = BrandPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun InfoTab(config: AppConfig?) {
    val context = LocalContext.current
    val info = config?.info
    val legal = config?.legal
    // Links are added in a fixed order and only for fields the config contains. With a null config
    // the list is empty and only the logo and the version footer remain.
    val links = buildList {
        info?.website?.let { add("Website" to view(it)) }
        info?.contactUrl?.let { add("Kontakt" to view(it)) }
        // Email and phone values go into mailto: and tel: URIs as given, without encoding, so a
        // phone number keeps its spaces.
        info?.email?.let { add("E-Mail" to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it"))) }
        info?.supportEmail?.let { add("Support-E-Mail" to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it"))) }
        info?.phone?.let { add("Telefon" to Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) }
        // Each social entry becomes a link labelled with its key with the first letter
        // upper-cased, for example instagram becomes Instagram.
        info?.social?.forEach { (name, url) -> add(name.replaceFirstChar { it.uppercase() } to view(url)) }
        legal?.support?.let { add("Support" to view(it)) }
        legal?.privacy?.let { add("Datenschutz" to view(it)) }
        legal?.imprint?.let { add("Impressum" to view(it)) }
    }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The logo sits in the first list item, so it scrolls with the links.
        item { Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, content = infoLogo) }
        items(links) { (label, intent) ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { open(context, intent) },
                shape = RoundedCornerShape(14.dp),
                color = BrandSurface,
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(label, color = BrandWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The second line shows the URI without its scheme. For an https URL the
                    // scheme-specific part starts with //, which is removed; for mailto: and tel:
                    // it is the value after the colon.
                    Text(intent.data?.schemeSpecificPart?.removePrefix("//") ?: "", color = BrandSilver, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
        // The push notice appears whenever the config has one, even when the push feature is off.
        config?.push?.notice?.let { notice -> item { Text(notice, color = BrandSilver, fontSize = 12.sp) } }
        // The push card needs the feature to be explicitly true; the update card needs only a
        // config.
        if (config?.features?.push == true) item { CmsPushSettingsCard(Modifier.fillMaxWidth()) }
        if (config != null) item { AppUpdateSettingsCard(config, Modifier.fillMaxWidth()) }
        // The version footer is always the last item.
        item(content = appVersionFooter)
    }
}

private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

/**
 * A failure to start the activity, such as no app handling the intent, is caught and dropped, so
 * the tap simply does nothing.
 */
private fun open(context: Context, intent: Intent) {
    runCatching { context.startActivity(intent) }
}

/** HH:mm in Berlin time, or "--:--" when the timestamp is missing or unreadable. */
private fun clockOf(value: String?): String = formatBroadcastClock(parseEpochMillis(value))
