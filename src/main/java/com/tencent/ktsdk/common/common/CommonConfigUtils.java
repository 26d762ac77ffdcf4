package com.tencent.ktsdk.common.common;

/**
 * Platform (PT) names with their own rules.
 */
public class CommonConfigUtils {
    /**
     * Its accounts come from the login cookie only; the host may not set them.
     */
    public static final String PT_TVMORE = "TVMORE";
    /**
     * Its backup hosts point at their primaries.
     */
    public static final String PT_SNMOPT = "SNMOPT";
}
