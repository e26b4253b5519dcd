/*
 * Holds one address's EQ state: an enabled flag, a count, an entry index and the list of index
 * entities. All of these are public mutable fields filled by the constructor.
 */
package com.valrivel.xieyi.rtk_audio_connect;

import com.valrivel.xieyi.rtk_audio_connect.database.EqIndexEntity;

import java.util.List;

public class EqIndexWrapper {
    public String addr;
    public boolean eqEnabled;
    public int eqNum;
    public int entryIndex;
    public List<EqIndexEntity> eqIndexEntities;

    public EqIndexWrapper(String addr, boolean eqEnabled, int eqNum, int entryIndex, List<EqIndexEntity> eqIndexEntities) {
        this.addr = addr;
        this.eqEnabled = eqEnabled;
        this.eqNum = eqNum;
        this.entryIndex = entryIndex;
        this.eqIndexEntities = eqIndexEntities;
    }


}
