// Stand-in for IntelliJ's com.intellij.ui.jcef.JBCefApp (not in kotlin-compiler): the embedded Chromium is
// not supported in this host.
package com.intellij.ui.jcef;

public class JBCefApp {
    public static boolean isSupported() {
        return false;
    }
}
