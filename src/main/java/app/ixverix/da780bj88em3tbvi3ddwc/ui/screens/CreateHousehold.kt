/*
 * Creates a household named from the UI text state, trimmed of surrounding whitespace.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

internal suspend fun createHousehold(cloud: CloudSync, name: MutableState<String>): CloudResult<Unit> {
    // Blank input is sent as an empty string.
    return cloud.createHousehold(name.value.trim())
}
