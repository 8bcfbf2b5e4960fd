// Stand-in for IntelliJ's Kotlin service accessors (service<T>() and Project.service<T>() in
// com.intellij.openapi.components), which kotlin-compiler lacks: written from the callers; the
// service itself comes from the real core environment's registrations through ServiceManager.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T : Any> service(): T = ServiceManager.getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = ServiceManager.getService(this, T::class.java)
