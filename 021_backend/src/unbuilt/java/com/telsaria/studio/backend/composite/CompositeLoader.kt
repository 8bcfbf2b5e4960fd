/*
 * Finds composite component definitions in XML configuration files and matches them by loader
 * class, component class, tag name or descriptor file. The files come from the
 * whitespace-separated global cuba.web.componentsConfig property, with cuba-ui-component.xml
 * always added. Every single-result lookup goes through find, which calls findAll and rereads all
 * those files each time. findCompositeComponentsByXmlDescriptor starts from classes annotated
 * CompositeDescriptor instead and maps each one back to a component.
 */
package com.telsaria.studio.backend.composite

import com.telsaria.studio.backend.composite.model.CompositeComponent
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedElementsSearch
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import java.util.regex.Pattern

class CompositeLoader(private val project: Project) {

    companion object {
        private val separatorPattern = Pattern.compile("\\s")
    }

    fun findFirstCompositeComponentByLoader(loader: PsiClass): CompositeComponent? {
        return find { it.loaderClass == loader.qualifiedName }
    }

    fun findFirstCompositeComponentByClass(componentClass: PsiClass): CompositeComponent? {
        // A class without the CompositeDescriptor annotation yields null even when a configuration
        // file names it.
        if (!MetadataUtil.hasAnnotation(componentClass, "com.telsaria.cuba.web.gui.components.CompositeDescriptor")) {
            return null
        }
        return find { it.componentClass == componentClass.qualifiedName }
    }

    fun findAll(): List<CompositeComponent> {
        val result = mutableListOf<CompositeComponent>()
        val config = AppPropertiesFacade.getInstance(project).getPropertyFromGlobal("cuba.web.componentsConfig")
        if (config != null) {
            val configFiles = config.split(separatorPattern)
            configFiles.forEach {
                val components = collectComponentsFromConfigurationFile(it)
                result.addAll(components)
            }
        }
        // The default file is appended after the configured ones, so find returns a configured
        // component before a default one that matches the same condition.
        val defaultComponents = collectComponentsFromConfigurationFile("cuba-ui-component.xml")
        result.addAll(defaultComponents)
        return result
    }

    fun findFirstCompositeComponentByTag(tag: XmlTag): CompositeComponent? {
        // The match uses the text of the child name tag, not the tag's own name.
        val name = tag.getSubTagText("name")
        return find { it.name == name }
    }

    private fun find(condition: (CompositeComponent) -> Boolean): CompositeComponent? {
        for (comp in findAll()) {
            if (condition(comp)) {
                return comp
            }
        }
        return null
    }

    private fun collectComponentsFromConfigurationFile(fileName: String): List<CompositeComponent> {
        // Every XML file with this name anywhere in the project's all-scope contributes
        // components, so one name can yield components from several files.
        return (SearchHelper.getInstance(project).findFilesByName(fileName, XmlFile::class.java, GlobalSearchScope.allScope(project)) as Set<XmlFile>)
                .asSequence()
                .flatMap { componentsFromXmlFile(it).asSequence() }
                .toList()
    }

    fun findCompositeComponentsByXmlDescriptor(containingFile: XmlFile, tag: XmlTag): List<CompositeComponent> {
        val name = containingFile.name
        val allScope = GlobalSearchScope.allScope(tag.project)

        val results = mutableListOf<CompositeComponent>()
        // Results are filled inside the Runnable; if the annotation class cannot be found, the
        // method returns an empty list.
        MetadataUtil.ra(Runnable {
            val annotationClass = JavaPsiFacade.getInstance(containingFile.project)
                    .findClass("com.telsaria.cuba.web.gui.components.CompositeDescriptor", allScope) ?: return@Runnable
            AnnotatedElementsSearch.searchPsiClasses(annotationClass, allScope).findAll().asSequence()
                    // keep classes whose descriptor is the given file name or a path to this file
                    .filter { pc ->
                        val descriptorValue = MetadataUtil.getAnnotationAttribute(pc, "com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value")
                                ?: return@filter false
                        // A class matches when its descriptor value equals the file name, for
                        // example "my-comp.xml", or when a value containing "/" resolves to this
                        // exact file.
                        pc.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") && (name == descriptorValue || descriptorValue.contains("/") && SearchHelper.getInstance(project).findFile(descriptorValue, XmlFile::class.java, allScope) == containingFile)
                    }
                    .mapNotNull { findFirstCompositeComponentByClass(it) }
                    .forEach { results.add(it) }
        })
        return results
    }
}
