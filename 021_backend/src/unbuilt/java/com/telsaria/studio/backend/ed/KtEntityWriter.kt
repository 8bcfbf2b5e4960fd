/*
 * Holds a Kotlin equals template and a lookup for the project's KtEntityWriter service.
 */
package com.telsaria.studio.backend.ed

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project

class KtEntityWriter {


    companion object {

        /**
         * The generated equals treats two objects as equal only when they have the same runtime
         * class and equal id values, after casting the other object to JmixBaseEntity.
         */
        val EQUALS_TEMPLATE = """// This is a temporary template implementation. It will be changed
            override fun equals(other: Any?): Boolean {
                // self check
                if (this === other) return true
                // null check
                if (other == null) return false
                // type check and cast
                if (javaClass != other.javaClass) return false
                val __entity = other as io.jmix.core.entity.JmixBaseEntity
                // field comparison
                return (this.id == __entity.id)
            }
        """.trimMargin()


        /**
         * Returns the project-level KtEntityWriter registered with the service manager.
         */
        @JvmStatic fun getInstance(project: Project): KtEntityWriter = ServiceManager.getService(project, KtEntityWriter::class.java)
    }
}
