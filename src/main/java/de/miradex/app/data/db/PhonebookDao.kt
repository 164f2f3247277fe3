/*
 * Gives Room access to the phonebook cache. The row table can be emptied with clear and refilled
 * with insertAll. The single meta row with id 0 is upserted, then read once or watched as a Flow.
 * Rows are read by LIKE patterns on the RL100 code and place name, or all at once in RL100 order.
 */
package de.miradex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhonebookDao {
    @Query("DELETE FROM phonebook_index")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<PhonebookRowEntity>)

    /**
     * The id defaults to 0, so REPLACE overwrites the one row that metaOnce and metaFlow read.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMeta(meta: PhonebookMeta)

    @Query("SELECT * FROM phonebook_meta WHERE id = 0 LIMIT 1")
    suspend fun metaOnce(): PhonebookMeta?

    @Query("SELECT * FROM phonebook_meta WHERE id = 0 LIMIT 1")
    fun metaFlow(): Flow<PhonebookMeta?>

    /** Substring match on RL100 + Ort, exact-RL100 hits floated to the top. */
    @Query(
        """
        SELECT * FROM phonebook_index
        WHERE rl100 LIKE :exact COLLATE NOCASE
           OR rl100 LIKE :prefix COLLATE NOCASE
           OR rl100 LIKE :contains COLLATE NOCASE
           OR ort LIKE :contains COLLATE NOCASE
        ORDER BY
          CASE WHEN rl100 LIKE :exact COLLATE NOCASE THEN 0
               WHEN rl100 LIKE :prefix COLLATE NOCASE THEN 1
               ELSE 2 END ASC,
          rl100 ASC
        LIMIT :limit
        """,
    )
    /**
     * Callers pass the LIKE patterns ready-made. For example, exact "ab", prefix "ab%" and
     * contains "%ab%" put RL100 "AB" first and "ABC" second, then "XAB" or a match on Ort third.
     * Each group is sorted by RL100.
     */
    suspend fun searchRanked(
        exact: String,
        prefix: String,
        contains: String,
        limit: Int,
    ): List<PhonebookRowEntity>

    /** Simpler match on RL100 + Ort, ordered by RL100 only. */
    @Query(
        """
        SELECT * FROM phonebook_index
        WHERE rl100 LIKE :q COLLATE NOCASE OR ort LIKE :q COLLATE NOCASE
        ORDER BY rl100 ASC LIMIT :limit
        """,
    )
    suspend fun search(q: String, limit: Int): List<PhonebookRowEntity>

    @Query("SELECT * FROM phonebook_index ORDER BY rl100 ASC LIMIT :limit")
    suspend fun all(limit: Int): List<PhonebookRowEntity>

    /** All rows, no LIMIT. */
    @Query("SELECT * FROM phonebook_index ORDER BY rl100 ASC")
    suspend fun allUnlimited(): List<PhonebookRowEntity>
}
