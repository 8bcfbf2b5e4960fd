/*
 * Deletes each maven repository declaration in a build script whose url is one of the premium
 * URLs.
 */
package com.telsaria.studio.backend.pm.gradle

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import org.jetbrains.kotlin.idea.util.application.runReadAction
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile

fun removePremiumRepos(gradleFile: GroovyFile) {
    val application = ApplicationManager.getApplication()

    // Matches are collected under a read action first, then deleted together inside one write
    // command.
    val premiumRepos = runReadAction {
        gradleFile.mavenRepoDeclarations().filter {
            it.getUrlAssignmentText()?.isPremiumRepoUrl() == true
        }
    }
    WriteCommandAction.runWriteCommandAction(gradleFile.project) {
        premiumRepos.forEach {
            it.delete()
        }
    }
}
