package de.miradex.app.data.model

import java.util.UUID

/** Anhang am PZB-Eintrag. `localPath` zeigt auf die lokale Datei. */
data class PZBAttachment(
    val id: String = UUID.randomUUID().toString(),
    val kind: String = "photo",
    val mimeType: String = "image/jpeg",
    val displayName: String = "",
    val localPath: String = "",
) {
    /**
     * Matches "pdf" anywhere in the type, so "application/pdf" counts; an empty mimeType is
     * neither PDF nor image.
     */
    val isPdf: Boolean get() = mimeType.contains("pdf")
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
