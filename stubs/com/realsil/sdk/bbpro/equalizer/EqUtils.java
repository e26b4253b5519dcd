// Stand-in for Realtek's bbpro SDK: EqUtils.
package com.realsil.sdk.bbpro.equalizer;

import java.util.ArrayList;
import java.util.List;

public class EqUtils {
    /** One mode-0 EqIndex per set bit, the bit number being the index. */
    public static List<EqIndex> getSupportedIndexs(int bits) {
        List<EqIndex> indexes = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            if ((bits >> i & 1) == 1) {
                indexes.add(new EqIndex(0, i));
            }
        }
        return indexes;
    }
}
