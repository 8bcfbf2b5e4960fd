// Stand-in for IntelliJ's Kotlin logger accessor (logger<T>() in com.intellij.openapi.diagnostic), which kotlin-compiler lacks: the core's Logger of the class T.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
