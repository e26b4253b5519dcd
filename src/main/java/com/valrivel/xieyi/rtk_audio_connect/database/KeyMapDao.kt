/*
 * Room access to key_map_table, with queries that filter by scenario and bud and optionally by
 * click type.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface KeyMapDao {

    /**
     * REPLACE overwrites any row that shares scenario, bud and clickType.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(keyMap: KeyMap)


    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(keyMap: KeyMap)

    @Query("SELECT * FROM key_map_table")
    fun getKeyMaps(): List<KeyMap>?

    @Query("SELECT * FROM key_map_table where scenario=:scenario and bud=:bud")
    fun getKeyMaps(scenario: Byte, bud: Byte): List<KeyMap>?

    @Query("SELECT * FROM key_map_table where scenario=:scenario and bud=:bud and clickType=:clickType")
    fun getKeyMaps(scenario: Byte, bud: Byte, clickType: Int): KeyMap

    /**
     * Only scenario and bud are filtered here, so one row per click type can match, and Room
     * returns just the first.
     */
    @Query("SELECT * FROM key_map_table where scenario=:scenario and bud=:bud")
    fun getKeyMap(scenario: Byte, bud: Byte): KeyMap?


    @Query("DELETE  FROM key_map_table")
    fun deleteAll()

}
