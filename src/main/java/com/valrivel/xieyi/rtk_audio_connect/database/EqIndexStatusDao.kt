/*
 * Room access to eq_index_status_table, which keeps one EQ status row per device address.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface EqIndexStatusDao {

        /**
         * REPLACE overwrites the existing row for the same address, so insert also works as an
         * upsert.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insert(eqIndexEntity: EqIndexStatusEntity)


        @Update(onConflict = OnConflictStrategy.REPLACE)
        fun update(eqIndexEntity: EqIndexStatusEntity)

        @Query("SELECT * FROM eq_index_status_table WHERE address =:address")
        fun getEqIndex(address: String): EqIndexStatusEntity?

        @Query("SELECT * FROM eq_index_status_table ")
        fun getEqIndexs(): List<EqIndexStatusEntity>

        @Query("DELETE  FROM eq_index_status_table")
        fun deleteAll()

}
