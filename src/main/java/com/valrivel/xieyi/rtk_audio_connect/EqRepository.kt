/*
 * Turns a stored EQ row into an AudioEq by hex-decoding its saved string and passing the bytes,
 * with the row's sample rate, to the shared EqModelClient. Both methods fall back to an empty
 * AudioEq when decoding yields null, so callers never receive null.
 */
package com.valrivel.xieyi.rtk_audio_connect

import com.valrivel.xieyi.rtk_audio_connect.database.EqIndexEntity
import com.realsil.sdk.bbpro.equalizer.AudioEq
import com.realsil.sdk.bbpro.equalizer.EqModelClient
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DataConverter

object EqRepository {
    fun getCustomizeAudioEq(eqIndexEntity: EqIndexEntity): AudioEq {
        var audioEq: AudioEq? = EqModelClient.getInstance()
            .decodeAudioEq2(
                eqIndexEntity.sampleRate,
                DataConverter.hex2Bytes(eqIndexEntity.customizeEqData)
            )
        if (audioEq == null) audioEq = AudioEq()
        ZLogger.v("activeCustomizeAudioEq: $audioEq")
        return audioEq
    }

    fun getDefaultAudioEq(eqIndexEntity: EqIndexEntity): AudioEq {
        val eqData = DataConverter.hex2Bytes(eqIndexEntity.defaultEqData)
        // Unlike the customized path, a failed hex decode is caught here, before the client is
        // called.
        val audioEq = if (eqData == null) {
            AudioEq()
        } else {
            EqModelClient.getInstance().decodeAudioEq2(
                eqIndexEntity.sampleRate,
                eqData
            ) ?: AudioEq()
        }
        ZLogger.v("activeDefaultAudioEq: $audioEq")
        return audioEq
    }
}
