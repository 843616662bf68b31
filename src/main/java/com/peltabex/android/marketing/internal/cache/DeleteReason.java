/*
 * Cache deletion reasons, each carrying a fixed numeric id separate from its ordinal.
 */
package com.peltabex.android.marketing.internal.cache;

public enum DeleteReason {
    Disk_Pressure(1),
    FAILURE(2);

    public final int id;

    DeleteReason(int id) {
        this.id = id;
    }
}
