/*
 * Finds and caches, per language, the behavior objects contributed through extensions, and returns
 * the first one of a requested class. On the first lookup for a language, getActions instantiates
 * each matching contributor and each class it lists, then stores the combined list in
 * actionHandlers. Later lookups read that cache without locking.
 */
package com.telsaria.studio.intellij.action.multilanguage

import com.intellij.lang.Language
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.extensions.AbstractExtensionPointBean
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides language specific actions.
 */
class LanguageSpecificActionsProvider(private val project: Project) : ProjectComponent {
    /**
     * A list is stored once per language and not replaced afterwards, so an empty list also counts
     * as cached.
     */
    private val actionHandlers: MutableMap<Language, List<LanguageSpecificBehavior>> = ConcurrentHashMap()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageSpecificActionsProvider {
            return project.getComponent(LanguageSpecificActionsProvider::class.java)
        }

        // Resolves by the language of the navigation element, not by the language of the element
        // itself.
        @JvmStatic
        fun <T : LanguageSpecificBehavior> getAction(psiElement: PsiElement, actionClass: Class<T>): T? {
            return getInstance(psiElement.project)
                    .getAction(psiElement.navigationElement.language, actionClass)
        }

        private inline fun <reified T : LanguageSpecificBehavior> getAction(psiElement: PsiElement): T? {
            return getAction(psiElement, T::class.java)
        }

        private inline fun <reified T : LanguageSpecificBehavior> isSupported(psiElement: PsiElement): Boolean {
            return getAction<T>(psiElement) != null
        }
    }

    fun <T : LanguageSpecificBehavior> getAction(psiFile: PsiFile, actionClass: Class<T>): T? {
        val language = psiFile.language
        return getAction(language, actionClass)
    }

    /**
     * Returns the first instance of actionClass, or null. Order follows extension order, then each
     * contributor's list, so the earlier match wins.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : LanguageSpecificBehavior> getAction(language: Language, actionClass: Class<T>): T? {
        return getActions(language)
                .firstOrNull { actionClass.isInstance(it) }
                ?.let { it as T }
    }

    @Suppress("UNCHECKED_CAST")
    private fun getActions(language: Language): List<LanguageSpecificBehavior>{
        // The unlocked read skips the lock once a list is cached. The second read inside the lock
        // keeps two threads from both building a list.
        if ((actionHandlers[language] == null)) {
            synchronized(this) {
                val availableActions = actionHandlers[language] ?: run {
                    // Ids must match exactly, so an extension left at Language.ANY's id is used
                    // only for ANY lookups, not for every language.
                    val contributedActions =
                            LanguageSpecificActionsContributorEP.EP_NAME
                                    .extensions
                                    .filter { it.language == language.id }
                                    .flatMap {
                                        val contributorClazz: Class<LanguageSpecificBehaviorContributor> =
                                                Class.forName(it.implementationClass) as Class<LanguageSpecificBehaviorContributor>
                                        // A registered project component is reused; otherwise a
                                        // new instance is built, so the same class used for two
                                        // languages gives two instances.
                                        val contributor = findInstantiatedService(contributorClazz)
                                                ?: createService(contributorClazz)

                                        contributor.getActions().map {
                                            val actionHandlerClass = it
                                            findInstantiatedService((actionHandlerClass))
                                                    ?: createService(actionHandlerClass as Class<LanguageSpecificBehavior>)
                                        }
                                    }

                    contributedActions.also { actionHandlers[language] = it }
                }
                return availableActions
            }
        } else {
            // The map is written only when a list is cached, so the entry found by the unlocked
            // read is still there.
            return actionHandlers[language]!!
        }
    }

    private fun <T> findInstantiatedService(clazz: Class<T>): T? {
        return project.getComponent(clazz)
    }

    private fun <T> createService(clazz: Class<T>): T {
        return AbstractExtensionPointBean.instantiate(clazz, project.picoContainer, true)
    }

}
