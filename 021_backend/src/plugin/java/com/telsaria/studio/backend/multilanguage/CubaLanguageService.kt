package com.telsaria.studio.backend.multilanguage

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/**
 * Marker type. Implementations are found by the exact interface class named in serviceInterface,
 * so a lookup class must match that name, not a sub- or supertype.
 */
interface CubaLanguageService {

    /**
     * Implementations of [CubaLanguageService] could be associated with specific languages.
     * For this case just use cubaLanguageService extension point inside plugin.xml:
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
    open class Provider<T : CubaLanguageService>(val clazz: Class<T>) {

        /**
         * Skips the read action, so the caller needs read access.
         */
        fun getInstance(project: Project, language: Language) = LanguageServiceManager.getInstance(project).getService(language, clazz)

        /**
         * Uses the language of the element's navigation element, read under a read action, so it
         * can be called from any thread.
         */
        fun getInstance(psiElement: PsiElement) = LanguageServiceManager.getService(psiElement, clazz)

        /**
         * True only when the element's language has an implementation registered under exactly
         * clazz.
         */
        fun isSupported(psiElement: PsiElement) = getInstance(psiElement) != null

    }
}
