/*
 * Finds composite UI component definitions for a project by reading DOM-mapped XML configuration
 * files, and matches them against component classes, loader classes, XML tags or descriptor files.
 * findAll gathers components from every file named in the global cuba.web.componentsConfig
 * property, then from the default cuba-ui-component.xml. Each findFirst lookup reruns that full
 * scan and takes the first match. findCompositeComponentsByXmlDescriptor starts from a descriptor
 * XML file, picks the annotated classes in its directory, and resolves each one through
 * findFirstCompositeComponentByClass.
 */
package com.telsaria.studio.backend.composite

import com.telsaria.studio.backend.composite.model.CompositeComponent
import com.telsaria.studio.backend.composite.model.CompositeComponents
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomManager
import java.util.regex.Pattern

class CompositeLoader(private val project: Project) {

    /**
     * Matching is by qualified name, so when both sides are null the component matches. A
     * component with no loader and a class without a qualified name is one such case.
     */
    fun findFirstCompositeComponentByLoader(loader: PsiClass): CompositeComponent? {
        return find { it.componentLoader?.value?.qualifiedName == loader.qualifiedName }
    }

    fun findFirstCompositeComponentByClass(componentClass: PsiClass): CompositeComponent? {
        // Classes that lack the CompositeDescriptor annotation are rejected before the full scan
        // in findAll.
        if (!MetadataUtil.hasAnnotation(componentClass, "com.telsaria.cuba.web.gui.components.CompositeDescriptor")) {
            return null
        }
        return find { it.componentClass?.value?.qualifiedName == componentClass.qualifiedName }
    }

    /**
     * Configured files are added before the default file, so find returns a configured match
     * first. If a file is listed in both places, its components appear twice.
     */
    fun findAll(): List<CompositeComponent> {
        val compositeComponents = mutableListOf<CompositeComponent>()

        // collect from custom xml files, refer cuba.web.componentsConfig
        val globalProperties = AppPropertiesFacade.getInstance(project).getPropertyFromGlobal("cuba.web.componentsConfig")
        // Each whitespace character separates file names, so "a.xml b.xml" is searched as two
        // files. A missing property skips this step.
        globalProperties?.split(separatorPattern)?.forEach {
            compositeComponents.addAll(collectComponentsFromConfigurationFile(it))
        }

        // collect from default component file
        compositeComponents.addAll(collectComponentsFromConfigurationFile("cuba-ui-component.xml"))

        return compositeComponents
    }

    fun findFirstCompositeComponentByTag(tag: XmlTag): CompositeComponent? {
        // If the tag has no name subtag, name is null and matches the first component whose name
        // value is also null.
        val name = tag.getSubTagText("name")
        return find { it.name?.value == name }
    }

    /**
     * Nothing is cached, so every lookup rebuilds the complete list through findAll.
     */
    private fun find(condition: (component: CompositeComponent) -> Boolean): CompositeComponent? {
        return findAll().firstOrNull(condition)
    }

    /**
     * Files are matched by name across the project and its libraries, so every same-named file
     * contributes. Files that don't map to CompositeComponents add nothing.
     */
    private fun collectComponentsFromConfigurationFile(fileName: String): List<CompositeComponent> {
        val files = SearchHelper.getInstance(project)
            .findFilesByName(fileName, XmlFile::class.java, GlobalSearchScope.allScope(project))
        return files
            .asSequence()
            .flatMap {
                val fileElement = DomManager.getDomManager(it.project).getFileElement(it, CompositeComponents::class.java)
                fileElement?.rootElement?.compositeComponents?.asSequence() ?: sequenceOf()
            }
            .toList()
    }

    fun findCompositeComponentsByXmlDescriptor(containingFile: XmlFile, tag: XmlTag): List<CompositeComponent> {
        val descriptorFileName = containingFile.name
        val scope = GlobalSearchScope.allScope(tag.project)

        val result = mutableListOf<CompositeComponent>()
        // Results are appended to result from inside this block. A file without a containing
        // directory leaves the block early, so the list stays empty.
        MetadataUtil.ra {
            val containingDirectory = containingFile.containingDirectory ?: return@ra
            result.addAll(
                containingDirectory.files
                    .asSequence()
                    .filterIsInstance<PsiClassOwner>()
                    .flatMap { it.classes.asSequence() }
                    .filter {
                        // For example, descriptor my-comp.xml matches the value my-comp.xml
                        // directly. The value pkg/ui/my-comp.xml matches only when findFile
                        // resolves it to this same file.
                        val descriptorAnnotationValue = MetadataUtil.getAnnotationAttribute(it,
                            "com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value")

                        // A candidate class must sit in the descriptor's directory. Its annotation
                        // value must equal the descriptor's file name, or contain "/" and be
                        // resolved to this descriptor file by SearchHelper.findFile.
                        descriptorAnnotationValue != null &&
                                it.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") &&
                                (
                                    descriptorFileName == descriptorAnnotationValue ||
                                        (
                                            descriptorAnnotationValue.contains("/") &&
                                                SearchHelper.getInstance(project)
                                                    .findFile(descriptorAnnotationValue, XmlFile::class.java, scope) == containingFile
                                        )
                                    )
                    }
                    .map { findFirstCompositeComponentByClass(it) }
                    .filterNotNull()
                    .toList()
            )
        }

        return result
    }

    companion object {
        /**
         * Returns the project-level service instance held by the service manager.
         */
        fun getInstance(project: Project): CompositeLoader =
            ServiceManager.getService(project, CompositeLoader::class.java)

        /**
         * Matches a single whitespace character and is used to split the componentsConfig
         * property.
         */
        private val separatorPattern = Pattern.compile("\\s")
    }
}
