/*
 * Returns the shell's fixed version code and name, both constants held in this class.
 */
package com.tencent.ktsdk.main.plugupdate;

/**
 * The shell's version, as the reports name it ("shell_versCode: 3011", "shell_vers: 5.0.1.1").
 */
public class PluginUtils {
    /**
     * Nothing in this class changes either value at run time.
     */
    private static final int SHELL_VERSION_CODE = 3011;
    private static final String SHELL_VERSION_NAME = "5.0.1.1";

    public static int getShellVersCode() {
        return SHELL_VERSION_CODE;
    }

    public static String getShellVersName() {
        return SHELL_VERSION_NAME;
    }
}
