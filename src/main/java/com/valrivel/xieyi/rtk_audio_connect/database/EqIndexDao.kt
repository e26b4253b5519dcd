/*
 * Room access methods for eq_index_table, whose rows are keyed by device address, mode and EQ
 * index. List queries come back sorted by eqIndex, and the single-row lookups return null when
 * nothing matches.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface EqIndexDao {

    /**
     * REPLACE removes any row with the same address, mode and eqIndex before inserting, so insert
     * works as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(eqIndexEntity: EqIndexEntity)


    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(eqIndexEntity: EqIndexEntity)

    @Query("SELECT * FROM eq_index_table WHERE address =:address ORDER BY eqIndex")
    fun getEqIndexs(address: String): List<EqIndexEntity>


    @Query("SELECT * FROM eq_index_table WHERE address =:address and mode=:mode ORDER BY eqIndex")
    fun getEqIndexs(address: String, mode: Int): List<EqIndexEntity>

    /**
     * Mode is left out of this filter, so several rows in different modes can match, and Room then
     * returns only the first.
     */
    @Query("SELECT * FROM eq_index_table WHERE address =:address and eqIndex=:index and sampleRate=:sampleRate")
    fun getEqIndex(address: String, index: Int, sampleRate: Byte): EqIndexEntity?

    @Query("SELECT * FROM eq_index_table WHERE address =:address and eqIndex=:index and mode=:mode")
    fun getEqIndex(address: String, mode: Int, index: Int): EqIndexEntity?

    @Query("SELECT * FROM eq_index_table WHERE address =:address and eqIndex=:index")
    fun getEqIndex(address: String, index: Int): EqIndexEntity?

    @Query("DELETE  FROM eq_index_table")
    fun deleteAll()
}
