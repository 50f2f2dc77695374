/*
 * Hosts the app's Compose UI in one activity whose PlayerState view model holds navigation. Its
 * screen string picks the auth, setup, map or home screen, and on home its tab index picks
 * courses, statistics, friends or the profile card. A link in the launching intent or a later
 * intent goes to the friends helper; if the helper accepts it, the screen is not setup and a
 * session exists, the app switches to the friends tab. Screens report messages through one notice
 * state that PlayerApp shows as a dialog, and vm.busy covers everything with a spinner that blocks
 * touches. The rest is the shared palette, the theme, reusable widgets and Canvas-drawn icons.
 */
package es.ixvevio.golfplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.roundToInt
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Routes incoming intents to the view model and sets the Compose content; screen and tab state are
 * kept in vm, not in the activity.
 */
class MainActivity : ComponentActivity() {
    /**
     * ViewModelProvider scoped to this activity returns the same PlayerState after a configuration
     * change. Because of lazy, the lookup waits for the first use, which happens in onCreate after
     * super.onCreate.
     */
    private val vm by lazy {
        ViewModelProvider(this)[PlayerState::class.java]
    }

    /**
     * The link from the launching intent is handled before setContent, so any screen or tab change
     * it makes is already in vm when the UI first composes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiveFriendLink(intent?.dataString)
        setContent {
            GolfPlayerAppTheme {
                PlayerApp(vm)
            }
        }
    }

    /**
     * A null uri returns before receiveLink is called. The jump to home tab 2, which is the
     * friends tab in HomeScreen's switch, needs three things: receiveLink accepts the link, the
     * screen is not setup, and the repository holds a session. For example, a link that arrives on
     * the auth screen without a session leaves the screen as it is.
     */
    private fun receiveFriendLink(uri: String?) {
        if (vm.friends.receiveLink(uri ?: return)) {
            if (vm.screen != "setup" && vm.repo.session != null) {
                vm.screen = "home"
                vm.tab = 2
            }
        }
    }

    /**
     * Runs when a new intent reaches this already-created activity. setIntent replaces the stored
     * intent so later reads of intent see the new link, and the link then goes through the same
     * check as at creation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receiveFriendLink(intent.dataString)
    }
}

/**
 * Base palette. The lower-case names and the aliases in the next lines point back to these six
 * values; only the three colours on the last line are new.
 */
val Forest = Color(0xFF214E3C)
val Ink = Color(0xFF20372D)
val Muted = Color(0xFF738078)
val Paper = Color(0xFFF5F5EF)
val Lime = Color(0xFFE2EDC9)
val Border = Color(0xFFDFE4D9)
// The same colours under lower-case names; their JVM getters are renamed, as getForest() etc. are taken.
@get:JvmName("forestColor") val forest = Forest; @get:JvmName("inkColor") val ink = Ink; @get:JvmName("mutedColor") val muted = Muted
@get:JvmName("paperColor") val paper = Paper; @get:JvmName("limeColor") val lime = Lime; @get:JvmName("borderColor") val border = Border
/**
 * More aliases: green, golfGreen and AccentGreen equal Forest, Mint equals Lime, and soft and
 * Shade equal Muted.
 */
val green = Forest; val golfGreen = Forest; val AccentGreen = Forest; val Mint = Lime; val soft = Muted; val Shade = Muted
/**
 * Colours outside the theme. bad tints the logout label, and field has the same value as the
 * literal background colour that Info uses.
 */
val bad = Color(0xFFB3261E); val field = Color(0xFFEDF0E5); val Apricot = Color(0xFFE6C55A)

// The app's colour scheme, from the palette above.
@Composable
fun GolfPlayerAppTheme(content: @Composable () -> Unit) {
    // Primary and secondary both map to forest with white content and lime containers, so buttons
    // and selected filter chips share one green; background and surface are both paper.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = forest,
            onPrimary = Color.White,
            primaryContainer = lime,
            onPrimaryContainer = ink,
            secondary = forest,
            onSecondary = Color.White,
            secondaryContainer = lime,
            onSecondaryContainer = ink,
            background = paper,
            surface = paper,
            onSurface = ink,
            onSurfaceVariant = muted,
            outline = border
        ),
        content = content
    )
}

/**
 * Root composable. It keeps the notice text here and passes the whole MutableState down so each
 * screen can set it through a lambda. The dialog is composed last so it sits above everything. The
 * Activity cast is null-safe: when the context is not an Activity, the bar styling is skipped.
 */
@Composable
fun PlayerApp(vm: PlayerState) {
    // The state object itself goes to PlayerAppContent, while notice, a delegate to the same
    // object, is read and cleared in this function.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val activity = LocalContext.current as? Activity
    // SideEffect runs after each successful composition, so the bar icon style follows vm.screen.
    // Every screen except map gets light-appearance bars with dark icons; on map that appearance
    // is turned off.
    SideEffect {
        activity?.let {
            val controller = WindowCompat.getInsetsController(it.window, it.window.decorView)
            controller.isAppearanceLightStatusBars = vm.screen != "map"
            controller.isAppearanceLightNavigationBars = vm.screen != "map"
        }
    }
    // Back is intercepted only on setup and map: map leaves through closeMap and setup through
    // backSetup. On auth and home the handler is disabled, so the system handles back.
    BackHandler(vm.screen == "setup" || vm.screen == "map") { if (vm.screen=="map") vm.closeMap() else vm.backSetup() }
    // On the map the top inset is left out, so content runs under the status bar while the sides
    // and bottom stay padded. Every other screen is padded on all safeDrawing sides.
    val contentInsets = if (vm.screen == "map") WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom) else WindowInsets.safeDrawing
    Surface(Modifier.fillMaxSize(), color = Paper) {
        PlayerAppContent(contentInsets, vm, noticeState)
    }
    // Composed beside the Surface rather than inside it, so it is present whatever screen is
    // showing.
    CompleteProfileDefaults(vm)
    // Any non-null notice opens this dialog. The confirm button and an outside dismiss both set
    // the notice back to null, which removes the dialog on the next composition.
    notice?.let { AlertDialog(onDismissRequest = { notice = null }, confirmButton = { Button(onClick = { notice = null }) { Text("Entendido") } }, title = { Text("Aviso") }, text = { Text(it) }) }
}

/**
 * Parses decimals written with a comma or a dot: "12,5" becomes 12.5. Anything that still fails to
 * parse yields zero instead of throwing, for example "abc", or "1,234.5", which turns into
 * "1.234.5".
 */
fun String.toBigDecimalZero(): BigDecimal = replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO

@Composable
private fun PlayerAppContent(
    contentInsets: WindowInsets,
    vm: PlayerState,
    notice: MutableState<String?>
) {
    // The insets chosen in PlayerApp pad this Box, so both the active screen and the busy overlay
    // stay inside them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(contentInsets),
        contentAlignment = Alignment.TopStart
    ) {
        // Only auth, setup and map are matched by name; any other screen value shows HomeScreen.
        // Auth, map and home get a lambda that writes into the shared notice state; setup gets
        // none.
        when (vm.screen) {
            "auth" -> AuthScreen(vm) { notice.value = it }
            "setup" -> SetupScreen(vm)
            "map" -> MapScreen(vm) { notice.value = it }
            else -> HomeScreen(vm) { notice.value = it }
        }

        // The overlay is drawn after the screen in the same Box, so it lies on top; it appears and
        // disappears with vm.busy alone.
        if (vm.busy) {
            // Dimmed overlay that swallows touches while work is in progress
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.18f))
                    .clickable {},
                contentAlignment = Alignment.Center
            ) {
                // A small elevated card that holds only the spinner, with no text.
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    shadowElevation = 8.dp
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun NoticeDialog(notice: MutableState<String?>) {
    notice.value?.let {
        AlertDialog(
            onDismissRequest = { notice.value = null },
            confirmButton = {
                TextButton(onClick = { notice.value = null }) {
                    Text("OK")
                }
            },
            text = { Text(it) }
        )
    }
}

/**
 * Small bold label. The text is upper-cased here, so callers pass it in normal case.
 */
@Composable
fun Eyebrow(text: String, color: Color = Muted) {
    Text(
        text = text.uppercase(),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp
    )
}

/**
 * Large title with an optional grey subtitle; the 9 dp gap is added only when a subtitle is given.
 */
@Composable
fun Heading(title: String, subtitle: String? = null) {
    Text(
        title,
        color = Ink,
        fontSize = 31.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-1).sp,
        lineHeight = 35.sp
    )
    if (subtitle != null) {
        Spacer(Modifier.height(9.dp))
        Text(subtitle, color = Muted, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * Full-width button at least 54 dp tall. Passing enabled = false greys it out and blocks the
 * action; the auth screen does this while vm.busy is set.
 */
@Composable
fun Primary(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(
        action,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(17.dp)
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Rounded note box. Blank text renders nothing at all, so callers can pass vm.message directly and
 * the box disappears when the message is empty.
 */
@Composable
fun Info(text: String) {
    if (text.isNotBlank()) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFEDF0E5)) {
            Text(
                text,
                Modifier.padding(12.dp),
                color = Ink,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
    }
}

/**
 * Single-line rounded text field. The caller's modifier is extended with fillMaxWidth, so the
 * field spans its parent whatever modifier is passed.
 */
@Composable
fun Field(
    value: String,
    change: (String) -> Unit,
    label: String,
    type: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = type)
    )
}

// Options are (id, label) pairs; the chip whose id equals `selected` is shown as selected.
@Composable
fun ChoiceRow(
    options: List<Pair<String, String>>,
    selected: String,
    onChange: (String) -> Unit,
) {
    // Each chip gets weight 1f, so all options share the row width equally whatever the label
    // lengths; three options each take a third of the width after the 10 dp gaps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        options.forEach { (value, label) ->
            val isSelected = selected == value
            // The click lambda is remembered per (onChange, value) pair, so the same lambda object
            // is reused between compositions until one of the two keys changes.
            val click = remember(onChange, value) { { onChange(value) } }
            FilterChip(
                selected = isSelected,
                onClick = click,
                label = { Text(label, Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}

// A button that opens a dialog for adding a custom club.
@Composable
fun CustomClubButton(add: (Club) -> Unit) {
    // Dialog visibility, name and kind live in this composable. Name and kind keep their
    // MutableState objects so the input helpers below can write to them directly.
    var open by remember { mutableStateOf(false) }
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val kindState = remember { mutableStateOf("wedge") }
    var kind by kindState

    // Tapping only opens the dialog; the club itself is built in the dialog's confirm button.
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Agregar palo especial")
    }

    // Confirm is enabled only for a non-blank name. It builds a Club whose id is "custom-" plus a
    // random UUID, so two clubs with the same name still get different ids, and it trims the name.
    // It then closes the dialog and clears the name; kind keeps its last value. Cancel and dismiss
    // only close the dialog, so typed text is still there when it reopens.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        add(
                            Club(
                                id = "custom-${UUID.randomUUID()}",
                                name = name.trim(),
                                kind = kind,
                            )
                        )
                        open = false
                        name = ""
                    },
                ) { Text("Agregar") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancelar") } },
            title = { Text("Palo especial") },
            text = {
                Column(Modifier) {
                    // Typing goes through the name helper, which caps the text at 24 characters.
                    Field(name, { customClubButtonNameInput(nameState, it) }, "Nombre \u00b7 por ejemplo, Wedge 58\u00b0")
                    // Only wood, iron and wedge are offered here, and wedge starts selected
                    // because of the initial kind state.
                    ChoiceRow(listOf("wood" to "Madera", "iron" to "Hierro", "wedge" to "Wedge"), kind) { customClubButtonKindInput(kindState, it) }
                }
            },
        )
    }
}

// Input callbacks of the custom club button: the name is cut to 24 characters.
private fun customClubButtonNameInput(nameState: MutableState<String>, name: String) {
    // take(24) keeps the first 24 characters: a 30-character paste keeps 24, and shorter input
    // passes through unchanged.
    nameState.value = name.take(24)
}

/**
 * Stores the chosen kind id as given, which is wood, iron or wedge from the chip row.
 */
private fun customClubButtonKindInput(kindState: MutableState<String>, kind: String) {
    kindState.value = kind
}

/**
 * The tab content fills the space above a fixed bottom bar; vm.tab selects the content, and
 * HomeTabRow changes vm.tab.
 */
@Composable
fun HomeScreen(vm: PlayerState, notice: (String) -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Al llegar una invitacion, lleva a la pestana Amigos.
        LaunchedEffect(vm.screen, vm.guest, vm.friends.pendingToken) {
            // The effect reruns whenever screen, guest or pendingToken changes, so a token that
            // arrives while home is already showing also switches the tab. Guests are never moved.
            if (!vm.guest && vm.friends.pendingToken != null) vm.tab = 2
        }

        // weight(1f) gives the tab content all the height left over once the bottom bar has been
        // measured.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Tab indices match the order of HomeTabRow's list; 3, or any other value, shows the
            // profile card.
            when (vm.tab) {
                0 -> CoursesScreen(vm)
                1 -> StatisticsScreen(vm)
                2 -> FriendsScreen(vm)
                else -> CardScreen(vm, notice)
            }
        }

        // Barra inferior fija.
        Surface(color = Color.White, shadowElevation = 8.dp) {
            HomeTabRow(vm)
        }
    }
}

// Colours of the golf theme used by the home screen's tab row.

// Bottom tab row of the home screen; selecting a tab also clears the current message.
@Composable
private fun HomeTabRow(vm: PlayerState) {
    // navigationBarsPadding adds the navigation bar inset to the row, on top of its own 9 dp
    // vertical padding.
    Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 9.dp)) {
        // Each label is paired with an icon kind for GolfIcon. The position in this list is the
        // tab index, so reordering it changes which screen each tab opens.
        listOf("Campos" to "flag", "Estadísticas" to "stats", "Amigos" to "friends", "Perfil" to "card").forEachIndexed { index, item ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).clickable {
                    // Switching tabs also clears vm.message, so a message from one tab is not
                    // shown on the next.
                    vm.tab = index; vm.message = ""
                }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The selected tab gets a lime pill behind a forest icon and a bold forest label;
                // the other tabs are muted on a transparent background.
                Box(
                    Modifier.clip(RoundedCornerShape(11.dp)).background(if (vm.tab == index) Lime else Color.Transparent)
                        .padding(horizontal = 18.dp, vertical = 5.dp)
                ) {
                    GolfIcon(item.second, if (vm.tab == index) Forest else Muted, Modifier.size(22.dp))
                }
                Text(item.first, color = if (vm.tab == index) Forest else Muted, fontSize = 11.sp, fontWeight = if (vm.tab == index) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/**
 * Static statistics screen that reads no state and shows a dash in every tile.
 */
@Composable
fun EmptyStatisticsScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Eyebrow("Tu evolución")
        Heading("Cada vuelta,\nun poco mejor.", "Aquí entenderás tu juego con claridad.")
        // Forest banner with a fixed height of 145 dp and nothing inside it.
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = Forest,
        ) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(145.dp),
            )
        }
        // Placeholder tiles, two per row, with no values yet.
        listOf(
            listOf(
                "Greens en regulación",
                "Calles alcanzadas",
            ),
            listOf(
                "Putts por hoyo",
                "Recuperaciones",
            ),
        ).forEach { labels ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each tile takes weight 1f, so the two tiles in a row have equal width.
                labels.forEach { label ->
                    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(18.dp), color = Color.White) {
                        Column(Modifier.padding(18.dp)) {
                            Text("—", color = Forest, fontSize = 31.sp)
                            Text(label, color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                    }
                }
            }
        }
        Info("Estamos construyendo esta pantalla. La planificación del mapa no registra golpes ni genera estadísticas.")
    }
}

/* ───────────────────────────────────────────── Tarjeta ─── */

/** Ficha del jugador. */
@Composable
fun CardScreen(vm: PlayerState, notice: (String) -> Unit) {
    // The profile is read once per composition. Every value below comes from this snapshot, and
    // edits are sent back as copies through vm.update.
    val p = vm.profile
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(19.dp),
        horizontalAlignment = Alignment.Start) {
        Eyebrow("Tu espacio")
        Heading("Perfil")

        Surface(shape = RoundedCornerShape(27.dp), color = Forest) {
            profileCard(p, vm)
        }

        // Búsqueda de amigos para solicitudes (no toca el caso guest/local).
        if (!vm.guest) {
            // Keyed on the session id, so the friends data refreshes when the card appears and
            // again if the signed-in user changes. Guests never reach this line.
            LaunchedEffect(vm.repo.session?.id) { vm.friends.refresh() }
            // This friend-search button goes through openEditProfile, which sets the friends
            // editor flag and moves to the friends tab.
            OutlinedButton(onClick = { openEditProfile(vm) }, modifier = Modifier.fillMaxWidth()) {
                Text("Buscar amigos por correo")
            }
        }

        // Preferencias visibles: sexo y color preferido de barras.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ratingCategory "men" or "women" maps to a label; any other value reads as not set.
            Text(
                when (p.ratingCategory) { "men" -> "Hombre"; "women" -> "Mujer"; else -> "Sexo sin indicar" },
                Modifier.weight(1f),
                color = Muted,
                fontSize = 13.sp,
            )
            // option is only called once valid accepts the stored tee. Its colour string then goes
            // through Android's parseColor to tint the ball.
            if (TeePreference.valid(p.preferredTee)) {
                val preference = TeePreference.option(p.preferredTee)
                TeeBall(
                    Color(android.graphics.Color.parseColor(preference.color)),
                    Modifier.size(18.dp))
                Text(preference.name, color = Forest, fontSize = 13.sp)
            } else {
                Text("Barras sin indicar", color = Muted, fontSize = 13.sp)
            }
        }

        // These two buttons, and the Escribir button below, call vm.edit with 0, 1 and 2 through
        // the small helpers further down.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { editFirstField(vm) }, modifier = Modifier.weight(1f)) {
                Text("Hándicap oficial")
            }
            OutlinedButton(onClick = { editSecondField(vm) }, modifier = Modifier.weight(1f)) {
                Text("Leer bolsa con IA")
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("Tu bolsa", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { editThirdField(vm) }) { Text("Escribir") }
        }
        BagPremiumContent(vm)

        // Clubs are sorted by ClubOrder and laid out two per row; for example, seven clubs give
        // rows of 2, 2, 2 and 1.
        ClubOrder.sorted(p.clubs).chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { c ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(15.dp)).background(Color.White)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ClubDrawing(c.kind, Forest, Modifier.size(28.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(c.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // Putters show no distances. For other clubs, a null carry or total
                        // distance shows a dash.
                        if (c.kind != "putter") {
                            // Each distance passes through Planner.shown with the profile unit, is
                            // rounded to a whole number and gets that unit as a suffix.
                            Text(
                                "Vuelo · ${c.carryDistance?.let {
                                    "${Planner.shown(it, p.unit).roundToInt()} ${p.unit}"
                                } ?: "—"}",
                                color = Muted,
                                fontSize = 12.sp,
                            )
                            Text(
                                "Total · ${c.totalDistance?.let {
                                    "${Planner.shown(it, p.unit).roundToInt()} ${p.unit}"
                                } ?: "—"}",
                                color = Muted,
                                fontSize = 12.sp,
                            )
                        }
                        // A non-null rolloutEstimate marks the total as estimated; the estimate
                        // value itself is not displayed.
                        if (c.rolloutEstimate != null) {
                            Text("Total estimado", color = Muted, fontSize = 11.sp)
                        }
                        // A tag line appears only when an NFC id is set; the id itself is not
                        // displayed.
                        c.nfcTagId?.let { Text("NFC asignada", color = Forest, fontSize = 11.sp) }
                    }
                }
                // A row holding one club gets one empty weighted Spacer, so the lone tile keeps
                // half the width instead of stretching; full rows get none.
                repeat(2 - pair.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // White panel holding the map handle side setting.
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) { cardScreenColumnContent(p, vm) }

        // Resumen de sincronización.
        Info(
            vm.syncNote.ifBlank {
                if (vm.guest) "Guardado en este móvil · modo invitado"
                else "Tu perfil se guarda en el móvil y en Supabase."
            }
        )

        // Signed-in users can delete their account here; guests don't get the action.
        if (!vm.guest) {
            OutlinedButton(
                onClick = { vm.deleteAccount() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Eliminar cuenta") }
        }

        // Gets the same notice callback the card screen received, so its messages can appear in
        // the shared dialog.
        TestRecordResetControls(vm, notice)

        // Logout is offered to guests and signed-in users alike; resetContent picks the wording.
        TextButton(onClick = { vm.logout() }, Modifier.fillMaxWidth()) {
            resetContent(vm)
        }
    }
}

// Palette

// Profile card: brand row, player name, account line and the key stats.
@Composable
private fun profileCard(profile: Profile, vm: PlayerState) {
    // Layout of the forest card: a brand row with the flag icon pushed to the right end, then the
    // name, the account line and a row of three data.
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("GOLF ATLAS", color = Lime, fontSize = 10.sp, letterSpacing = 3.sp)
            Spacer(Modifier.weight(1f))
            GolfIcon("flag", Lime, Modifier.size(21.dp))
        }
        Spacer(Modifier.height(25.dp))
        Text(profile.name, fontSize = 29.sp, fontWeight = FontWeight.Medium, color = Color.White)
        // Guests see a fixed text. Signed-in users see the session email, and a missing session
        // gives an empty line.
        Text(if (vm.guest) "Perfil de prueba en este móvil" else vm.repo.session?.email.orEmpty(), color = Lime, fontSize = 11.sp)
        Spacer(Modifier.height(26.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A blank handicap shows a dash. Hand "left" reads as left-handed and any other value
            // as right-handed. The bag count is the size of the raw club list.
            CardDatum("HÁNDICAP", profile.handicap.ifBlank { "—" })
            CardDatum("JUEGO", if (profile.hand == "left") "Zurdo" else "Diestro")
            CardDatum("MI BOLSA", "${profile.clubs.size} palos")
        }
    }
}

// Opens the profile editor on the friends tab.
internal fun openEditProfile(vm: PlayerState) {
    vm.friends.editProfile = true
    vm.tab = 2
}

@Composable
internal fun RowScope.publicProfileLabel(vm: PlayerState) {
    Text(vm.friends.me?.let { "Perfil público · @${it.alias}" } ?: "Elegir mi alias para Amigos")
}

/**
 * Index 0 belongs to the official handicap button on the card.
 */
private fun editFirstField(vm: PlayerState) { vm.edit(0) }

/**
 * Index 1 belongs to the button for reading the bag.
 */
private fun editSecondField(vm: PlayerState) { vm.edit(1) }

/**
 * Index 2 belongs to the Escribir button beside the bag title.
 */
private fun editThirdField(vm: PlayerState) { vm.edit(2) }

// Label of the logout button at the foot of the card: a guest leaves guest mode.
@Composable
private fun resetContent(vm: PlayerState) {
    // Guests and signed-in users trigger the same logout action; only the wording changes, always
    // tinted with bad.
    Text(if (vm.guest) "Salir del modo invitado" else "Cerrar sesión", color = bad)
}

@Composable
private fun cardScreenColumnContent(profile: Profile, vm: PlayerState) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Tirador del mapa", fontWeight = FontWeight.SemiBold)
        Text("Elige el lado que te resulte más cómodo.", color = Muted, fontSize = 12.sp)
        ChoiceRow(
            listOf("auto" to "Automático", "left" to "Izquierda", "right" to "Derecha"),
            profile.handleSide,
        ) { vm.update(profile.copy(handleSide = it)); vm.sync() }
        // Explains what "auto" resolves to: left for a left-handed profile, right for any other
        // hand value.
        Text(
            "Automático: ${if (profile.hand == "left") "izquierda" else "derecha"} según tu forma de jugar.",
            color = Muted, fontSize = 11.sp,
        )
    }
}

/* ── primitivas reutilizadas ───────────────────────────────────── */

@Composable
fun CardDatum(title: String, value: String) {
    Column {
        Text(title, color = Lime, fontSize = 8.sp, letterSpacing = 1.sp)
        Spacer(Modifier.height(5.dp))
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun Glass(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = Color(0xD91A3029), content = content)
}


@Composable
fun GolfIcon(kind: String, color: Color, modifier: Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        drawGolfIcon(kind, color)
    }
}

@Composable
fun ClubDrawing(kind: String, color: Color, modifier: Modifier) {
    androidx.compose.foundation.Canvas(
        modifier.semantics {
            contentDescription = when(kind) {
                "hybrid" -> "Híbrido"
                "wood" -> "Madera"
                "wedge" -> "Wedge"
                "putter" -> "Putter"
                else -> "Hierro"
            }
        }
    ) {
        // Every coordinate is a fraction of the canvas size, so the drawing scales with whatever
        // size the modifier gives.
        val w = size.width
        val h = size.height
        // A thin shaft runs from the top right down to the head, then a thicker short stroke at
        // the top forms the grip.
        drawLine(color, Offset(w*.62f,h*.10f), Offset(w*.43f,h*.76f), strokeWidth=w*.055f, cap=StrokeCap.Round)
        drawLine(color, Offset(w*.62f,h*.10f), Offset(w*.56f,h*.29f), strokeWidth=w*.09f, cap=StrokeCap.Round)
        // Hybrid and wood are ovals, the wood's larger; the putter is a flat rounded bar; iron,
        // wedge and any other kind share the angled head.
        when(kind) {
            "hybrid" -> drawOval(color, topLeft=Offset(w*.18f,h*.70f), size=Size(w*.42f,h*.23f))
            "wood" -> {
                drawOval(color, topLeft=Offset(w*.12f,h*.66f), size=Size(w*.48f,h*.29f))
            }
            "putter" -> drawRoundRect(color, topLeft=Offset(w*.20f,h*.75f), size=Size(w*.57f,h*.12f), cornerRadius=CornerRadius(w*.04f))
            else -> {
                // Four-point polygon forming the iron head near the foot of the shaft.
                val head = Path().apply { moveTo(w*.43f,h*.68f); lineTo(w*.64f,h*.82f); lineTo(w*.27f,h*.95f); lineTo(w*.19f,h*.82f); close() }
                drawPath(head, color)
                // Groove lines across the iron/wedge face
                repeat(3) { i -> drawLine(Paper.copy(alpha=.60f), Offset(w*.28f,h*(.81f+i*.035f)), Offset(w*.48f,h*(.77f+i*.035f)), strokeWidth=w*.015f) }
            }
        }
    }
}

@Composable
fun AuthScreen(vm: PlayerState, notice: (String) -> Unit) {
    var signup by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // imePadding lifts the content above the keyboard and the column scrolls, so the submit button
    // stays reachable while typing.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp, vertical = 22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(12.dp), color = Forest) { Text("⛳", Modifier.padding(horizontal = 9.dp, vertical = 6.dp), fontSize = 16.sp) }
            Spacer(Modifier.width(9.dp))
            Text("golf atlas", color = Forest, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(25.dp))
        Surface(Modifier.fillMaxWidth().height(151.dp), shape = RoundedCornerShape(28.dp), color = Forest) {
            Text("Tu próximo hoyo empieza aquí", Modifier.padding(22.dp), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(26.dp))
        Heading(
            if (signup) "Empieza tu recorrido" else "Qué bien verte",
            if (signup) "Tu bolsa, tus campos y tu forma de jugar." else "Entra para recuperar tu perfil y tu bolsa."
        )
        Spacer(Modifier.height(18.dp))
        // The Google button only raises a notice; no sign-in flow starts from it.
        OutlinedButton({ notice("El acceso con Google está preparado en el diseño. Lo conectaremos juntos cuando configuremos las credenciales de Google. Mientras tanto puedes crear tu cuenta con correo y contraseña.") }, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(15.dp)) {
            Text("Continuar con Google", color = Forest, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))
        Text("o con tu correo", Modifier.fillMaxWidth(), color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        Field(email, { email = it }, "Correo electrónico", KeyboardType.Email)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Contraseña") },
            supportingText = { if (signup) Text("Al menos 8 caracteres") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(12.dp))
        // Shows vm.message; a blank message hides the box.
        Info(vm.message)
        Spacer(Modifier.height(10.dp))
        // Disabled while vm.busy is set. Passes email, password and the signup flag to
        // authenticate exactly as typed.
        Primary(if (signup) "Crear mi cuenta" else "Entrar", !vm.busy) {
            vm.authenticate(email, password, signup)
        }
        // Switching between login and signup also clears vm.message, so a previous error does not
        // carry over.
        TextButton({ signup = !signup; vm.message = "" }, Modifier.align(Alignment.CenterHorizontally)) {
            Text(if (signup) "Ya tengo cuenta" else "Crear una cuenta", color = Forest, fontWeight = FontWeight.Bold)
        }
        // Password recovery is offered only in login mode, and it only raises a notice.
        if (!signup) {
            TextButton({ notice("La recuperación por correo se activará cuando configuremos el envío de emails. Esta versión usa el Supabase local del ordenador.") }, Modifier.align(Alignment.CenterHorizontally)) {
                Text("¿Olvidaste tu contraseña?", color = Muted)
            }
        }
        // Enters the app through vm.explore without any credentials.
        TextButton({ vm.explore() }, Modifier.align(Alignment.CenterHorizontally)) {
            Text("Explorar sin cuenta", color = Forest)
        }
        Text(
            "Pruebas locales · Puedes explorar los campos sin conexión.\nPara crear una cuenta, conecta el móvil al ordenador.",
            Modifier.fillMaxWidth(), color = Muted, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 15.sp
        )
    }
}

@Composable
private fun Header(title: String, back: () -> Unit) {
    Row(Modifier.padding(top = 28.dp, bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        FilledTonalButton(back, colors = ButtonDefaults.filledTonalButtonColors(containerColor = Mint)) { Text("←", color = Forest, fontWeight = FontWeight.Black, fontSize = 17.sp) }
        Spacer(Modifier.width(12.dp))
        Text(title, color = Forest, fontSize = 31.sp, fontWeight = FontWeight.Black, maxLines = 2, lineHeight = 31.sp)
    }
}

@Composable
private fun Badge(text: String, gold: Boolean = false) {
    Text(text, modifier = Modifier.clip(RoundedCornerShape(50)).background(if (gold) Apricot else Mint).padding(horizontal = 12.dp, vertical = 7.dp), color = Forest, fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

@Composable
private fun Metric(label: String, value: String) {
    Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(horizontal = 14.dp, vertical = 12.dp)) {
        Text(label.uppercase(), color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp)); Text(value, color = Forest, fontSize = 24.sp, fontWeight = FontWeight.Black)
    }
}

// Draws the line icon for the given kind; any unknown kind gets the flag.
private fun DrawScope.drawGolfIcon(kind: String, color: Color) {
    val w = size.width; val h = size.height
    // Outline width is 7.5% of the canvas width, shared by every outlined shape below.
    val stroke = Stroke(width = w * 0.075f)
    when (kind) {
        "friends" -> {
            // dos cabezas y dos hombros
            drawCircle(color, radius = w * 0.14f, center = Offset(w * 0.35f, h * 0.28f), style = stroke)
            // A second, smaller head to the right forms the back person of the friends icon.
            drawCircle(color, radius = w * 0.12f, center = Offset(w * 0.75f, h * 0.35f), style = stroke)
            // Starting at 180° and sweeping 180° draws the top half of the oval as the front
            // person's shoulders. The next arc, from 240° for 120°, draws only the upper right
            // part for the back person.
            drawArc(color, 180f, 180f, false, topLeft = Offset(w * 0.06f, h * 0.52f),
                size = Size(w * 0.58f, h * 0.65f), style = stroke)
            drawArc(color, 240f, 120f, false, topLeft = Offset(w * 0.48f, h * 0.57f),
                size = Size(w * 0.48f, h * 0.55f), style = stroke)
        }
        "card" -> {
            // Outlined card with two text lines; the circle is given no style, so it is drawn
            // filled.
            drawRoundRect(color, topLeft = Offset(w * 0.05f, h * 0.16f),
                size = Size(w * 0.90f, h * 0.67f), cornerRadius = CornerRadius(w * 0.12f, w * 0.12f), style = stroke)
            drawCircle(color, radius = w * 0.12f, center = Offset(w * 0.29f, h * 0.43f),
            )
            drawLine(color, Offset(w * 0.53f, h * 0.40f), Offset(w * 0.79f, h * 0.40f), strokeWidth = w * 0.06f)
            drawLine(color, Offset(w * 0.53f, h * 0.60f), Offset(w * 0.71f, h * 0.60f), strokeWidth = w * 0.06f)
        }
        "stats" -> {
            val bw = w * 0.18f
            // tres barras crecientes: altura 0.28 -> 0.50 -> 0.72
            for (i in 0..2) {
                // Bars step 0.29w apart starting at 0.12w, and top plus height is always 0.90h:
                // i=0 has top 0.62 and height 0.28, i=2 has top 0.18 and height 0.72, so all three
                // bars share one baseline.
                val left = w * 0.12f + i * (w * 0.29f)
                val top = h * (0.62f - i * 0.22f)
                val barH = h * (0.28f + i * 0.22f)
                drawRoundRect(color, topLeft = Offset(left, top), size = Size(bw, barH),
                    cornerRadius = CornerRadius(w * 0.04f, w * 0.04f))
            }
        }
        else -> {
            // hoyo (suelo)
            drawOval(color, topLeft = Offset(w * 0.06f, h * 0.73f), size = Size(w * 0.83f, h * 0.19f), style = stroke)
            // mástil
            drawLine(color, Offset(w * 0.38f, h * 0.10f), Offset(w * 0.38f, h * 0.82f), strokeWidth = w * 0.07f)
            // banderín
            val path = Path().apply {
                // The pennant triangle runs from the mast top out to 0.86w and back to the mast at
                // 0.47h.
                moveTo(w * 0.38f, h * 0.10f)
                lineTo(w * 0.86f, h * 0.29f)
                lineTo(w * 0.38f, h * 0.47f)
                close()
            }
            drawPath(path, color)
        }
    }
}

/**
 * Tile with a lazily loaded photo and the course name, par and greens; tapping it calls open.
 */
@Composable
fun CourseTile(card: CourseCard, repo: PlayerRepository, open: () -> Unit) {
    // Keyed on card.hash, so a different card starts with no photo instead of showing the previous
    // one until its own load finishes.
    val bitmap = remember(card.hash) { mutableStateOf<Bitmap?>(null) }
    // A hash change cancels the old load. The photo is read and decoded off the main thread.
    LaunchedEffect(card.hash) {
        // A null result leaves the header as the plain forest background with only the scrim and
        // the badge.
        bitmap.value = loadCoursePhoto(repo, card)
    }
    // The state object, not its value, goes to the content builder. The content reads the photo as
    // it composes, so it updates once the load sets the value.
    Surface(onClick = open, shape = RoundedCornerShape(24.dp), color = Color.White, shadowElevation = 1.dp, content = courseTileListColumnContent(bitmap, card))
}


// Content of a course tile: the orthophoto header with a gradient and a badge,
// then the course name, par and greens details next to a call-to-action circle.
fun courseTileListColumnContent(bitmapState: MutableState<Bitmap?>, card: CourseCard): @Composable () -> Unit = {
    Column {
        // 1 — Image header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(166.dp)
                .background(Forest),
            contentAlignment = Alignment.TopStart
        ) {
            // Only a loaded bitmap is drawn; Crop fills the whole 166 dp header whatever the
            // photo's aspect ratio.
            val img = bitmapState.value
            if (img != null) {
                Image(
                    bitmap = img.asImageBitmap(),
                    contentDescription = "Ortofoto de " + card.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Scrim bottom
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.36f))))
            )
            // Badge
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(13.dp),
                shape = RoundedCornerShape(10.dp),
                color = Color.White.copy(alpha = 0.93f)
            ) {
                // Fixed status text shown on every tile, whatever the card's data.
                Text(
                    "EN ACTUALIZACI\u00d3N",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }
        }

        // 2 — Info
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    card.name,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.5).sp
                )
                Spacer(Modifier.height(6.dp))
                // The par prefix is added only when par is present. Par 72 with 12 greens gives
                // "Par 72 · 12/18 greens mapeados"; a null par gives "12/18 greens mapeados".
                val meta = (if (card.par != null) "Par " + card.par + " \u00b7 " else "") + card.greens + "/18 greens mapeados"
                Text(meta, color = Muted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text("Explorar recorrido", color = Forest, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Lime circle with an arrow as a visual cue; the tap is handled by the whole tile's
            // Surface, not by this circle.
            Surface(
                shape = CircleShape,
                color = Lime
            ) {
                Text(
                    "\u2197",    // ↗
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    fontSize = 19.sp,
                    color = Forest,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
