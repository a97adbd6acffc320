/*
 * Shared Compose building blocks for the app's screens: text primitives, divider rules, tappable
 * rows, a screen header, a bottom menu, a centred text prompt and a page-styled text field. All of
 * them read colours and type from LocalColors and LocalTypo. The colour set's tiles flag switches
 * each piece between a plain look (hairlines, no fills) and a tiled look (rounded filled cards
 * separated by gaps). Two composition locals steer the tiled look: LocalInTile, which TextMenu and
 * TextPrompt set so their rows draw flat inside the sheet, and LocalCardEdges, which Side sets so
 * cardMargins can give adjacent cards half margins.
 */
package com.syvefen.readersnotes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.R

/* ─── Layout metrics ─── */

val rowPadH = 28.dp        // text inset from the screen edge
val rowPadV = 20.dp        // vertical padding of a row
/**
 * With rowPadH this gives the inner inset of a page-level tile, 28 - 12 = 16dp, so the tile's 12dp
 * margin plus 16dp of padding puts its text at the same 28dp as plain rows.
 */
val tileGap = 12.dp        // space between a tile and the screen edge / between tiles
val tileCorner = 18.dp

/** True while drawing the *contents* of a tile. Rows consult this so they
 *  don't nest a second card/background inside the tile. */
val LocalInTile = compositionLocalOf { false }

/** Which screen edges the current card meets. */
data class CardEdges(val start: Boolean = true, val end: Boolean = true)
/**
 * The default has both edges true, so a card outside any Side gets the full tileGap on both sides.
 */
val LocalCardEdges = compositionLocalOf { CardEdges() }

/* ─── Text primitives ─── */

@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = LocalTypo.current.tile,
    color: Color = LocalColors.current.fg,
    textAlign: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = Int.MAX_VALUE,
    /** Line-height multiplier applied to [size]. */
    lineHeightScale: Float = 1.25f,
    /** Wrap and truncate with "…"; false clips hard at the row edge instead. */
    ellipsis: Boolean = true,
) {
    // Weight and family always come from LocalTypo, whatever size is passed. Line height scales
    // with size: 16sp at the default 1.25 gives 20sp. With ellipsis off, soft wrapping is off as
    // well, so the text stays on one line and is clipped.
    val typo = LocalTypo.current
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = size,
            fontWeight = typo.weight,
            fontFamily = typo.family,
            textAlign = textAlign,
            lineHeight = size * lineHeightScale,
        ),
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = ellipsis,
        maxLines = maxLines,
    )
}

/**
 * The same text primitive at the small type size, in the dim colour and limited to two lines by
 * default.
 */
@Composable
fun Small(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalColors.current.dim,
    maxLines: Int = 2,
    textAlign: TextAlign = LocalTypo.current.textAlign,
) = T(text, modifier, size = LocalTypo.current.small, color = color, textAlign = textAlign, maxLines = maxLines)

/** A hairline — or, in the tiled skins, a blank gap carrying its own height. */
@Composable
fun Rule(modifier: Modifier = Modifier, color: Color = LocalColors.current.rule) {
    // Tiled skins separate content by gaps rather than lines, so the rule becomes a 4dp blank,
    // matching the 4dp vertical padding that tileCard and TextRow put around each card.
    if (LocalColors.current.tiles) {
        Spacer(modifier.height(4.dp))
        return
    }
    // The canvas is 1dp tall and the rect fills all of it, so the rule is a solid full-width
    // hairline.
    androidx.compose.foundation.Canvas(
        modifier.fillMaxWidth().height(1.dp)
    ) {
        drawRect(color)
    }
}

/* ─── Cards ─── */

/** Declares which edges the enclosed card touches; see [cardMargins]. */
@Composable
fun Side(start: Boolean = true, end: Boolean = true, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalCardEdges provides CardEdges(start, end), content = content)

/** Horizontal margins for the current card: full at an outer edge, half at an
 *  inner one, so two adjacent cards read as one tile divided by a gap. */
@Composable
fun cardMargins(): Pair<Dp, Dp> {
    val e = LocalCardEdges.current
    // Example: under Side(start = true, end = false) a card gets 12dp on the left and 6dp on the
    // right. Its neighbour under Side(start = false) gets 6dp on the left, so the two cards are
    // 12dp apart, the same as the gap at the screen edges.
    return (if (e.start) tileGap else tileGap / 2) to (if (e.end) tileGap else tileGap / 2)
}

/** Adjacent tiles a uniform gap apart vertically. */
@Composable
fun Modifier.tileCard(color: Color = LocalColors.current.tile, verticalPadding: Dp = 4.dp): Modifier {
    val c = LocalColors.current
    // In a plain skin, or inside a sheet that already draws its own fill, the modifier is returned
    // unchanged, so a card never nests inside a tile.
    if (!c.tiles || LocalInTile.current) return this
    val (startPad, endPad) = cardMargins()
    // Padding comes before clip and background, so the margin stays outside the rounded fill and
    // the fill gets rounded corners.
    return padding(start = startPad, top = verticalPadding, end = endPad, bottom = verticalPadding)
        .clip(RoundedCornerShape(tileCorner))
        .background(color)
}

/** Horizontal text inset; for a tile drawn at page level it is reduced by the
 *  tile margin so the text stays on the page's text margin. */
@Composable
fun tilePadH(): Dp {
    val c = LocalColors.current
    // Example: a page-level tile gives 28 - 12 = 16dp. Inside a menu or prompt sheet, LocalInTile
    // is true and the full 28dp applies, because the sheet supplies its own 12dp margin.
    return if (c.tiles && !LocalInTile.current) rowPadH - tileGap else rowPadH
}

/** Tap target that gives no ripple. */
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit) =
    this.then(
        Modifier.clickable(
            interactionSource = MutableInteractionSource(),
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
    )

/** A comfortably-tappable text row — in the tiled skins it becomes a
 *  rounded tile with its own fill and corners. */
@Composable
fun TextRow(
    text: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    secondary: String? = null,
    textSize: TextUnit = LocalTypo.current.tile,
    onClick: (() -> Unit)? = null,
) {
    val c = LocalColors.current
    val tiles = c.tiles
    val inTile = LocalInTile.current
    // The interaction source is remembered so the pressed state survives recomposition. It is also
    // the one handed to clickable below, which is what lets a press tint the row.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Accent wins over everything, so an accent row never shows the press colour. The press tint
    // shows only in tiled skins on clickable rows. Inside a tile the row is transparent because
    // the sheet already provides the fill.
    val bg =
        if (accent) c.accent
        else if (tiles && pressed && onClick != null) c.press
        else if (tiles && !inTile) c.tile
        else Color.Transparent
    val fg = if (accent) c.onAccent else c.fg
    // On an accent fill the secondary text is the on-accent colour at 60% alpha rather than the
    // usual dim colour.
    val dim = if (accent) c.onAccent.copy(alpha = 0.6f) else c.dim

    val (startPad, endPad) = cardMargins()
    // Inside a tile the row drops its margins and corner radius, so sheet rows sit edge to edge.
    // At page level it becomes a rounded card with the cardMargins sides and 4dp above and below.
    val tileMod =
        if (tiles) Modifier
            .padding(
                start = if (inTile) 0.dp else startPad,
                top = if (inTile) 0.dp else 4.dp,
                end = if (inTile) 0.dp else endPad,
                bottom = if (inTile) 0.dp else 4.dp
            )
            .clip(RoundedCornerShape(if (inTile) 0.dp else tileCorner))
        else Modifier

    // The modifier order matters here. The margin comes first, then the clip, then the fill, then
    // the click target, then the inner padding. This makes the tap area and press tint cover
    // exactly the rounded card and not its outer margin. The vertical padding is 20dp × 0.7 =
    // 14dp.
    Column(
        modifier
            .fillMaxWidth()
            .then(tileMod)
            .background(bg)
            .then(
                onClick?.let { Modifier.clickable(source, null, onClick = it) } ?: Modifier)
            .padding(
                horizontal = if (tiles && !inTile) rowPadH - tileGap else rowPadH,
                vertical = rowPadV * 0.7f
            )
    ) {
        // The label and the secondary line are each held to one line, so every row keeps the same
        // height.
        T(text, color = fg, size = textSize, maxLines = 1)
        secondary?.let { Small(it, color = dim, maxLines = 1) }
    }
}

/** App header: optional tappable back, large title, optional trailing action. */
@Composable
fun ScreenTitle(
    title: String,
    onBack: (() -> Unit)?,
    secondary: String? = null,
    onSecondary: (() -> Unit)? = null,
    /** Makes the *title itself* tappable when there is no back action. */
    onTitleClick: (() -> Unit)? = null,
) {
    val c = LocalColors.current
    val typo = LocalTypo.current
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = rowPadH, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back takes precedence: when onBack is set, onTitleClick is ignored. Either handler
        // covers the whole weighted left block, arrow and title together.
        val leftMod = onBack?.let { Modifier.noRippleClickable(onClick = it) }
            ?: onTitleClick?.let { Modifier.noRippleClickable(onClick = it) }
            ?: Modifier
        // Weight 1f gives the left block all the width the trailing text does not need, so a long
        // title is cut to one line before it can push the trailing text away.
        Row(
            Modifier
                .weight(1f)
                .then(leftMod),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onBack != null) {
                T(
                    "←",
                    size = typo.title,
                    color = c.dim,
                    textAlign = TextAlign.Start
                )
                // A zero-height spacer with 8dp horizontal padding on each side takes 16dp of
                // width, separating the arrow from the title.
                Spacer(Modifier.height(0.dp).padding(horizontal = 8.dp))
            }
            T(
                title,
                size = typo.title,
                color = c.dim,
                maxLines = 1,
                textAlign = TextAlign.Start,
            )
        }
        // The trailing text is tappable only when onSecondary is given; otherwise it is plain
        // text.
        if (secondary != null) T(
            secondary,
            modifier = onSecondary?.let { Modifier.noRippleClickable(onClick = it) } ?: Modifier,
            size = typo.title,
            textAlign = TextAlign.End,
        )
    }
    // The header always ends with a Rule: a hairline in plain skins or a 4dp gap in tiled ones.
    Rule()
}

/* ─── Page frame ─── */

/** Fills the screen with the page background. */
@Composable
fun Page(content: @Composable () -> Unit) =
    Box(Modifier.fillMaxSize().background(LocalColors.current.bg)) { content() }

/* ─── Menus & prompts ─── */

data class MenuItem(val label: String, val secondary: String? = null, val action: () -> Unit)

/** A plain text menu, bottom-anchored; tapping an item runs it and closes. */
@Composable
fun TextMenu(
    title: String?,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    footer: List<MenuItem> = emptyList(),
) {
    val c = LocalColors.current
    /**
     * The system back gesture closes the menu the same way as tapping the dimmed backdrop.
     */
    BackHandler(onBack = onDismiss)
    Box(
        Modifier
            .fillMaxSize()
            .background(c.bg.copy(alpha = 0.6f))
            .noRippleClickable(onClick = onDismiss)
    ) {
        val tiles = c.tiles
        // Marking the contents as in a tile makes every TextRow below draw flat, without its own
        // card or margins.
        CompositionLocalProvider(LocalInTile provides true) {
            // The two-value RoundedCornerShape rounds only the top corners, so the sheet looks
            // attached to the bottom edge.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .then(if (tiles) Modifier
                        .padding(horizontal = tileGap)
                        .clip(RoundedCornerShape(28.dp, 28.dp)) else Modifier)
                    .background(if (tiles) c.tile else c.bg)
                    .noRippleClickable {} // swallow taps so they don't reach the backdrop
                    .windowInsetsPadding(WindowInsets.navigationBars)
            ) {
                // In plain skins the sheet opens with a foreground-coloured rule in place of a top
                // edge. Tiled sheets get 10dp of space instead.
                if (tiles) Spacer(Modifier.height(10.dp)) else Rule(color = c.fg)
                title?.let {
                    Small(
                        it,
                        Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 2.dp),
                        maxLines = 1
                    )
                }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Each item calls onDismiss before its own action, so an action that opens
                    // another overlay runs after the menu has asked to close.
                    items.forEach { item ->
                        TextRow(item.label, secondary = item.secondary, onClick = {
                            onDismiss(); item.action()
                        })
                    }
                    // In tiled skins the footer is separated by a SheetRule only when items sit
                    // above it. Plain skins always draw a padded Rule before footer items, which
                    // are shown at title size.
                    if (footer.isNotEmpty()) {
                        if (tiles) {
                            if (items.isNotEmpty()) SheetRule()
                        } else {
                            Rule(Modifier.padding(vertical = 6.dp))
                        }
                        footer.forEach { item ->
                            TextRow(item.label, secondary = item.secondary, textSize = LocalTypo.current.title, onClick = {
                                onDismiss(); item.action()
                            })
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * A 1dp line in the press colour, inset to the text margin. It gives tiled sheets a visible
 * divider where Rule would only draw a blank gap.
 */
@Composable
fun SheetRule() {
    val press = LocalColors.current.press
    androidx.compose.foundation.Canvas(
        Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp).height(1.dp)
    ) { drawRect(press) }
}

@Composable
fun TextPrompt(
    title: String,
    initial: String = "",
    confirmLabel: String = stringResource(R.string.action_ok),
    password: Boolean = false,
    allowEmpty: Boolean = false,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val c = LocalColors.current
    val typo = LocalTypo.current
    // The initial text starts fully selected, so typing replaces it. The state is remembered
    // without a key, so a later change to initial is ignored while the prompt stays composed.
    var value by remember {
        mutableStateOf(
            TextFieldValue(
                initial,
                TextRange(0, initial.length)
            )
        )
    }
    // The keyboard action and confirm lambdas below capture this text as of the latest
    // recomposition, and each edit triggers one, so they see the current field contents.
    val text = value.text
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onCancel)
    // Focus is requested once, on first composition, so the field is active as soon as the prompt
    // appears.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The inset and IME padding shrink the backdrop's content area, so the centred card is pushed
    // above the keyboard rather than hidden behind it.
    Box(
        Modifier
            .fillMaxSize()
            .background(c.bg.copy(alpha = 0.6f))
            .noRippleClickable(onClick = onCancel)
            // Keep clear of the system bars and the keyboard.
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .imePadding(),
    ) {
        CompositionLocalProvider(LocalInTile provides true) {
            val tiles = c.tiles
            Column(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .then(
                        if (tiles) Modifier
                            .padding(horizontal = tileGap)
                            .clip(RoundedCornerShape(28.dp)) else Modifier
                    )
                    .background(if (tiles) c.tile else c.bg)
                    .noRippleClickable {}
            ) {
                if (tiles) Spacer(Modifier.height(10.dp)) else Rule(color = c.fg)
                Small(title, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
                BasicTextField(
                    value = value,
                    onValueChange = { value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = rowPadH, vertical = 10.dp)
                        .focusRequester(focus),
                    textStyle = TextStyle(
                        color = c.fg,
                        fontSize = typo.tile,
                        fontWeight = typo.weight,
                        fontFamily = typo.family,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions {
                        // Blank input is refused unless allowEmpty is set, and the text is
                        // trimmed. Example: "  notes " is passed on as "notes". With allowEmpty, "
                        // " is passed on as "". Otherwise the Done key does nothing.
                        if (allowEmpty || text.isNotBlank()) onDone(text.trim())
                    },
                    singleLine = true,
                    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                    cursorBrush = SolidColor(c.fg),
                )
                Rule()
                // Cancel and confirm share the row equally, each taking half the width.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        TextRow(
                            stringResource(R.string.action_cancel),
                            onClick = onCancel
                        )
                    }
                    Box(Modifier.weight(1f)) {
                        // The accent fill only signals that confirm will work. The row stays
                        // clickable either way, so its handler repeats the same check.
                        val ok = allowEmpty || text.isNotBlank()
                        TextRow(confirmLabel, accent = ok, onClick = {
                            if (allowEmpty || text.isNotBlank()) onDone(text.trim())
                        })
                    }
                }
                // Plain skins close the dialog with a rule; a tiled sheet ends with a gap.
                if (tiles) Spacer(Modifier.height(6.dp)) else Rule(color = c.fg)
            }
        }
    }
}

/* ─── Text field styled as part of the page ─── */

/** A borderless field that reads as part of the page. The caller brings any
 *  padding via [modifier]. */
@Composable
fun ReaderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    imeAction: ImeAction = ImeAction.Search,
    onAction: () -> Unit = {},
    password: Boolean = false,
) {
    // The field is stateless: the caller holds the string and receives every edit through
    // onValueChange.
    val c = LocalColors.current
    val typo = LocalTypo.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(
            color = c.fg,
            fontSize = typo.tile,
            fontWeight = typo.weight,
            fontFamily = typo.family,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions { onAction() },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(c.fg),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn beneath the inner field in the same Box and only while
                // the value is empty, so it vanishes on the first character.
                if (value.isEmpty()) T(placeholder, color = c.dim, textAlign = TextAlign.Start)
                inner()
            }
        },
    )
}

/* ─── Small shared bits ─── */

@Composable
fun VSpace(height: Dp) = Spacer(Modifier.height(height))

/** Tap and long-press target that gives no ripple. */
fun Modifier.pressable(
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) = this.then(
    Modifier.combinedClickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        onClick = onClick,
        onLongClick = onLongPress,
    )
)

/** The bare Android long-press tick, played only while haptics are on. */
@Composable
fun rememberTick(): () -> Unit {
    val host = LocalHapticFeedback.current
    val on = LocalHaptics.current
    // Keyed on the haptics flag, so toggling haptics produces a new lambda. While haptics are off,
    // the returned tick does nothing.
    return remember(on) {
        {
            if (on) host.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}
