/*
 * Holds a firmware version string, a buffer length and the address range that length spans.
 */
package com.velvemex.mbusracxv3;

public final class MBWBLUE2_P0Update {
    public String FWVersion = "3.43";
    public long FWBufferlen = 0x020000;
    public long FWLowAddr = -0x060000;
    /**
     * Inclusive last address, set once at construction: -0x060000 + 0x020000 - 1 = -0x040001.
     */
    public long FWUprAddr = FWLowAddr + FWBufferlen -1;

    public MBWBLUE2_P0Update() {
    }
}
