// Stand-in for IntelliJ's Kotlin path helpers in com.intellij.util.io (the IDE platform's, not in
// kotlin-compiler): written from the callers: whether a path exists or is a file, its streams, and its
// text with "/" as separator.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.exists(): Boolean = Files.exists(this)

fun Path.isFile(): Boolean = Files.isRegularFile(this)

fun Path.inputStream(): java.io.InputStream = Files.newInputStream(this)

/** Opens the file for writing (creating it and its folders when missing). */
fun Path.outputStream(): java.io.OutputStream {
    parent?.let { Files.createDirectories(it) }
    return Files.newOutputStream(this)
}

/** The path with '/' as separator. */
val Path.systemIndependentPath: String
    get() = toString().replace(java.io.File.separatorChar, '/')
