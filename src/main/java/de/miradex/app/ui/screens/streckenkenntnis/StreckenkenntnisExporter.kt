/*
 * Builds a one-table PDF report of the given items and hands it to the system share chooser.
 * exportAndShare runs on the IO dispatcher, rejects an empty list, calls buildPdf and wraps the
 * resulting cache file in a FileProvider content URI for an ACTION_SEND intent. buildPdf sorts the
 * items and draws a title, a subtitle and a header row, then one or two text lines per item onto
 * A4 pages. It starts a new page, with the header repeated, whenever the next line would cross the
 * bottom margin. truncate shortens cell text so it fits its column.
 */
package de.miradex.app.ui.screens.streckenkenntnis

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import de.miradex.app.data.model.StreckenkenntnisItem
import de.miradex.app.data.model.StreckenkenntnisKind
import de.miradex.app.data.model.StreckenkenntnisSettings
import de.miradex.app.data.model.StreckenkenntnisStatus
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF-Export der Streckenkenntnis (Tabelle mit Status, Bezeichnung, DS100, Typ, Gültig bis).
 *
 * Verwendet [PdfDocument] aus dem Android-SDK — keine zusätzlichen Dependencies nötig.
 */
object StreckenkenntnisExporter {

    /**
     * Returns true only if the PDF was written and startActivity did not throw. An empty list or
     * an exception in either stage is swallowed by runCatching and returned as false, not
     * rethrown.
     */
    suspend fun exportAndShare(
        context: Context,
        items: List<StreckenkenntnisItem>,
        settings: StreckenkenntnisSettings
    ): Boolean = withContext(Dispatchers.IO) {
        if (items.isEmpty()) return@withContext false
        val file = runCatching { buildPdf(context, items, settings) }.getOrNull()
            ?: return@withContext false
        runCatching {
            // getUriForFile throws if no provider with this authority serves the export folder,
            // and that also ends as false.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Streckenkenntnis")
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Streckenkenntnis teilen"))
        }.isSuccess
    }

    private fun buildPdf(
        context: Context,
        items: List<StreckenkenntnisItem>,
        settings: StreckenkenntnisSettings
    ): File {
        val pdf = PdfDocument()

        // A4 in Punkten (72 dpi)
        val pageWidth = 595
        val pageHeight = 842
        val marginLeft = 40f
        val marginRight = 40f
        val marginTop = 60f
        val marginBottom = 40f
        // 595 - 40 - 40 = 515 points of usable width.
        val contentWidth = pageWidth - marginLeft - marginRight

        val titlePaint = Paint().apply {
            isAntiAlias = true
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val subtitlePaint = Paint().apply {
            isAntiAlias = true
            textSize = 10f
            color = 0xFF6C6C70.toInt()
        }
        val headerPaint = Paint().apply {
            isAntiAlias = true
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            color = Color.BLACK
        }
        val cellPaint = Paint().apply {
            isAntiAlias = true
            textSize = 10f
            color = Color.BLACK
        }
        val cellPaintMuted = Paint(cellPaint).apply { color = 0xFF6C6C70.toInt() }
        val rulePaint = Paint().apply {
            isAntiAlias = true
            color = 0xFFE5E5EA.toInt()
            strokeWidth = 0.5f
        }

        // Feste Spaltenbreiten; die Bezeichnung erhält den Rest der Inhaltsbreite
        val colStatusW = 60f
        val colDs100W = 60f
        val colTypW = 70f
        val colGueltigW = 110f
        // 515 - 60 - 60 - 70 - 110 = 215 points for the name column.
        val colNameW = contentWidth - colStatusW - colDs100W - colTypW - colGueltigW

        val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
        val nowLabel = dateFmt.format(Date())
        // Items with a higher status ordinal come first, then those with the earliest computed
        // expiry. Items without an expiry map to Long.MAX_VALUE and sort last within their status.
        // Title, compared case-insensitively, breaks remaining ties.
        val sorted = items.sortedWith(
            compareBy(
                { -it.status(settings, settings.warningThresholdDays).ordinal },
                { it.computedGueltigBisMillis(settings) ?: Long.MAX_VALUE },
                { it.displayTitle.lowercase() }
            )
        )

        var pageIndex = 1
        var page = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex).create())
        // canvas and y are vars captured by drawTableHeader, so after a page break the header is
        // drawn on the new page at the current y.
        var canvas: Canvas = page.canvas
        var y = marginTop

        // Header-Zeile der Tabelle
        fun drawTableHeader() {
            // Header labels use the same x offsets as the row cells. The header advances y by 16
            // points: 6 down to the rule, then 10 to the first row baseline.
            var x = marginLeft
            canvas.drawText("Status", x, y, headerPaint)
            x += colStatusW
            canvas.drawText("Bezeichnung", x, y, headerPaint)
            x += colNameW
            canvas.drawText("DS100", x, y, headerPaint)
            x += colDs100W
            canvas.drawText("Typ", x, y, headerPaint)
            x += colTypW
            canvas.drawText("Gültig bis", x, y, headerPaint)
            y += 6f
            canvas.drawLine(marginLeft, y, pageWidth - marginRight, y, rulePaint)
            y += 10f
        }

        // y is a text baseline. The title sits at 60, the subtitle at 78, the header at 102 and
        // the first row at 118.
        canvas.drawText("Streckenkenntnis", marginLeft, y, titlePaint)
        y += 18f
        canvas.drawText(
            "Stand: $nowLabel · ${items.size} Einträge · Warnschwelle ${settings.warningThresholdDays} Tage",
            marginLeft,
            y,
            subtitlePaint
        )
        y += 24f
        drawTableHeader()

        for (item in sorted) {
            val rowHeight = 14f
            // The limit is 842 - 40 = 802. A 14-point row whose baseline would pass it is moved to
            // a fresh page that starts at 60 with its own header.
            if (y + rowHeight > pageHeight - marginBottom) {
                pdf.finishPage(page)
                pageIndex += 1
                page = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex).create())
                canvas = page.canvas
                y = marginTop
                drawTableHeader()
            }
            val status = item.status(settings, settings.warningThresholdDays)
            val statusLabel = when (status) {
                StreckenkenntnisStatus.OK -> "OK"
                StreckenkenntnisStatus.EXPIRING_SOON -> "Läuft ab"
                StreckenkenntnisStatus.EXPIRED -> "Abgelaufen"
            }
            val statusColor = when (status) {
                StreckenkenntnisStatus.OK -> 0xFF34C759.toInt()
                StreckenkenntnisStatus.EXPIRING_SOON -> 0xFFFF9500.toInt()
                StreckenkenntnisStatus.EXPIRED -> 0xFFFF3B30.toInt()
            }
            val statusPaint = Paint(cellPaint).apply { color = statusColor }
            val typLabel = when (item.kind) {
                StreckenkenntnisKind.STRECKE -> "Strecke"
                StreckenkenntnisKind.OERTLICHKEIT -> "Örtlich."
            }
            // With a date and 12 remaining days the text becomes the date plus " (12 T)", and -3
            // days gives " (3 T überfällig)". A date without a day count is shown alone. A missing
            // date shows "—".
            val gueltigText = item.gueltigBisDisplay(settings)?.let { bis ->
                bis + (item.daysRemaining(settings)?.let { days ->
                    if (days >= 0) " ($days T)" else " (${-days} T überfällig)"
                } ?: "")
            } ?: "—"

            var x = marginLeft
            canvas.drawText(statusLabel, x, y, statusPaint)
            x += colStatusW
            // The 8-point reserve (207 of 215) keeps long titles from touching the DS100 column.
            canvas.drawText(truncate(item.displayTitle, cellPaint, colNameW - 8f), x, y, cellPaint)
            x += colNameW
            canvas.drawText(item.ds100 ?: "—", x, y, cellPaintMuted)
            x += colDs100W
            canvas.drawText(typLabel, x, y, cellPaintMuted)
            x += colTypW
            canvas.drawText(gueltigText, x, y, cellPaintMuted)
            y += rowHeight

            // Von/Nach in zweiter Zeile, grau (nur bei Strecken)
            val subline = buildList {
                item.startName?.let { add("von $it") }
                item.endName?.let { add("nach $it") }
            }.joinToString(", ")
            // The second line is drawn only for STRECKE items that have at least a start or an end
            // name.
            if (subline.isNotEmpty() && item.kind == StreckenkenntnisKind.STRECKE) {
                // The same page-break steps as for the main row, checked against the 12-point
                // height of the second line.
                if (y + 12f > pageHeight - marginBottom) {
                    pdf.finishPage(page)
                    pageIndex += 1
                    page = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex).create())
                    canvas = page.canvas
                    y = marginTop
                    drawTableHeader()
                }
                // The second line spans from the name column to the right margin: 515 - 60 - 8 =
                // 447 points.
                canvas.drawText(
                    truncate(subline, cellPaintMuted, contentWidth - colStatusW - 8f),
                    marginLeft + colStatusW,
                    y,
                    cellPaintMuted
                )
                y += 12f
            }
            // Trennlinie
            canvas.drawLine(marginLeft, y - 2f, pageWidth - marginRight, y - 2f, rulePaint)
            // The rule above is drawn 2 points above the current y, and this step moves the next
            // baseline 2 points further. An item therefore takes 16 points, or 28 with a second
            // line.
            y += 2f
        }

        // The footer is drawn only here, so only the last page gets a page number.
        canvas.drawText("Seite $pageIndex · erzeugt mit Tf-Tools", marginLeft, pageHeight - 20f, subtitlePaint)
        pdf.finishPage(page)

        // The timestamped name keeps separate exports in the cache subfolder from overwriting each
        // other.
        val targetDir = File(context.cacheDir, "strecken_exports").apply { mkdirs() }
        val file = File(
            targetDir,
            "streckenkenntnis_${System.currentTimeMillis()}.pdf"
        )
        // The finally block closes the PdfDocument even if writing fails. The exception still
        // propagates to exportAndShare's runCatching.
        try {
            FileOutputStream(file).use { out -> pdf.writeTo(out) }
        } finally {
            pdf.close()
        }
        return file
    }

    /** Kürzt [text] so, dass es in [maxWidth] Pixel passt. Hängt "…" an. */
    private fun truncate(text: String, paint: Paint, maxWidth: Float): String {
        // Text that already fits is returned unchanged, without the ellipsis.
        if (paint.measureText(text) <= maxWidth) return text
        val ellipsis = "…"
        var lo = 0
        var hi = text.length
        while (lo < hi) {
            // This is a binary search for the longest prefix whose text plus "…" fits in maxWidth.
            // The upper-biased mid ensures each loop changes lo or hi. For example, with lo=0 and
            // hi=1, mid is 1, not 0. If even "…" alone does not fit, lo stays 0.
            val mid = (lo + hi + 1) / 2
            if (paint.measureText(text.substring(0, mid) + ellipsis) <= maxWidth) {
                lo = mid
            } else {
                hi = mid - 1
            }
        }
        // The result is at most a prefix plus "…"; a 0-length prefix yields "…" alone.
        return text.substring(0, lo) + ellipsis
    }
}
