/*
 * Deletes every maven repository declaration in a build script whose url exactly matches a premium
 * URL.
 */
@file:JvmName("RemovePremiumReposKt")

package com.telsaria.studio.backend.pm.gradle

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.Computable
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile

fun removePremiumRepos(gradleFile: GroovyFile) {
    // Collect the repositories under a read lock, then delete them in a write command
    val premiumRepos = ApplicationManager.getApplication().runReadAction(Computable {
        gradleFile.mavenRepoDeclarations()
            .filter {
                val mavenUrl = it.getUrlAssignmentText()
                // Repositories whose url cannot be read yield null and are kept.
                mavenUrl != null && mavenUrl.isPremiumRepoUrl()
            }
    })

    // Deletion runs in a write command under the write lock, acting on elements that were
    // collected earlier.
    WriteCommandAction.runWriteCommandAction(gradleFile.project) {
        premiumRepos!!.forEach {
            it.delete()
        }
    }
}
