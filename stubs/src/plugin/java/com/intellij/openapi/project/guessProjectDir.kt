// Stand-in for IntelliJ's Kotlin Project.guessProjectDir() (in com.intellij.openapi.project), which kotlin-compiler lacks: the project's base directory, as the host gives it.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = if (isDefault) null else baseDir
