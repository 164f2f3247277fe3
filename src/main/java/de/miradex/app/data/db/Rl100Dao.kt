/*
 * Gives Room access to the RL100 cache. Rows are emptied with clear and refilled with insertAll. A
 * single meta row with id 0 is upserted, then read once or watched as a Flow. Rows are looked up
 * by exact code or by LIKE patterns.
 */
package de.miradex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface Rl100Dao {
    @Query("DELETE FROM rl100_index")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<Rl100RowEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMeta(meta: Rl100Meta)

    @Query("SELECT * FROM rl100_meta WHERE id = 0 LIMIT 1")
    suspend fun metaOnce(): Rl100Meta?

    @Query("SELECT * FROM rl100_meta WHERE id = 0 LIMIT 1")
    fun metaFlow(): Flow<Rl100Meta?>

    /**
     * This is an exact comparison that ignores case, so "abc" finds "ABC". It returns null when no
     * row matches and only the first row when several do.
     */
    @Query("SELECT * FROM rl100_index WHERE abkuerzung = :abk COLLATE NOCASE LIMIT 1")
    suspend fun byAbk(abk: String): Rl100RowEntity?

    /** Case-insensitive match on abkuerzung, langname, region and typ. */
    @Query(
        """
        SELECT * FROM rl100_index
        WHERE abkuerzung LIKE :q COLLATE NOCASE
           OR langname LIKE :q COLLATE NOCASE
           OR region LIKE :q COLLATE NOCASE
           OR typ LIKE :q COLLATE NOCASE
        ORDER BY abkuerzung ASC
        LIMIT :limit
        """,
    )
    suspend fun search(q: String, limit: Int): List<Rl100RowEntity>

    /**
     * Restricted search — matches abkuerzung-prefix, typ or region,
     * but not langname.
     */
    @Query(
        """
        SELECT * FROM rl100_index
        WHERE (abkuerzung LIKE :q COLLATE NOCASE || '%')
           OR (typ LIKE :q COLLATE NOCASE)
           OR (region LIKE :q COLLATE NOCASE)
        ORDER BY abkuerzung ASC
        LIMIT :limit
        """,
    )
    /**
     * The pattern gets '%' appended only for abkuerzung, so q "AB" matches "ABC" by prefix, while
     * typ and region must match q as given.
     */
    suspend fun searchStations(q: String, limit: Int): List<Rl100RowEntity>

    @Query("SELECT * FROM rl100_index ORDER BY abkuerzung ASC LIMIT :limit")
    suspend fun all(limit: Int): List<Rl100RowEntity>
}
