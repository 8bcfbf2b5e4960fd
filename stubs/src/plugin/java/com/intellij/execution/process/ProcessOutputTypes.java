// Stand-in for IntelliJ's com.intellij.execution.process.ProcessOutputTypes (not in kotlin-compiler):
// the kinds of a process's output text.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessOutputTypes {
    Key<?> SYSTEM = Key.create("system");
    Key<?> STDOUT = Key.create("stdout");
    Key<?> STDERR = Key.create("stderr");
}
