/*
 * Builds an export request from a chosen date range, data types and file format, then asks for
 * confirmation before saving. The confirm dialog lists what the file will contain, using
 * ExportBuilder.sensitiveSummary. Confirming opens the system "create document" picker. The
 * picker's callback passes the chosen URI to store.writeExport in a coroutine. The sheet closes
 * only when that write reports success. All choices are kept with rememberSaveable, so they
 * survive recreation of the screen.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.ExportBuilder
import app.ixverix.da780bj88em3tbvi3ddwc.data.ExportFormat
import app.ixverix.da780bj88em3tbvi3ddwc.data.ExportRequest
import app.ixverix.da780bj88em3tbvi3ddwc.data.ExportType
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import kotlinx.coroutines.launch

@Composable
fun ExportSheet(onDismiss: () -> Unit) {
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // today is the start of the current day. todayDate is the same moment as a LocalDate, used as
    // the reference for range presets and as the date pickers' upper limit.
    val today = DateUtil.startOfDay(DateUtil.now())
    val todayDate = DateUtil.toLocalDate(today)

    var range by rememberSaveable { mutableStateOf(ExportRange.LAST_MONTH) }
    // The custom start defaults to the first day of the current month, and the custom end defaults
    // to today.
    var start by rememberSaveable { mutableStateOf(DateUtil.fromLocalDate(todayDate.withDayOfMonth(1))) }
    var end by rememberSaveable { mutableStateOf(today) }
    var format by rememberSaveable { mutableStateOf(ExportFormat.XLSX) }
    // Selected export types, kept as enum names.
    var sections by rememberSaveable {
        mutableStateOf(ExportType.entries.map { it.name }.toSet())
    }
    var confirm by rememberSaveable { mutableStateOf(false) }

    // The selected range turns today and the custom start and end into the pair (s, e) that the
    // request and the date-order check both use.
    val (s, e) = range.dates(todayDate, DateUtil.toLocalDate(start), DateUtil.toLocalDate(end))
    val request = ExportRequest(
        from = s,
        to = e,
        types = ExportType.entries.filter { it.name in sections }.toSet(),
        format = format,
    )

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(format.mime),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // writeExport returns a Boolean, and a false result leaves the sheet open so the
                // user can try again.
                if (store.writeExport(uri, request)) onDismiss()
            }
        }
    }

    // request.isValid enables or disables the "Next" button, so the confirm step can't start from
    // a request that fails it.
    val canExport = request.isValid

    FormSheet(
        title = "Export data",
        onDismiss = onDismiss,
        saveLabel = "Next",
        canSave = canExport,
        onSave = { confirm = true },
    ) {
        // The error shows whenever the resolved start is after the end, for example a custom From
        // later than To.
        FormSection("Date range", error = if (s.isAfter(e)) "The start date must be on or before the end date." else null) {
            item {
                FormPicker(
                    label = "Range",
                    options = ExportRange.entries,
                    selection = range,
                    labelOf = { it.label },
                    onSelect = { range = it },
                )
            }
            if (range == ExportRange.CUSTOM) {
                item { FormDateRow("From", start, { start = it }, maximum = today) }
                // Both date rows are capped at today, and To cannot go earlier than the current
                // From.
                item { FormDateRow("To", end, { end = it }, maximum = today, minDate = start) }
            }
        }

        FormSection(
            title = "Include",
            footer = "Only records dated inside the range are exported. Bills, assets and goals are exported as they stand today.",
        ) {
            ExportType.entries.forEach { type ->
                item {
                    FormToggle(
                        label = type.label,
                        value = type.name in sections,
                        onChange = { on ->
                            sections = if (on) sections + type.name else sections - type.name
                        },
                    )
                }
            }
        }

        FormSection(
            title = "Format",
            footer = when (format) {
                ExportFormat.CSV -> "One file that opens in Excel or Sheets. Each data type is a separate block."
                ExportFormat.XLSX -> "A real Excel workbook with one sheet per data type and a Rates sheet showing every conversion and its date."
                ExportFormat.PDF -> "A readable summary with totals per currency, the date range and when it was created."
            },
        ) {
            item {
                Segmented(
                    options = ExportFormat.entries,
                    value = format,
                    label = { it.label },
                    onSelect = { format = it },
                )
            }
        }

        FormSection {
            item {
                Text(
                    ".xlsx keeps the original currencies and the exchange rates used",
                    style = MaterialTheme.typography.labelSmall,
                    color = app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W.c.secondary,
                )
            }
        }
    }

    if (confirm) {
        // The summary is recomputed from the current store data and request each time the dialog
        // recomposes.
        val summary = ExportBuilder.sensitiveSummary(store.data, request)
        ConfirmDialog(
            title = "Export these records?",
            message = buildString {
                append("This file will include:\n")
                summary.forEach { append("• ").append(it).append('\n') }
                append("\nAnyone who can open the file can read them.")
            },
            confirm = "Choose where to save",
            destructive = false,
            onConfirm = {
                store.lock.expectExternal()
                try {
                    // CreateDocument takes the suggested file name as its input, so the picker
                    // opens with the name ExportBuilder derives from the request.
                    launcher.launch(ExportBuilder.fileName(request))
                } catch (e: ActivityNotFoundException) {
                    store.showToast(
                        "No file picker is available on this phone, so the export can't be saved.",
                        ToastKind.WARNING,
                    )
                }
            },
            onDismiss = { confirm = false },
        )
    }
}
