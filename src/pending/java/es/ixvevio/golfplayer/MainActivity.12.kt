package es.ixvevio.golfplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt


/* ───────────────────────────────────────────── Tarjeta ─── */

/** Ficha del jugador. */
@Composable
fun CardScreen(vm: PlayerState, notice: (String) -> Unit) {
    val p = vm.profile
    // Scroll is applied before padding, so the 24 dp inset scrolls with the content instead of
    // staying fixed.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(19.dp),
        horizontalAlignment = Alignment.Start) {
        Eyebrow("Tu espacio")
        Heading("Perfil")

        Surface(shape = RoundedCornerShape(27.dp), color = Forest) {
            profileContent(p, vm)
        }

        // Búsqueda de amigos para solicitudes (no toca el caso guest/local).
        if (!vm.guest) {
            // Keyed on the session id, so the friend list refreshes on first composition and again
            // whenever the id changes, including to or from null.
            LaunchedEffect(vm.repo.session?.id) { vm.friends.refresh() }
            OutlinedButton(onClick = { profileAction(vm) }, modifier = Modifier.fillMaxWidth()) {
                Text("Buscar amigos por correo")
            }
        }

        // Preferencias visibles: sexo y color preferido de barras.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any category other than exactly "men" or "women", in any other spelling or case,
            // shows as unset.
            Text(
                when (p.ratingCategory) { "men" -> "Hombre"; "women" -> "Mujer"; else -> "Sexo sin indicar" },
                Modifier.weight(1f),
                color = Muted,
                fontSize = 13.sp,
            )
            // option() and parseColor run only after valid() passes. parseColor throws
            // IllegalArgumentException on a colour string it cannot read.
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

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { bagAction1(vm) }, modifier = Modifier.weight(1f)) {
                Text("Hándicap oficial")
            }
            OutlinedButton(onClick = { bagAction2(vm) }, modifier = Modifier.weight(1f)) {
                Text("Leer bolsa con IA")
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("Tu bolsa", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { bagTextAction(vm) }) { Text("Escribir") }
        }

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
                        // Putters show no carry or total rows. A missing distance shows a dash
                        // instead of a number.
                        if (c.kind != "putter") {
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
                        // This depends only on rolloutEstimate and not on the club kind, so it can
                        // appear on a putter too.
                        if (c.rolloutEstimate != null) {
                            Text("Total estimado", color = Muted, fontSize = 11.sp)
                        }
                        // Only the presence of a tag is shown, never its id.
                        c.nfcTagId?.let { Text("NFC asignada", color = Forest, fontSize = 11.sp) }
                    }
                }
                // A lone club in the last row still takes half the width, because each missing
                // slot gets a weighted spacer. With 5 clubs the chunks are 2, 2 and 1, so only the
                // last row adds one spacer.
                repeat(2 - pair.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) { summaryContent(p, vm) }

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
                onClick = { deleteAction(vm) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Eliminar cuenta") }
        }

        TestRecordResetControls(vm, notice)

        TextButton(onClick = { resetAction(vm) }, Modifier.fillMaxWidth()) {
            resetContent(vm)
        }
    }
}

// Palette
