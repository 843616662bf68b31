/*
 * Builds a JSON array text of asset deletion results, one object per put call, for debug
 * reporting. The firstVal flag decides whether a comma goes before the next object, so entries
 * stay separated no matter how many are added.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.mediation.util.StringUtil;

public class DebugDeletionReport {
    /**
     * True until the first entry is written, so only later entries get a leading comma.
     */
    private boolean firstVal;
    private StringBuilder sb;

    public DebugDeletionReport() {
        firstVal = true;
        sb = new StringBuilder("[");
    }

    /**
     * Priority status is written as a quoted string, deletion status as 1 or 0, and the timestamp
     * as a bare number.
     */
    public void put(@NonNull final Asset asset, final int status, final boolean isDeleted, final long timestamp) {
        if (firstVal) {
            firstVal = false;
        } else {
            sb.append(",");
        }
        sb.append("{")
            .append("\"file_name\":\"")
            .append(asset.file)
            .append("\",")
            .append("\"serve_id\":\"")
            .append(StringUtil.join(asset.serveIds, ","))
            .append("\",")
            .append("\"priority_status\":\"")
            .append(status)
            .append("\",")
            .append("\"deletion_Status\":")
            .append(isDeleted ? 1 : 0)
            .append(",")
            .append("\"deletion_timestamp\":")
            .append(timestamp)
            .append("}");
    }

    @Override
    public String toString() {
        // The closing bracket is added to the copy only, so later calls and entries stay valid.
        return sb.toString() + "]";
    }
}
