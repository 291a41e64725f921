/*
 * Renders the account information screen as three rows of tiles over a radial gradient: six
 * read-only tiles fed from the account and parental state, then four focusable action tiles. Two
 * remembered flags decide whether the kids dialog or the adult-content PIN dialog is composed.
 * Each dialog keeps its own PIN and error state and reports back only through the callbacks passed
 * to InfoScreen. Those callbacks return a string that the dialogs store as their error, and
 * InfoScreen closes a dialog when enabling or disabling returns a blank string. Every PIN entry
 * passes through PinField, which keeps only digits and at most eight of them.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Explicit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.ViewingProfile

/**
 * Holds no account data of its own; it reads account and parentalState on each recomposition, so
 * tile text changes only when the caller passes new values. Each parental callback takes the
 * entered PIN or PINs and returns a message, and a blank message counts as success here.
 */
@Composable
fun InfoScreen(
    account: UrbeAccount,
    parentalState: ParentalState,
    onEnableKids: (String) -> String,
    onDisableKids: (String) -> String,
    onChangeKidsPin: (String, String) -> String,
    onEnableAdultContent: (String) -> String,
    onSwitchProfile: (ViewingProfile, String?) -> String?,
    onLogout: () -> Unit,
) {
    // Both flags survive recomposition. Setting one to true composes its dialog below, and setting
    // it to false removes that dialog from composition, which also drops the dialog's remembered
    // PIN fields, so a reopened dialog starts empty.
    var showKidsDialog by remember { mutableStateOf(false) }
    var showAdultDialog by remember { mutableStateOf(false) }

    // The dialogs are called inside this Box, but Dialog shows its content in a separate window,
    // so the Box size, padding and alignment do not position them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF17382F), UrbeColors.Night), radius = 1100f))
            .padding(horizontal = 42.dp, vertical = 30.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Text(
                text = "MI VELVILIA",
                color = UrbeColors.Mint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.8.sp,
            )
            Spacer(Modifier.height(7.dp))
            Text(
                text = "Información de la cuenta",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(22.dp))

            // Modifier.weight(1f) on each tile splits the row width equally after the 15 dp gaps,
            // so the three tiles stay the same width whatever their text length.
            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                InfoTile(
                    icon = Icons.Default.Person,
                    label = "Nombre de usuario",
                    value = account.displayName,
                    detail = "@${account.username}",
                    modifier = Modifier.weight(1f),
                )
                // The value is the active profile's label, while the detail line switches on
                // kidsEnabled, so the two lines come from different fields of parentalState.
                InfoTile(
                    icon = Icons.Default.Lock,
                    label = "Perfil",
                    value = parentalState.activeProfile.label,
                    detail = if (parentalState.kidsEnabled) "Kids activado" else "Activo por VelviLia",
                    modifier = Modifier.weight(1f),
                )
                // Both lines of this tile are fixed literals rather than values read from the
                // account.
                InfoTile(
                    icon = Icons.Default.Info,
                    label = "Versión",
                    value = "1.1.0-mobile",
                    detail = "VelviLia",
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(15.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // daysRemaining is shown exactly as given and is not computed from expiresAt here;
                // formatExpiry only reorders the expiry text for display.
                InfoTile(
                    icon = Icons.Default.CalendarMonth,
                    label = "Días restantes",
                    value = account.daysRemaining.toString(),
                    detail = "Vence ${formatExpiry(account.expiresAt)}",
                    modifier = Modifier.weight(1f),
                )
                // ifBlank substitutes placeholders for empty or whitespace-only plan and status
                // strings, so the tile never renders an empty line.
                InfoTile(
                    icon = Icons.Default.Info,
                    label = "Plan",
                    value = account.planName.ifBlank { "-------" },
                    detail = account.status.ifBlank { "Activo" },
                    modifier = Modifier.weight(1f),
                )
                // Both lines show maxDevices; the detail line only adds the simultaneous wording.
                InfoTile(
                    icon = Icons.Default.Devices,
                    label = "Dispositivos permitidos",
                    value = account.maxDevices.toString(),
                    detail = "${account.maxDevices} en simultáneo",
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(21.dp))

            // Each of the four action tiles takes a quarter of the row. The first two only flip a
            // dialog flag, and the logout tile passes the click straight to the caller.
            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                InfoActionTile(
                    icon = Icons.Default.Lock,
                    title = "Administrar",
                    subtitle = "VelviLia Kids",
                    danger = false,
                    modifier = Modifier.weight(1f),
                    onClick = { showKidsDialog = true },
                )
                // The title reflects whether adult content is already visible, but the click opens
                // the same PIN dialog in both states.
                InfoActionTile(
                    icon = Icons.Default.Explicit,
                    title = if (parentalState.adultContentVisible) "Adultos activo" else "Activar adultos",
                    subtitle = "Requiere PIN parental",
                    danger = true,
                    modifier = Modifier.weight(1f),
                    onClick = { showAdultDialog = true },
                )
                InfoActionTile(
                    icon = Icons.Default.SupportAgent,
                    title = "Contactar",
                    subtitle = "soporte/admin",
                    danger = false,
                    modifier = Modifier.weight(1f),
                    onClick = {},
                )
                InfoActionTile(
                    icon = Icons.Default.Logout,
                    title = "Cerrar sesión",
                    subtitle = "Desvincular este dispositivo",
                    danger = true,
                    modifier = Modifier.weight(1f),
                    onClick = onLogout,
                )
            }
        }

        // The enable and disable callbacks are wrapped so that a blank result also closes the
        // dialog. The result is still returned so the dialog can store it as its error.
        // onChangeKidsPin is passed unwrapped, so a successful PIN change leaves the dialog open.
        if (showKidsDialog) {
            KidsManagementDialog(
                parentalState = parentalState,
                onDismiss = { showKidsDialog = false },
                onEnableKids = { pin ->
                    val result = onEnableKids(pin)
                    if (result.isBlank()) showKidsDialog = false
                    result
                },
                onDisableKids = { pin ->
                    val result = onDisableKids(pin)
                    if (result.isBlank()) showKidsDialog = false
                    result
                },
                onChangeKidsPin = onChangeKidsPin,
            )
        }

        // This follows the same pattern as the kids dialog: the dialog closes only when
        // onEnableAdultContent returns a blank string, and any other text stays in the dialog as
        // its error.
        if (showAdultDialog) {
            AdultContentDialog(
                pinConfigured = parentalState.pinConfigured,
                onDismiss = { showAdultDialog = false },
                onEnableAdultContent = { pin ->
                    val result = onEnableAdultContent(pin)
                    if (result.isBlank()) showAdultDialog = false
                    result
                },
            )
        }
    }
}

/**
 * The fixed 126 dp height keeps tiles in a row aligned. Label and detail are single-line and
 * clipped, and only the value line ends with an ellipsis when it is too long.
 */
@Composable
private fun InfoTile(
    icon: ImageVector,
    label: String,
    value: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(126.dp)
            .background(UrbeColors.Panel.copy(alpha = 0.94f), RoundedCornerShape(19.dp))
            .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(19.dp))
            .padding(horizontal = 19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(UrbeColors.MintDark, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so accessibility services read only the label, value and
            // detail texts.
            Icon(icon, null, tint = UrbeColors.Mint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(15.dp))
        Column {
            Text(label, color = UrbeColors.Muted, fontSize = 12.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Text(
                text = value,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(detail, color = UrbeColors.Mint, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * Colors follow a local focused flag updated from focus events, which is how a D-pad user sees the
 * current tile. A focused tile turns white with Night-colored icon and title; otherwise danger
 * chooses the Danger icon tint over Mint.
 */
@Composable
private fun InfoActionTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    danger: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it observes the focus node that clickable adds.
    // Placed after it, focused would never become true.
    Row(
        modifier = modifier
            .height(106.dp)
            .background(
                if (focused) Color.White else UrbeColors.Panel.copy(alpha = 0.94f),
                RoundedCornerShape(18.dp),
            )
            .border(1.dp, if (focused) Color.White else UrbeColors.Stroke, RoundedCornerShape(18.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (focused) UrbeColors.Night else if (danger) UrbeColors.Danger else UrbeColors.Mint,
            modifier = Modifier.size(29.dp),
        )
        Spacer(Modifier.width(14.dp))
        Column {
            Text(
                text = title,
                color = if (focused) UrbeColors.Night else Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                color = if (focused) Color(0xFF4A5560) else UrbeColors.Muted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Works in two modes chosen by parentalState.kidsEnabled. When Kids is off, one field fills pin
 * and Activar sends it to onEnableKids. When Kids is on, currentPin is the existing PIN being
 * proven. Cambiar PIN first only reveals a second field for the new pin, and the second press
 * sends both values to onChangeKidsPin. Desactivar sends currentPin alone to onDisableKids.
 */
@Composable
private fun KidsManagementDialog(
    parentalState: ParentalState,
    onDismiss: () -> Unit,
    onEnableKids: (String) -> String,
    onDisableKids: (String) -> String,
    onChangeKidsPin: (String, String) -> String,
) {
    // pin holds the new or first PIN and currentPin the existing one; they are kept separate so a
    // PIN change can send both values in one call.
    var pin by remember { mutableStateOf("") }
    var currentPin by remember { mutableStateOf("") }
    var changingPin by remember { mutableStateOf(false) }
    // Stores whatever text the last callback returned. Null means no call has run yet or change
    // mode was just entered.
    var error by remember { mutableStateOf<String?>(null) }

    // Dismissing by back press or an outside tap calls onDismiss, just like Cancel. The dialog
    // keeps its own fixed width: under the platform default width it never settles its layout.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .width(530.dp)
                .background(Color(0xF20C1119), RoundedCornerShape(24.dp))
                .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(24.dp))
                .padding(25.dp),
        ) {
            Text("Administrar VelviLia Kids", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (parentalState.kidsEnabled) {
                    "El perfil infantil está activo. Para desactivarlo o cambiar el PIN, ingresá el PIN actual."
                } else {
                    "Activá un perfil infantil con contenido filtrado. Para salir de Kids luego se pedirá este PIN."
                },
                color = UrbeColors.Muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(18.dp))

            if (parentalState.kidsEnabled) {
                PinField(value = currentPin, label = "PIN actual") { currentPin = it }
                if (changingPin) {
                    Spacer(Modifier.height(12.dp))
                    PinField(value = pin, label = "PIN nuevo") { pin = it }
                }
            } else {
                PinField(value = pin, label = "Crear PIN parental") { pin = it }
            }

            // Any non-null result from the last callback is rendered here in the Danger color,
            // blank included.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = UrbeColors.Danger, fontSize = 12.sp)
            }

            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Cancel calls onDismiss directly. The typed fields are then discarded because
                // InfoScreen removes the dialog from composition.
                DialogButton("Cancelar", primary = false, onClick = onDismiss)
                if (!parentalState.kidsEnabled) {
                    // The returned text is stored as error even on success, but a blank success
                    // also closes the dialog through InfoScreen's wrapper.
                    DialogButton("Activar", primary = true, onClick = { error = onEnableKids(pin) })
                } else {
                    DialogButton(
                        label = if (changingPin) "Guardar PIN" else "Cambiar PIN",
                        primary = true,
                        onClick = {
                            if (!changingPin) {
                                // The first press only enters change mode and clears an old error;
                                // no callback runs.
                                changingPin = true
                                error = null
                            } else {
                                // The second press sends the current and new PIN. On a null or
                                // blank result, change mode and both fields reset so the dialog is
                                // ready for another action. A non-blank result keeps the typed
                                // values so they can be corrected.
                                error = onChangeKidsPin(currentPin, pin)
                                if (error.isNullOrBlank()) {
                                    changingPin = false
                                    currentPin = ""
                                    pin = ""
                                }
                            }
                        },
                    )
                    // Disabling needs only currentPin; a new PIN typed in change mode is not sent.
                    DialogButton("Desactivar", primary = false, onClick = { error = onDisableKids(currentPin) })
                }
            }
        }
    }
}

/**
 * A single-field variant. The same pin stands for an existing parental PIN or a new one depending
 * on pinConfigured, and the dialog leaves that distinction to onEnableAdultContent, which receives
 * only the digits.
 */
@Composable
private fun AdultContentDialog(
    pinConfigured: Boolean,
    onDismiss: () -> Unit,
    onEnableAdultContent: (String) -> String,
) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .width(530.dp)
                .background(Color(0xF20C1119), RoundedCornerShape(24.dp))
                .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(24.dp))
                .padding(25.dp),
        ) {
            Text("Activar contenido para adultos", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (pinConfigured) {
                    "Ingresá el PIN parental para mostrar la categoría Adultos. Al reproducir, se volverá a pedir el PIN por sesión."
                } else {
                    "Creá el PIN parental que también se usará para VelviLia Kids y para reproducir contenido adulto."
                },
                color = UrbeColors.Muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(18.dp))
            // The label, like the text above, is chosen by pinConfigured, but the value always
            // goes to the same pin state.
            PinField(value = pin, label = if (pinConfigured) "PIN parental" else "Crear PIN parental") { pin = it }

            // Blank results are filtered out, so a successful call never shows a message line.
            error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = UrbeColors.Danger, fontSize = 12.sp)
            }

            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                DialogButton("Cancelar", primary = false, onClick = onDismiss)
                DialogButton("Activar", primary = true, onClick = { error = onEnableAdultContent(pin) })
            }
        }
    }
}

/**
 * Every edit is filtered before it reaches the caller: non-digits are dropped, then the result is
 * cut to eight characters. Typing 12a34 gives 1234, and pasting ten digits keeps the first eight.
 * PasswordVisualTransformation masks only the display; the value passed on stays plain digits.
 */
@Composable
private fun PinField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(8)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        label = { Text(label) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = UrbeColors.Mint,
            focusedBorderColor = UrbeColors.Mint,
            unfocusedBorderColor = UrbeColors.Stroke,
            focusedLabelColor = UrbeColors.Mint,
            unfocusedLabelColor = UrbeColors.Muted,
        ),
    )
}

/**
 * Primary buttons always use the Mint fill, while secondary ones switch to Mint only while
 * focused. The white border appears only on focus, so a focused primary button differs from an
 * unfocused one only by its border.
 */
@Composable
private fun DialogButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable for the same reason as in InfoActionTile.
    Box(
        modifier = Modifier
            .height(48.dp)
            .background(if (primary || focused) UrbeColors.Mint else Color(0xFF151B24), RoundedCornerShape(12.dp))
            .border(1.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (primary || focused) UrbeColors.Night else Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses only the first ten characters, so anything after them, such as a time part, is ignored. If
 * those characters split on hyphens into exactly three parts, the parts are reversed and joined
 * with slashes: 1-2-3 becomes 3/2/1. Anything else, such as a value without hyphens or with a
 * fourth hyphen inside those ten characters, is returned as the raw ten-character prefix.
 */
private fun formatExpiry(value: String): String {
    val parts = value.take(10).split("-")
    return if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else value.take(10)
}
