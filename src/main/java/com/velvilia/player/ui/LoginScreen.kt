/*
 * Renders the login form and hands the typed username and password to the caller through onLogin.
 * LoginScreen owns both text values as remembered state. A build flag picks either a scrollable
 * mobile layout, which gets the values plus setter callbacks, or a wide two-column layout with
 * drifting background icons. Both layouts share the same field colours and submit button. The
 * button is enabled only while nothing is loading and both fields hold non-whitespace text, and
 * the caller's message is shown in red above it.
 */
package com.velvilia.player.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.BuildConfig

/**
 * The caller supplies only loading and message and never holds the credentials. It receives them
 * only when the enabled button is clicked.
 */
@Composable
fun LoginScreen(loading: Boolean, message: String, onLogin: (String, String) -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The infinite transition drives drift from -18 to 18 over 5200 ms, then reverses, so one full
    // back-and-forth cycle takes 10.4 s.
    val transition = rememberInfiniteTransition(label = "mediaBackground")
    val drift by transition.animateFloat(-18f, 18f, infiniteRepeatable(tween(5200), RepeatMode.Reverse), label = "drift")

    // The mobile branch returns early, so nothing below is composed. Its onLogin lambda reads the
    // state at click time, so it sends the current field values.
    if (BuildConfig.IS_MOBILE) {
        MobileLoginScreen(username, password, loading, message, onUsername = { username = it }, onPassword = { password = it }, onLogin = { onLogin(username, password) })
        return
    }

    // The gradient runs from a dark green centre to DeepNight at a 1150 px radius, behind
    // everything in the Box.
    Box(
        Modifier.fillMaxSize().background(
            Brush.radialGradient(
                listOf(Color(0xFF17392E), UrbeColors.DeepNight),
                radius = 1150f
            )
        )
    ) {
        // Drifting media icons in the background
        FloatingMediaIcon(Icons.Default.FastRewind, 80, 115, drift)
        // Passing -drift makes this icon move opposite to the ones given drift. Coordinates are dp
        // offsets from the Box's top-left corner.
        FloatingMediaIcon(Icons.Default.PlayArrow, 290, 66, -drift)
        FloatingMediaIcon(Icons.Default.LiveTv, 1030, 92, drift)
        FloatingMediaIcon(Icons.Default.FastForward, 1100, 450, -drift)
        FloatingMediaIcon(Icons.Default.PlayArrow, 180, 540, -drift)

        // The card is centred, takes 92% of the width and is capped at 900 dp. Its background is
        // mostly opaque (alpha E6) so the floating icons show faintly through it.
        Row(
            Modifier.align(Alignment.Center).fillMaxWidth(.92f).widthIn(max = 900.dp)
                .background(Color(0xE60A0F16), RoundedCornerShape(28.dp))
                .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(28.dp)).padding(22.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1 and .85 split the space left after the 20 dp gap. The branding column gets
            // about 54% (1 / 1.85) and the form about 46%.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(58.dp).background(UrbeColors.Mint, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) { Text("U", color = UrbeColors.Night, fontSize = 33.sp, fontWeight = FontWeight.Black) }; Spacer(Modifier.width(13.dp)); Text("URBE", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black); Text("TV", color = UrbeColors.Mint, fontSize = 28.sp, fontWeight = FontWeight.Black) }
                Spacer(Modifier.height(28.dp)); Text("Todo lo que querés ver,\nen un solo lugar.", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black, lineHeight = 40.sp); Spacer(Modifier.height(13.dp)); Text("Ingresá con el usuario y contraseña que recibiste al activar tu cuenta.", color = Color(0xFFD0D8DF), fontSize = 14.sp, lineHeight = 20.sp)
            }
            Column(Modifier.weight(.85f).background(UrbeColors.Panel, RoundedCornerShape(20.dp)).padding(24.dp)) {
                Text("Iniciar sesión", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(18.dp))
                // Each edit writes straight into LoginScreen's state, which recomposes the field
                // and re-evaluates canLogin below.
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), readOnly = false, label = { Text("Usuario") }, leadingIcon = { Icon(Icons.Default.Person, null) }, singleLine = true, colors = loginFieldColors())
                Spacer(Modifier.height(12.dp))
                // The password is masked only on screen. The value stored in state and passed to
                // onLogin is the raw text.
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), readOnly = false, label = { Text("Contraseña") }, leadingIcon = { Icon(Icons.Default.Lock, null) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = loginFieldColors())
                Spacer(Modifier.height(10.dp))
                Text(message, color = UrbeColors.Danger, fontSize = 12.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(18.dp))
                // Whitespace-only input counts as empty. For example, username "ana" with password
                // "  " gives isNotBlank false, so the button stays disabled. While loading is
                // true, the button stays disabled whatever the fields hold.
                val canLogin = !loading && username.isNotBlank() && password.isNotBlank()
                LoginButton(enabled = canLogin, onClick = { onLogin(username, password) })
            }
        }
    }
}

/**
 * Stateless mobile variant: it shows the values passed in and reports every edit through
 * onUsername and onPassword, so the text lives in LoginScreen.
 */
@Composable
private fun MobileLoginScreen(
    username: String,
    password: String,
    loading: Boolean,
    message: String,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onLogin: () -> Unit,
) {
    // The insets padding comes after background. The gradient therefore fills the whole screen
    // behind the status bar, navigation bar and keyboard, while the content is pushed clear of
    // them.
    Box(
        Modifier.fillMaxSize().background(
            Brush.radialGradient(
                listOf(Color(0xFF17392E), UrbeColors.DeepNight),
                radius = 900f
            )
        ).statusBarsPadding().navigationBarsPadding().imePadding()
    ) {
        // verticalScroll lets the form be scrolled when the keyboard inset leaves too little
        // height for it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.size(58.dp).background(UrbeColors.Mint, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                    Text("U", color = UrbeColors.Night, fontSize = 33.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(13.dp))
                Text("URBE", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Text("TV", color = UrbeColors.Mint, fontSize = 30.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(22.dp))
            Text("Ingresá a tu cuenta", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text("Tu TV, películas y series en el bolsillo.", color = Color(0xFFD0D8DF), fontSize = 15.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(24.dp))
            // This card uses the same translucent fill and mint border as the wide layout's outer
            // card, with a smaller corner radius.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xE60A0F16), RoundedCornerShape(24.dp))
                    .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(24.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = username,
                    onValueChange = onUsername,
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Usuario") },
                    leadingIcon = { Icon(Icons.Default.Person, null) },
                    singleLine = true,
                    colors = loginFieldColors()
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = onPassword,
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Contraseña") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = loginFieldColors()
                )
                Spacer(Modifier.height(10.dp))
                Text(message, color = UrbeColors.Danger, fontSize = 12.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(18.dp))
                val canLogin = !loading && username.isNotBlank() && password.isNotBlank()
                // The parent's lambda is passed through unchanged, and it reads the latest state
                // when invoked.
                LoginButton(enabled = canLogin, onClick = onLogin)
            }
        }
    }
}

/**
 * Both layouts use this to keep matching field colours: mint when focused, muted grey when not,
 * and white text in both states.
 */
@Composable
private fun loginFieldColors() =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = UrbeColors.Mint,
        unfocusedBorderColor = Color(0xFF65717F),
        focusedLabelColor = UrbeColors.Mint,
        unfocusedLabelColor = UrbeColors.Muted,
        cursorColor = UrbeColors.Mint,
        focusedLeadingIconColor = UrbeColors.Mint,
        unfocusedLeadingIconColor = UrbeColors.Muted,
    )

/**
 * Each icon is shifted by drift horizontally and by 0.35 × drift vertically, so it moves along a
 * shallow diagonal. For example, x=80, y=115, drift=18 places it at (98 dp, 121.3 dp). At
 * drift=-18 it sits at (62 dp, 108.7 dp).
 */
@Composable
private fun FloatingMediaIcon(icon: ImageVector, x: Int, y: Int, drift: Float) {
    Box(
        Modifier
            .offset((x + drift).dp, (y + drift * .35f).dp)
            .size(72.dp)
            .alpha(.13f)
            .background(UrbeColors.Mint, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon,
            null,
            Modifier.size(38.dp),
            UrbeColors.Night
        )
    }
}

/**
 * A Row serves as the button so its colours can follow both enabled state and focus, which matters
 * for D-pad navigation on TV.
 */
@Composable
private fun LoginButton(enabled: Boolean, onClick: () -> Unit) {
    // focused is kept locally and updated by onFocusChanged. It only affects the background
    // colour.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(
                if (!enabled) Color(0xFF384148) else if (focused) Color.White else UrbeColors.Mint,
                RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as a hint: disabled shows a prompt to fill in the fields, and enabled
        // shows a play icon with the login text.
        if (!enabled) Text("Completá tus datos", color = Color(0xFF9FA8B1), fontWeight = FontWeight.Bold) else {
            Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Night)
            Spacer(Modifier.width(7.dp))
            Text("Ingresar", color = UrbeColors.Night, fontWeight = FontWeight.Bold)
        }
    }
}
