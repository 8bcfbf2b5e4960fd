/*
 * Deletes every maven repository declaration in a Groovy Gradle script whose unquoted URL text
 * passes isPremiumRepoUrl. Declarations with no readable URL are kept.
 */
package com.telsaria.studio.backend.pm.gradle

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.Computable
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile

fun removePremiumRepos(gradleFile: GroovyFile) {
    // The matches are collected under a read action first. They are then deleted together in one
    // write command, which the IDE treats as a single undoable edit.
    ApplicationManager.getApplication().runReadAction(Computable {
                gradleFile.mavenRepoDeclarations()
                        .filter { it.getUrlAssignmentText()?.let(String::isPremiumRepoUrl) ?: false }
            })
            .let { premiumRepoAssignments ->
                WriteCommandAction.runWriteCommandAction(gradleFile.project) {
                    premiumRepoAssignments.forEach {
                        it.delete()
                    }
                }
            }
}
