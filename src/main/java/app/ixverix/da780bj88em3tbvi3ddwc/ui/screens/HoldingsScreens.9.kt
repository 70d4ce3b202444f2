/*
 * Renders the holding form's share-percentage slider and supplies one-line setters that write list
 * and form values into Compose state holders. The slider reads its position through sharePercent
 * and writes back into the same MutableFloatState it was given, so the label and thumb recompose
 * from one shared value. Each setter takes the state holder and the new value, so String, enum,
 * Float and Long fields are all updated the same way.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WColors
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

// Share-percentage slider used in the holding form; values snap to whole percents.
@Composable
private fun ShareSlider(pct: MutableFloatState, colors: WColors) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row {
            Text("Your share", color = colors.text, style = WType.body, modifier = Modifier.weight(1f))
            // The label truncates with toInt, so a stored 57.0 shows as "57%".
            Text("${sharePercent(pct).toInt()}%", color = colors.secondary, style = WType.body)
        }
        // onValueChange truncates toward zero: a drag landing at 42.9 stores 42.0. Because the
        // range starts at 1, the stored value stays within 1 to 100.
        Slider(
            value = sharePercent(pct),
            onValueChange = { pct.floatValue = it.toInt().toFloat() },
            valueRange = 1f..100f,
            colors = SliderDefaults.colors(
                thumbColor = Brand.Emerald,
                activeTrackColor = Brand.Emerald,
                inactiveTrackColor = colors.raised,
            ),
        )
    }
}

// State setters used by the holdings list and the holding form.
private fun setListQuery(state: MutableState<String>, value: String) { state.value = value }
/**
 * Each setter replaces the held value outright, so composables reading that state recompose with
 * the new value.
 */
private fun setListSortKey(state: MutableState<String>, value: String) { state.value = value }
private fun setKind(state: MutableState<HoldingKind>, value: HoldingKind) { state.value = value }
private fun setName(state: MutableState<String>, value: String) { state.value = value }
private fun setSymbol(state: MutableState<String>, value: String) { state.value = value }
private fun setAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setCurrency(state: MutableState<CurrencyCode>, value: CurrencyCode) { state.value = value }
/**
 * Unlike the slider, this stores the value exactly as given, without truncation; 33.5 stays 33.5.
 */
private fun setSharePercent(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setOwner(state: MutableState<OwnerScope>, value: OwnerScope) { state.value = value }
private fun setAccount(state: MutableState<String>, value: String) { state.value = value }
/**
 * Units and cost basis are held as whole Long values in MutableLongState, not as text.
 */
private fun setUnits(state: MutableLongState, value: Long) { state.longValue = value }
private fun setPriceText(state: MutableState<String>, value: String) { state.value = value }
private fun setCostBasis(state: MutableLongState, value: Long) { state.longValue = value }
private fun setNote(state: MutableState<String>, value: String) { state.value = value }
