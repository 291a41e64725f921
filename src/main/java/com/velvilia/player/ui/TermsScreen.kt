/*
 * Draws the terms panel shown after sign-in, the parental PIN dialog for adult playback, and the
 * focusable pill button that both of them use. TermsScreen only passes its two buttons on to
 * onAccept and onDecline. ParentalPinDialog keeps the typed PIN and the last reply in remembered
 * state and shows whatever string onPin returns, so the caller decides both whether the PIN is
 * right and what error to show. ActionPill tracks its own focus so that remote focus and the
 * primary flag together pick its colors.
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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

/**
 * Shown once per account after sign-in; declining signs out again.
 */
@Composable
fun TermsScreen(onAccept: () -> Unit, onDecline: () -> Unit) {
    // safeDrawingPadding keeps the panel clear of system bars and cutouts, and the Box centers it
    // on a full-screen Night background.
    Box(Modifier.fillMaxSize().background(UrbeColors.Night).safeDrawingPadding(), contentAlignment = Alignment.Center) {
        // The panel takes 92% of the width but never more than 760dp. For example, on a 960dp
        // screen the 883dp share is cut down to 760dp.
        Column(
            Modifier.fillMaxWidth(.92f).widthIn(max = 760.dp)
                .background(UrbeColors.Panel, RoundedCornerShape(24.dp))
                .border(1.dp, UrbeColors.Stroke, RoundedCornerShape(24.dp))
                .padding(24.dp),
        ) {
            Text("Términos y condiciones", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(14.dp))
            // The terms sit in a fixed 220dp scroll area so the buttons below stay on screen
            // however long the text grows.
            Column(Modifier.height(220.dp).verticalScroll(rememberScrollState())) {
                Text(
                    "VelviLia reproduce los canales, películas y series incluidos en tu plan. La cuenta es personal y " +
                        "se puede usar en la cantidad de dispositivos que indica tu plan. El contenido para adultos " +
                        "queda oculto hasta que lo actives con tu PIN parental, y el perfil Kids muestra solo " +
                        "contenido infantil. Registramos tus favoritos, reportes y el avance de lo que mirás para " +
                        "que puedas seguir donde lo dejaste.",
                    color = Color(0xFFD0D8DF),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both pills get weight(1f), so they split the row evenly after the 12dp gap.
                ActionPill("Aceptar", primary = true, modifier = Modifier.weight(1f), onClick = onAccept)
                ActionPill("Rechazar", primary = false, modifier = Modifier.weight(1f), onClick = onDecline)
            }
        }
    }
}

/** Asks the parental PIN before adult playback; onPin answers "" when it is right. */
@Composable
fun ParentalPinDialog(onDismiss: () -> Unit, onPin: (String) -> String) {
    // pin and message are remembered only while the dialog stays in composition, so a dialog that
    // is shown again starts empty.
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // usePlatformDefaultWidth = false lets the column's fixed 340dp width set the dialog size
    // instead of the platform default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.width(340.dp).background(UrbeColors.Panel, RoundedCornerShape(20.dp)).padding(22.dp)) {
            Text("Contenido para adultos", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text("Ingresá el PIN parental. No se volverá a pedir hasta que cierres la app.", color = UrbeColors.Muted, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // The mask only changes what is drawn; pin still holds the plain digits that are
            // handed to onPin.
            OutlinedTextField(pin, { pin = it }, label = { Text("PIN parental") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // isNotBlank means that a reply of only spaces also counts as no error.
            if (message.isNotBlank()) Text(message, color = UrbeColors.Danger, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each press sends the current PIN and stores the reply. A right PIN gets "" back,
                // so no error shows. The dialog never closes itself, so closing it is up to the
                // caller.
                ActionPill("Reproducir", primary = true, modifier = Modifier.weight(1f)) { message = onPin(pin) }
                // Cancelar and an outside dismiss request both go through onDismiss, so they end
                // the same way.
                ActionPill("Cancelar", primary = false, modifier = Modifier.weight(1f), onClick = onDismiss)
            }
        }
    }
}

/** A focusable pill button for both remote and touch. */
@Composable
internal fun ActionPill(label: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // onFocusChanged comes before clickable in the chain so that it reports the focus of the
    // focusable node that clickable adds.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over primary. A focused pill is white with Night text, an unfocused primary pill
    // is Mint with Night text, and any other pill is dark with white text.
    Box(
        modifier
            .background(if (focused) Color.White else if (primary) UrbeColors.Mint else Color(0xFF151B24), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (focused || primary) UrbeColors.Night else Color.White, fontWeight = FontWeight.Bold)
    }
}
