/*
 * Looks up the project-level service registered for klass through IntelliJ's ServiceManager. The
 * class is open so that other classes can extend it.
 */
package com.telsaria.studio.backend.di

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

open class ServiceProvider<K : Any>(private val klass: KClass<K>) {
    fun getInstance(project: Project): K = ServiceManager.getService(project, klass.java)
}
