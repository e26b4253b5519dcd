/*
 * Declares the app's Room database over the key map and EQ tables and hands out one shared
 * instance, which is built on the first request.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [KeyMap::class, EqIndexEntity::class, EqIndexStatusEntity::class],
    version = 1,
    exportSchema = false
)
abstract class MyRoomDatabase : RoomDatabase() {
    abstract fun keyMapDao(): KeyMapDao
    abstract fun eqIndexDao(): EqIndexDao
    abstract fun eqIndexStatusDao(): EqIndexStatusDao

    companion object {
        /**
         * Volatile makes a newly stored instance visible to other threads, so the unlocked read in
         * getDatabase can see it.
         */
        @Volatile
        private var INSTANCE: MyRoomDatabase? = null

        fun getDatabase(context: Context?): MyRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built the instance while this one waited for the lock.
                INSTANCE?.let { return it }
                // A context is needed only for the first build. Once the instance exists, a null
                // context is accepted.
                if (context == null)  throw NullPointerException();
                Room.databaseBuilder(
                    context.applicationContext,
                    MyRoomDatabase::class.java,
                    "audioconnect_database_12"
                ).build().apply {
                    INSTANCE = this
                }
            }
        }
    }
}
