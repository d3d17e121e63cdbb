/* Stand-in for the AnyThink ad SDK (not served): an ad's load info: how its impression counts (A: 2 timed, 3 on demand) and after how long (B, ms). */
package com.anythink.core.common.e;

public class k {
    private final int impressionType;
    private final long impressionDelay;

    public k(int impressionType, long impressionDelay) {
        this.impressionType = impressionType;
        this.impressionDelay = impressionDelay;
    }

    public int A() {
        return impressionType;
    }

    public long B() {
        return impressionDelay;
    }
}
