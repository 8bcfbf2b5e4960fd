/*
 * Fetches the project-level service registered for the class given at construction, typed as K,
 * through ServiceManager.
 */
package com.telsaria.studio.backend.di

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

open class ServiceProvider<out K : Any>
(private val klass: KClass<K>) {
    fun getInstance(project: Project): K =
        ServiceManager.getService(project, klass.java)
}
