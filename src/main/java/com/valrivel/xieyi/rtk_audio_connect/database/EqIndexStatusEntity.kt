/*
 * Keeps one EQ status record per device address, with an entry number and an entry index for
 * normal mode and a second pair for gaming mode.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "eq_index_status_table")
data class EqIndexStatusEntity(
    @PrimaryKey
    var address: String,
    var eqState: Byte,
    var eqEntryNumber: Int,
    var eqEntryIndex: Int,
    var gamingModeEqEntryNumber: Int,
    var gamingModeEqEntryIndex: Int
)
