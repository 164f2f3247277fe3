// Stand-in for the station-plan host's PDFs, for the tests and the start example only (not part of
// the app): a small valid one-page PDF (A4 landscape) naming the station and sketching its tracks.
package de.miradex.stubs

import java.io.ByteArrayOutputStream

/** A PDF for station [code] ([name], [region]); text is Latin-1 (WinAnsi), so umlauts show. */
fun stationPlanPdf(code: String, name: String, region: String): ByteArray {
    fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    fun text(size: Int, x: Int, y: Int, s: String) = "BT /F1 $size Tf $x $y Td (${esc(s)}) Tj ET\n"
    val tracks = 4 + code.length // more letters, more tracks: 6 for FF, 7 for FFS
    val content = buildString {
        append(text(22, 40, 545, "Bahnhofsplan $name"))
        append(text(12, 40, 525, "RL100: $code   Region: $region"))
        append("0.5 w 30 60 782 450 re S\n")
        for (i in 0 until tracks) {
            val y = 480 - i * (400 / tracks)
            append("2 w 60 $y m 780 $y l S\n")
            append(text(9, 64, y + 4, "Gleis ${i + 1}"))
            if (i % 2 == 1) append("0.8 g 220 ${y + 6} 420 ${400 / tracks - 12} re f 0 g\n")
        }
        append(text(8, 40, 40, "Testplan des MiraDex-Stub-Servers - kein amtliches Dokument"))
    }.toByteArray(Charsets.ISO_8859_1)
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        null,
        "<< /Title (${esc("Bahnhofsplan $code")}) /Producer (MiraDex stub server) >>",
    )
    val out = ByteArrayOutputStream()
    fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    put("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
    val offsets = objects.mapIndexed { i, obj ->
        out.size().also {
            put("${i + 1} 0 obj\n")
            if (obj != null) put(obj) else {
                put("<< /Length ${content.size} >>\nstream\n")
                out.write(content)
                put("\nendstream")
            }
            put("\nendobj\n")
        }
    }
    val xref = out.size()
    put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { put("%010d 00000 n \n".format(it)) }
    put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R /Info ${objects.size} 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}
