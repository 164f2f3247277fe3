/*
 * Defines one cached phonebook row: an RL100 code and place with optional phone numbers, indexed
 * on both searched columns.
 */
package de.miradex.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "phonebook_index",
    indices = [Index(value = ["rl100"], name = "idx_pb_rl100"), Index(value = ["ort"], name = "idx_pb_ort")],
)
/**
 * A rowId of 0 lets Room assign a new key on insert.
 */
data class PhonebookRowEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val rl100: String,
    val ort: String,
    val telefon: String?,
    val mobil: String?,
    val fax: String?,
    val basa: String?,
    val langwahl: String?,
    val ortsfunk: String?,
)
