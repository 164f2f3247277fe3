/*
 * Defines one cached RL100 row: a code, long name and optional type, region and notes, indexed on
 * the code.
 */
package de.miradex.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "rl100_index",
    indices = [Index(value = ["abkuerzung"], name = "idx_rl100_abk")],
)
data class Rl100RowEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val abkuerzung: String,
    val langname: String,
    val typ: String?,
    val region: String?,
    val notizen: String?,
)
