/*
 * Bundles the app's device id with the device-wide id and seq, so the MediaStore layer can store
 * them as one line, parse that line back and compare it with what is already stored. serialize,
 * equals and hashCode all run through nonNull, so a field left null and one set to "" behave the
 * same everywhere.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.text.TextUtils;

/**
 * The app's TV device id with the device-wide id and its seq it was issued with. Kept as one
 * line "app_devid|comm_devid|comm_devid_seq".
 */
public class AppDevId {
    private static final String SEPARATOR = "|";

    String appDevId = "";
    String commDevId = "";
    String commDevIdSeq = "";

    public String serialize() {
        // Each null field becomes "", so the line always has exactly two separators; e.g. app id
        // "a", comm id null and seq "3" give "a||3".
        return nonNull(appDevId) + SEPARATOR + nonNull(commDevId) + SEPARATOR + nonNull(commDevIdSeq);
    }

    /**
     * null for null or empty text, or when no id is in it; missing fields read as "".
     */
    public static AppDevId deserialize(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // split takes a regex, hence the escaped pipe, and limit -1 keeps trailing empty fields:
        // "a||" splits into "a", "", "" instead of collapsing to "a".
        String[] parts = data.trim().split("\\|", -1);
        AppDevId devId = new AppDevId();
        devId.appDevId = parts[0];
        devId.commDevId = parts.length > 1 ? parts[1] : "";
        devId.commDevIdSeq = parts.length > 2 ? parts[2] : "";
        // One id is enough to keep the entry; a line such as "||5" carries only a seq, and "|" has
        // two empty ids, so both give null.
        if (TextUtils.isEmpty(devId.appDevId) && TextUtils.isEmpty(devId.commDevId)) {
            return null;
        }
        return devId;
    }

    /**
     * Package-visible so CommDevId applies the same null-to-"" rule in its own serialize and
     * equals.
     */
    static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Field by field; null and "" count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppDevId)) {
            return false;
        }
        AppDevId other = (AppDevId) o;
        return nonNull(appDevId).equals(nonNull(other.appDevId))
                && nonNull(commDevId).equals(nonNull(other.commDevId))
                && nonNull(commDevIdSeq).equals(nonNull(other.commDevIdSeq));
    }

    @Override
    public int hashCode() {
        // Hashing the serialized line keeps hashCode consistent with equals, since both map null
        // to ""; a null seq and an empty seq give the same line and the same hash.
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return "AppDevId{app_devid='" + appDevId + "', comm_devid='" + commDevId + "', comm_devid_seq='" + commDevIdSeq + "'}";
    }
}
