// Stand-in for the Kotlin IDE plug-in's application helpers (org.jetbrains.kotlin.idea.util.application),
// which kotlin-compiler lacks: written from the callers. Read and write actions go through the core
// application; a command goes through the core's CommandProcessor (a write command runs its body in a
// write action inside the command).
package org.jetbrains.kotlin.idea.util.application

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

fun <T> runReadAction(action: () -> T): T =
        ApplicationManager.getApplication().runReadAction(Computable { action() })

fun <T> runWriteAction(action: () -> T): T {
    var result: T? = null
    ApplicationManager.getApplication().runWriteAction(Runnable { result = action() })
    @Suppress("UNCHECKED_CAST")
    return result as T
}

fun <T> executeCommand(project: Project?, name: String, groupId: Any? = null, command: () -> T): T {
    var result: T? = null
    CommandProcessor.getInstance().executeCommand(project, { result = command() }, name, groupId)
    @Suppress("UNCHECKED_CAST")
    return result as T
}

fun <T> Project.executeWriteCommand(name: String, groupId: Any? = null, command: () -> T): T =
        executeCommand(this, name, groupId) { runWriteAction(command) }

@JvmName("executeWriteCommandIn")
fun <T> executeWriteCommand(project: Project, name: String, groupId: Any? = null, command: () -> T): T =
        project.executeWriteCommand(name, groupId, command)
