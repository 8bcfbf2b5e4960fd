// Stand-in for IntelliJ's Kotlin path helpers in com.intellij.util.io (the IDE platform's, not in
// kotlin-compiler): written from the callers, which only ask whether a path exists on disk.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.exists(): Boolean = Files.exists(this)
