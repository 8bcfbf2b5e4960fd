/*
 * File-level helpers for role editors. They find a file's classes inside read actions, decide
 * whether a file is a role, and hand out unique commit group ids.
 */
package com.telsaria.studio.intellij.ui.role

import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.backend.role.RoleWriter
import com.telsaria.studio.backend.util.CubaRoles
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiManager

/**
 * Counter behind nextGroupId; it only ever grows.
 */
@Volatile
var commitGroupIndex = 0

/**
 * Returns a class only when the file holds exactly one class and that class is a role; files with
 * several classes yield null.
 */
fun VirtualFile.findRoleClass(project: Project): PsiClass? {
    return runReadAction {
        if (project.isDisposed) {
            return@runReadAction null
        }
        (PsiManager.getInstance(project).findFile(this) as? PsiClassOwner)
                ?.classes
                ?.takeIf { it.size == 1 && CubaRoles.isRole(it[0]) }
                ?.first()
    }
}

/**
 * Returns the first class in the file whatever its kind, and null for a disposed project, a
 * non-class file, or a file with no classes.
 */
fun VirtualFile.getFirstClass(project: Project): PsiClass? {
    return runReadAction {
        if (project.isDisposed) {
            return@runReadAction null
        }
        (PsiManager.getInstance(project).findFile(this) as? PsiClassOwner)
                ?.classes
                ?.takeIf { it.isNotEmpty() }
                ?.first()
    }
}

/**
 * The counter is incremented before the string is built, so starting from 0 the first call returns
 * "ROLE_COMMIT_1".
 */
fun nextGroupId(): String {
    return synchronized(commitGroupIndex) {
        commitGroupIndex++
        "ROLE_COMMIT_$commitGroupIndex"
    }
}

/**
 * All four conditions must hold: the file is valid, it belongs to the project, its language has a
 * RoleWriter service, and it holds a single role class. The PSI lookup runs last and only when the
 * earlier checks pass.
 */
fun VirtualFile.isRole(project: Project): Boolean =
        (isValid && CubaVfsUtil.isProjectFile(project, this) &&
                (fileType as? LanguageFileType)?.let {
                    LanguageServiceManager.getInstance(project).getService(it.language, RoleWriter::class.java)
                } != null
                && findRoleClass(project) != null)
