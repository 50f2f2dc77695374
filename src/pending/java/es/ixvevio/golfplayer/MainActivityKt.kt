package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


@Composable
fun AuthScreen(vm: PlayerState, notice: (String) -> Unit) {
    var signup by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike signup and email, the password is held with plain remember, so it is not written to
    // saved instance state and comes back empty after a configuration change or process
    // recreation.
    var password by remember { mutableStateOf("") }
    // imePadding comes before verticalScroll so the scrollable area shrinks above the keyboard and
    // lower fields can still be scrolled into view; the inner padding scrolls with the content.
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
        // Only shows a notice through the callback; no sign-in happens here.
        OutlinedButton({ notice("Google estará disponible pronto") }, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(15.dp)) {
            Text("Continuar con Google", color = Forest, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))
        Text("o con tu correo", Modifier.fillMaxWidth(), color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        Field(email, { email = it }, "Correo electrónico", KeyboardType.Email)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Contraseña") },
            supportingText = { if (signup) Text("Mínimo 6 caracteres") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.height(12.dp))
        Info(vm.message)
        Spacer(Modifier.height(10.dp))
        // Disabled while vm.busy is true. The same email and password go to register or login
        // depending on the current mode.
        Primary(if (signup) "Crear mi cuenta" else "Entrar", !vm.busy) {
            if (signup) vm.register(email, password) else vm.login(email, password)
        }
        // Switching mode clears vm.message so a message from the previous mode does not stay on
        // screen; the typed email and password are kept.
        TextButton({ signup = !signup; vm.clearMessage() }, Modifier.align(Alignment.CenterHorizontally)) {
            Text(if (signup) "Ya tengo cuenta" else "Crear una cuenta", color = Forest, fontWeight = FontWeight.Bold)
        }
        // The password-recovery link appears only in login mode.
        if (!signup) {
            TextButton({ notice("Pronto podrás recuperar tu contraseña") }, Modifier.align(Alignment.CenterHorizontally)) {
                Text("¿Olvidaste tu contraseña?", color = Muted)
            }
        }
        // Offered in both modes and takes no credentials.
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
private fun Heading(title: String, subtitle: String) {
    // lineHeight equals fontSize, so a title that wraps onto its second line stays tightly spaced.
    Text(title, color = Forest, fontSize = 31.sp, fontWeight = FontWeight.Black, maxLines = 2, lineHeight = 31.sp)
    Spacer(Modifier.height(10.dp))
    Text(subtitle, color = Muted, fontSize = 14.sp, lineHeight = 22.sp)
}

@Composable
private fun Info(message: String?) {
    if (message != null) Text(message, Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.White).padding(13.dp), color = Forest, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
}

@Composable
private fun Badge(text: String, gold: Boolean = false) {
    // The Int overload of RoundedCornerShape takes a percentage, so 50 rounds each end into a pill
    // shape.
    Text(text, modifier = Modifier.clip(RoundedCornerShape(50)).background(if (gold) Apricot else Mint).padding(horizontal = 12.dp, vertical = 7.dp), color = Forest, fontWeight = FontWeight.Bold, fontSize = 13.sp)
}

@Composable
private fun Metric(label: String, value: String) {
    Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(horizontal = 14.dp, vertical = 12.dp)) {
        // Labels are uppercased on display, so callers pass them in normal case.
        Text(label.uppercase(), color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp)); Text(value, color = Forest, fontSize = 24.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = Forest)) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}
