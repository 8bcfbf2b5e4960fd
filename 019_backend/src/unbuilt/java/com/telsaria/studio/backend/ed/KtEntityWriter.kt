/*
 * Declares a project service with no members of its own. getInstance returns the instance that
 * ServiceManager holds for the given project.
 */
package com.telsaria.studio.backend.ed

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project

class KtEntityWriter {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): KtEntityWriter {
            return ServiceManager.getService(project, KtEntityWriter::class.java)
        }
    }
}
