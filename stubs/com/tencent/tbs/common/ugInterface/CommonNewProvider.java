// Stand-in for the host browser core's service provider: the process's one installer.
package com.tencent.tbs.common.ugInterface;

public class CommonNewProvider {
    private static final Installer INSTALLER = new Installer();

    public static Installer getInstaller() {
        return INSTALLER;
    }
}
