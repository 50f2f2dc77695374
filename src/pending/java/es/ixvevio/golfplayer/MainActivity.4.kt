package es.ixvevio.golfplayer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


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
    // Without a subtitle the spacer is also skipped, leaving no gap under the title.
    if (subtitle != null) {
        Spacer(Modifier.height(9.dp))
        Text(subtitle, color = Muted, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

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

@Composable
fun Info(text: String) {
    // Blank or whitespace-only text renders nothing, so callers can pass an empty message without
    // leaving an empty tinted box.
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

@Composable
fun Field(
    value: String,
    change: (String) -> Unit,
    label: String,
    type: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first and fillMaxWidth is always added after it, so this
    // field always fills its width. The keyboard type only picks the on-screen keyboard; it does
    // not filter what gets typed.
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
