/*
 * Stores one EQ slot per address, mode and eqIndex, with its sample rate and hex-encoded default
 * and customized EQ data.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import androidx.room.Entity

@Entity(tableName = "eq_index_table", primaryKeys = ["address","mode","eqIndex"])
data class EqIndexEntity(
    var address:String,
    var mode:Int,
    var eqIndex:Int,
    var nickName:String,
    var sampleRate: Byte,
    var defaultEqData:String,
    var customizeEqData:String
)
