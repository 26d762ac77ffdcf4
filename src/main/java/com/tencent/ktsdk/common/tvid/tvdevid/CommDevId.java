/*
 * Holds the device-wide id and its seq, turns them into one pipe-separated line for the MediaStore
 * layer and parses the line back. It borrows AppDevId.nonNull, so serialize, equals and hashCode
 * all treat null and "" alike.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.text.TextUtils;

/**
 * The device-wide TV device id and its seq, kept as one line "comm_devid|comm_devid_seq". A bare
 * id (the 3.3-3.8 file) reads with an empty seq.
 */
public class CommDevId {
    private static final String SEPARATOR = "|";

    String commDevId = "";
    String commDevIdSeq = "";

    public String serialize() {
        // Always exactly one separator: id "c" with a null seq gives "c|", which deserialize reads
        // back as id "c" with an empty seq.
        return AppDevId.nonNull(commDevId) + SEPARATOR + AppDevId.nonNull(commDevIdSeq);
    }

    /**
     * null for null or empty text, or when the id part is empty.
     */
    public static CommDevId deserialize(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Limit -1 keeps a trailing empty seq; a bare "c" gives a single part, so the seq falls
        // back to "" below.
        String[] parts = data.trim().split("\\|", -1);
        // A line such as "|7" has a seq but no id and yields null.
        if (TextUtils.isEmpty(parts[0])) {
            return null;
        }
        CommDevId devId = new CommDevId();
        devId.commDevId = parts[0];
        devId.commDevIdSeq = parts.length > 1 ? parts[1] : "";
        return devId;
    }

    /**
     * Field by field; null and "" count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommDevId)) {
            return false;
        }
        CommDevId other = (CommDevId) o;
        return AppDevId.nonNull(commDevId).equals(AppDevId.nonNull(other.commDevId))
                && AppDevId.nonNull(commDevIdSeq).equals(AppDevId.nonNull(other.commDevIdSeq));
    }

    @Override
    public int hashCode() {
        // Consistent with equals because serialize also maps null to "".
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return "CommDevId{comm_devid='" + commDevId + "', comm_devid_seq='" + commDevIdSeq + "'}";
    }
}
