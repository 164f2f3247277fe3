/*
 * Holds the single Room database for the phonebook and RL100 caches, built lazily and shared
 * across the process through get.
 */
package de.miradex.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Rl100RowEntity::class, Rl100Meta::class, PhonebookRowEntity::class, PhonebookMeta::class],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun rl100Dao(): Rl100Dao
    abstract fun phonebookDao(): PhonebookDao

    companion object {
        /**
         * Volatile so that a database built by one thread is visible to threads that read it
         * outside the lock.
         */
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock means two racing threads build only one
                // instance, and the application context keeps no Activity alive.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "miradex.db",
                )
                    // Cache tables are dropped and rebuilt on schema change.
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
