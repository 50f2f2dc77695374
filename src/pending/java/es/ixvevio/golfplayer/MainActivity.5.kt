package es.ixvevio.golfplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AuthScreen(vm: PlayerState, notice: (String) -> Unit) {
    // Starts in sign-up mode. Plain remember holds these values across recompositions only, not
    // across activity recreation.
    val signupState = remember { mutableStateOf(true) }
    var signup by signupState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GolfColors.Warm)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 34.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(18.dp))

        Text(
            "GolfPlayer",
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Black,
            fontSize = 32.sp,
            color = GolfColors.Forest,
        )
        Text(
            "Jugadores de tu club",
            textAlign = TextAlign.Center,
            color = GolfColors.Muted,
        )

        Spacer(Modifier.height(34.dp))

        Text(
            if (signup) "Crea tu cuenta" else "Entra en tu club",
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
            color = GolfColors.Bark,
        )
        Text(
            if (signup) "Regístrate con correo y contraseña." else "Accede con tu correo para ver tu campo.",
            textAlign = TextAlign.Center,
            color = GolfColors.Muted,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(Modifier.height(24.dp))

        OutlinedButton(
            onClick = {
                notice("El acceso con Google está preparado en el diseño. Lo conectaremos juntos cuando configuremos las credenciales de Google. Mientras tanto puedes crear tu cuenta con correo y contraseña.")
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(13.dp),
            border = BorderStroke(1.dp, Color(0xFF78C894)),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = GolfColors.Panel, contentColor = GolfColors.Bark),
        ) {
            Text("Continuar con Google", fontWeight = FontWeight.ExtraBold)
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Correo electrónico") },
            placeholder = { Text("tu@correo.com") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
        )

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Contraseña") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            supportingText = { if (signup) Text("Al menos 8 caracteres") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )

        // Disabled while vm.busy is true. The raw field text and the current mode go to
        // authenticate unchanged, so any trimming or validation happens there.
        Button(
            onClick = { vm.authenticate(email, password, signup) },
            enabled = !vm.busy,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GolfColors.Fairway, contentColor = Color.White),
        ) {
            Text(if (signup) "Crear cuenta" else "Entrar", fontWeight = FontWeight.ExtraBold)
        }

        // Nothing is shown when the message is null or blank, which is why clearing it to "" hides
        // the text.
        vm.message?.let {
            if (it.isNotBlank()) Text(it, textAlign = TextAlign.Center, color = Color(0xFFB3261E), modifier = Modifier.padding(top = 12.dp))
        }

        // Switching mode keeps the typed email and password but clears vm.message, so an error
        // from the other mode does not stay on screen.
        TextButton(
            onClick = {
                signup = !signup
                vm.message = ""
            },
        ) {
            Text(if (signup) "Ya tengo cuenta · Entrar" else "Crear una cuenta nueva")
        }

        TextButton(onClick = {
            notice("La recuperación por correo se activará cuando configuremos el envío de emails. Esta versión usa el Supabase local del ordenador.")
        }) {
            Text("¿Has olvidado tu contraseña?", fontSize = 13.sp)
        }

        Spacer(Modifier.height(18.dp))

        OutlinedButton(
            onClick = { vm.explore() },
            modifier = Modifier.fillMaxWidth().padding(bottom = 28.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = GolfColors.Panel, contentColor = GolfColors.Bark),
        ) {
            Text("Explorar jugadores disponibles", fontWeight = FontWeight.ExtraBold)
        }
    }
}

// Options are (id, label) pairs; the chip whose id equals `selected` is shown as selected.
@Composable
fun ChoiceRow(
    options: List<Pair<String, String>>,
    selected: String,
    onChange: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Selection is by id equality. If `selected` matches no id, no chip is highlighted. If two
        // options share an id, both are highlighted.
        options.forEach { (value, label) ->
            val isSelected = selected == value
            // Keyed on onChange and value, so each chip keeps the same click lambda between
            // recompositions until one of them changes.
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
