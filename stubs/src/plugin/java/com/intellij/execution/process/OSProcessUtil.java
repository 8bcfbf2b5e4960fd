// Stand-in for IntelliJ's com.intellij.execution.process.OSProcessUtil (IDE platform, not in
// kotlin-compiler): kills a started process, or a process with all its descendants, through the
// JDK's process API.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class OSProcessUtil {
    private OSProcessUtil() {
    }

    public static void killProcess(@NotNull Process process) {
        process.destroyForcibly();
    }

    public static void killProcessTree(@NotNull Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
