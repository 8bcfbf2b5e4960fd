package com.telsaria.studio.backend.multilanguage

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.extensions.AbstractExtensionPointBean
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

// Interface class a registered service is looked up by
typealias Key = Class<CubaLanguageService>

/**
 * Manager could be used to provide and use your services, which were registered with cubaLanguageService extension point.
 *
 * Read more about [CubaLanguageService]
 */
class LanguageServiceManager(private val project: Project) : ProjectComponent {

    companion object {

        @JvmStatic
        fun getInstance(project: Project): LanguageServiceManager = project.getComponent(LanguageServiceManager::class.java)

        /**
         * Provides implementation of your service from plugins, which was specified within .xml:
         *
         * //language - your implementation will be associated with this language, for example that <kotlin> tag means, that
         *                  your service will be used only for project with IntelliJ Kotlin plugin
         *
         * //serviceImplementation - fully qualified name of your implementation of [CubaLanguageService]
         *
         * //serviceInterface - fully qualified name of the service interface, it allows to separate different implementations of your services.
         *
         * Raw XML:
         * <p>{@code <application>}</p>
         * <p>{@code     <extensions defaultExtensionNs="CUBA">}</p>
         * <p>{@code <cubaLanguageService language="kotlin" serviceImplementation="com.telsaria.studio.kotlin.KotlinBeanManipulationService" serviceInterface="BeanManipulationService"/>}</p>
         * <p>{@code     </extensions>}</p>
         * <p>{@code </application>}</p>
         *
         * Use {@link LanguageServiceManager#getService(PsiElement element, Class clazz)} to get this service.
         *
         */
        @JvmStatic
        fun <T : CubaLanguageService> getService(psiElement: PsiElement, actionClass: Class<T>): T? {
            // Reading navigationElement and language needs read access.
            return ApplicationManager.getApplication().runReadAction(Computable {
                val project = psiElement.project

                val service = getInstance(project)
                // The navigation element gives compiled or light elements the language of their
                // source.
                val language = psiElement.navigationElement.language

                return@Computable service.getService(language, actionClass)
            })
        }

        inline fun <reified T : CubaLanguageService> getService(psiElement: PsiElement): T? = getService(psiElement, T::class.java)

        inline fun <reified T : CubaLanguageService> isSupported(psiElement: PsiElement) = getService<T>(psiElement) != null
    }

    private val actionHandlers = ConcurrentHashMap<Language, List<Pair<Key, CubaLanguageService>>>()

    fun <T : CubaLanguageService> getService(psiFile: PsiFile, actionClass: Class<T>): T? {
        // Uses the file's own language, not its navigation element's.
        return getService(psiFile.language, actionClass)
    }

    fun <T : CubaLanguageService> getService(language: Language, actionClass: Class<T>): T? {
        for ((clazz, action) in getActions(language)) {
            // The first match in extension order wins when several entries register the same
            // interface for one language.
            if (clazz == actionClass) {
                @Suppress("UNCHECKED_CAST")
                return action as T
            }
        }

        return null
    }

    private fun getActions(language: Language): List<Pair<Key, CubaLanguageService>> {
        // Double-checked cache. The second lookup inside the lock stops two threads that both miss
        // from building and instantiating the list twice. Once stored, a language's list, even an
        // empty one, is never rebuilt.
        return actionHandlers[language] ?: synchronized(this) {
            // The language attribute must equal Language.id exactly.
            return actionHandlers[language] ?: CubaLanguageServiceEP.NAME.extensions.filter { it.language == language.id }
                    .map {
                        @Suppress("UNCHECKED_CAST")
                        val clazz = Class.forName(it.serviceInterface) as Key

                        // A project service already registered for the implementation class is
                        // reused. Otherwise a new instance is created through the project's pico
                        // container.
                        val service: CubaLanguageService = findInstantiatedService(it) ?: createService(it)

                        clazz to service
                    }.toList()
                    .also { actionHandlers[language] = it }

        }
    }

    private fun findInstantiatedService(ep: CubaLanguageServiceEP) =
            ServiceManager.getService(project, Class.forName(ep.serviceImplementation)) as CubaLanguageService?

    private fun createService(ep: CubaLanguageServiceEP) =
            AbstractExtensionPointBean.instantiate(Class.forName(ep.serviceImplementation), project.picoContainer, true) as CubaLanguageService
}
