/*
 * Keeps, per project, a lazily built table from each language to the services registered for it
 * through CubaLanguageServiceEP. The first lookup for a language builds its list and caches it in
 * actionHandlers for the component's lifetime. Each lookup then returns the entry whose interface
 * class equals the requested one. The static entry points pick the language from a PSI element
 * inside a read action, then delegate to the project's instance.
 */
package com.telsaria.studio.backend.multilanguage

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.source.PsiClassImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

class LanguageServiceManager(private val project: Project): ProjectComponent {

    companion object {

        @JvmStatic
        fun getInstance(project: Project): LanguageServiceManager {
            return project.getComponent(LanguageServiceManager::class.java)
        }

        @JvmStatic
        fun <T : CubaLanguageService> getService(psiElement: PsiElement, actionClass: Class<T>): T? {
            // The language is read from PSI, so this runs under a read action; elements other than
            // class PSI use their navigation element's language rather than their own.
            return runReadAction {
                // compiled and source PSI classes are always handled by the Java services
                val language = if (psiElement is ClsClassImpl || psiElement is PsiClassImpl) {
                    JavaLanguage.INSTANCE
                } else {
                    psiElement.navigationElement.language
                }
                getInstance(psiElement.project).getService(language, actionClass)
            }
        }

        inline fun <reified T : CubaLanguageService> getService(psiElement: PsiElement): T? {
            return getService(psiElement, T::class.java)
        }

        inline fun <reified T : CubaLanguageService> isSupported(psiElement: PsiElement): Boolean {
            return getService<T>(psiElement) != null
        }
    }

    /**
     * Language to (interface class, instance) pairs; an empty list is cached when no extension
     * declares the language, so later lookups return null without rescanning.
     */
    private val actionHandlers: MutableMap<Language, List<Pair<Class<CubaLanguageService>, CubaLanguageService>>> = ConcurrentHashMap()

    fun <T : CubaLanguageService> getService(psiFile: PsiFile, actionClass: Class<T>): T? {
        val language = psiFile.language
        return getService(language, actionClass)
    }

    /**
     * Matching uses class equality, not assignability: asking for a subinterface or superinterface
     * of the registered one gives null, and if two entries share an interface, the first in
     * extension order wins.
     */
    fun <T : CubaLanguageService> getService(language: Language, actionClass: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return getActions(language)
                .find { it.first == actionClass }
                ?.second
                as T?
    }

    private fun getActions(language: Language): List<Pair<Class<CubaLanguageService>, CubaLanguageService>> {
        if (actionHandlers[language] == null) {
            // The unlocked check avoids taking the lock once a language is cached, and getOrPut
            // under the lock builds each list once even when threads race. A
            // ClassNotFoundException from forName propagates and leaves nothing cached.
            return synchronized(this, {
                actionHandlers.getOrPut(language, {
                    CubaLanguageServiceEP.NAME.extensions
                            .filter { it.language == language.id }
                            .map {
                                @Suppress("UNCHECKED_CAST")
                                val interf = Class.forName(it.serviceInterface) as Class<CubaLanguageService>

                                with (interf) {
                                    // An implementation already registered as a project service is
                                    // reused; otherwise a new instance is created from this
                                    // extension's plugin.
                                    val instance = it.findInstantiatedService() ?: it.createService()

                                    to(instance)
                                }
                            }
                            .toList()
                })
            })
        }
        return actionHandlers[language]!!
    }

    private fun CubaLanguageServiceEP.findInstantiatedService(): CubaLanguageService? =
            ServiceManager.getService(project, Class.forName(serviceImplementation)) as CubaLanguageService?

    private fun CubaLanguageServiceEP.createService(): CubaLanguageService = createInstance(project, pluginDescriptor) as CubaLanguageService
}
