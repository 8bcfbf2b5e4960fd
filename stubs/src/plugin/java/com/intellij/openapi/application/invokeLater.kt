// Stand-in for IntelliJ's Kotlin invokeLater helper (in com.intellij.openapi.application), which kotlin-compiler lacks: runs the block later on the core application's event thread, in the given modality.
package com.intellij.openapi.application

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
    if (modalityState == null) {
        ApplicationManager.getApplication().invokeLater { runnable() }
    } else {
        ApplicationManager.getApplication().invokeLater({ runnable() }, modalityState)
    }
}
