package com.velvemex.mbusracxv3;

import java.util.Arrays;

/**
 * Placeholder: the firmware image is data this project does not have. Page 1 is 8192 words of
 * erased flash (0xFFFFFFFF), a quarter of MBWBLUE2_P0Update.FWBufferlen as MBWBLUE indexes it.
 */
public final class MBWBLUE2_P1Update {
    public int[] FWCode = new int[8192];

    public MBWBLUE2_P1Update() {
        Arrays.fill(FWCode, 0xFFFFFFFF);
    }
}
