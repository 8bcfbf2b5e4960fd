// Stand-in for IntelliJ's Kotlin read-action helper (runReadAction in
// com.intellij.openapi.application), which kotlin-compiler lacks: written from the callers; it runs
// the block as a read action of the real core application.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

fun <T> runReadAction(runnable: () -> T): T =
        ApplicationManager.getApplication().runReadAction(Computable { runnable() })
