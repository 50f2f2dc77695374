package es.ixvevio.golfplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Temporary: the screens that the shell calls and other branches write. Each one is deleted here
// when its own file comes into the build.

@Composable
fun TeeBall(color: Color, modifier: Modifier = Modifier) {}
