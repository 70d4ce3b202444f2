/*
 * The confirm, reject and segment-tick haptics the screens ask for. Compose UI 1.7.6 names only
 * LongPress and TextHandleMove, so these map onto them: a firm press for confirm and reject, the
 * light tick for a keypad digit.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal val HapticFeedbackType.Companion.Confirm: HapticFeedbackType get() = LongPress
internal val HapticFeedbackType.Companion.Reject: HapticFeedbackType get() = LongPress
internal val HapticFeedbackType.Companion.SegmentTick: HapticFeedbackType get() = TextHandleMove
