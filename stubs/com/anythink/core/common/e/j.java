/* Stand-in for the AnyThink ad SDK (not served): a shown ad's info; j is its format (4: shown over any activity), l its load info. */
package com.anythink.core.common.e;

public class j {
    public int j;
    public k l;
}
