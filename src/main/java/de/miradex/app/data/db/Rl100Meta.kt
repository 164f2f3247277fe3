package de.miradex.app.data.db

import androidx.room.Entity

/** Metadata row of the RL100 cache. */
@Entity(
    tableName = "rl100_meta",
    primaryKeys = ["id"],
)
/**
 * id defaults to 0, the only row the DAO reads.
 */
data class Rl100Meta(
    val id: Int = 0,
    val version: Int,
    val totalEntries: Int,
    val publishedTs: Double?,
)
