/*
 * Buttons and small inputs. PrimaryButton is filled in its colour (emerald by default),
 * SecondaryButton sits on the raised surface, CircleIconButton is a round icon-only button whose
 * content description names it for accessibility. Segmented shows every option as an equal share
 * of one row, scrolling when a label doesn't fit, and marks the chosen one; SearchField is a
 * single-line field with a clear button.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

@Composable
fun PrimaryButton(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    color: Color = Brand.emerald,
    onClick: () -> Unit,
) {
    Button(
        onClick, modifier.heightIn(min = 50.dp), enabled, RoundedCornerShape(16.dp),
        ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        contentPadding = ButtonPadding,
    ) { ButtonLabel(title, icon) }
}

@Composable
fun SecondaryButton(title: String, modifier: Modifier = Modifier, icon: ImageVector? = null, onClick: () -> Unit) {
    val c = W.c
    Button(
        onClick, modifier.heightIn(min = 50.dp), shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.raised, contentColor = c.text),
        contentPadding = ButtonPadding,
    ) { ButtonLabel(title, icon) }
}

// Narrower than Material's sides, so a label beside other buttons keeps to one line.
private val ButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

@Composable
private fun ButtonLabel(title: String, icon: ImageVector?) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(title, style = WType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun CircleIconButton(icon: ImageVector, contentDescription: String?, size: Dp = 40.dp, onClick: () -> Unit) {
    val c = W.c
    Box(
        Modifier.size(size).clip(CircleShape).background(c.raised).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(size * 0.5f), c.text) }
}

@Composable
fun <T> Segmented(options: List<T>, value: T, label: (T) -> String, modifier: Modifier = Modifier, onSelect: (T) -> Unit) {
    val c = W.c
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.raised)) {
        // Equal shares of the row; when a label is wider than its share, each segment is at least
        // a share wide and the row scrolls.
        val share = (maxWidth - 6.dp - 3.dp * (options.size - 1)) / options.size
        // 12 dp: the segment's padding on both sides of its label.
        val fits = options.all { with(density) { measurer.measure(label(it), WType.subStrong).size.width.toDp() } + 12.dp <= share }
        Row(
            (if (fits) Modifier else Modifier.horizontalScroll(rememberScrollState())).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            options.forEach { option ->
                val on = option == value
                Box(
                    (if (fits) Modifier.weight(1f) else Modifier.widthIn(min = share)).clip(RoundedCornerShape(11.dp))
                        .background(if (on) c.surface else Color.Transparent)
                        .clickable { onSelect(option) }
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(label(option), style = WType.subStrong, color = if (on) c.text else c.secondary, maxLines = 1, softWrap = false) }
            }
        }
    }
}

@Composable
fun SearchField(text: String, onTextChange: (String) -> Unit, placeholder: String) {
    val c = W.c
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.raised).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), c.secondary)
        Box(Modifier.weight(1f)) {
            if (text.isEmpty()) Text(placeholder, style = WType.body, color = c.secondary)
            BasicTextField(
                text, onTextChange, Modifier.fillMaxWidth(),
                textStyle = WType.body.copy(color = c.text), singleLine = true, cursorBrush = SolidColor(Brand.emerald),
            )
        }
        if (text.isNotEmpty()) {
            Icon(Icons.Rounded.Close, "Clear", Modifier.size(18.dp).clickable { onTextChange("") }, c.secondary)
        }
    }
}
