/*
 * Finds composite UI component definitions declared in XML configuration files and matches them to
 * a component class, a loader class or an XML tag. findAll reads a whitespace-separated list of
 * file names from a global app property, then adds one fixed default file name. Each name is
 * searched across the whole project scope, and every matching XML file's DOM root contributes its
 * components. The lookup methods return the first match in that combined order, and
 * findCompositeComponentsByXmlDescriptor works in reverse, from a descriptor file to its
 * components.
 */
package com.telsaria.studio.backend.composite

import com.telsaria.studio.backend.composite.model.CompositeComponent
import com.telsaria.studio.backend.composite.model.CompositeComponents
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomManager
import java.util.regex.Pattern

class CompositeLoader(
        private val studioProject: StudioProject,
        val searchHelper: SearchHelper,
        private val appPropertiesFacade: AppPropertiesFacade) : ProjectComponent {

    companion object {
        /**
         * Matches a single whitespace character, so "a  b" splits into "a", "" and "b".
         */
        private val separatorPattern = Pattern.compile("""\s""")

        /**
         * Resolved through the service manager, so callers share one instance per project.
         */
        fun getInstance(project: Project): CompositeLoader {
            return ServiceManager.getService(project, CompositeLoader::class.java)
        }
    }

    fun findFirstCompositeComponentByLoader(loader: PsiClass): CompositeComponent? {
        // A loader without a qualified name matches a component that has no loader value, because
        // both sides are null.
        return find { e -> loader.qualifiedName == e.componentLoader?.value?.qualifiedName }
    }

    fun findFirstCompositeComponentByClass(componentClass: PsiClass): CompositeComponent? {
        // Classes without the descriptor annotation are rejected before any configuration file is
        // scanned.
        if (!MetadataUtil.hasAnnotation(componentClass, "com.telsaria.cuba.web.gui.components.CompositeDescriptor")) return null
        return find { e ->
            componentClass.qualifiedName == e.componentClass?.value?.qualifiedName
        }
    }

    fun findAll(): List<CompositeComponent> {
        val list = ArrayList<CompositeComponent>()
        val define: String? = appPropertiesFacade.getPropertyFromGlobal("cuba.web.componentsConfig")
        if (define != null) {
            for (name in define.split(separatorPattern)) {
                list.addAll(collectComponentsFromConfigurationFile(name))
            }
        }
        // The default file is scanned after the configured ones, so its components come last and
        // lose first-match ties.
        list.addAll(collectComponentsFromConfigurationFile("cuba-ui-component.xml"))
        return list
    }

    fun findFirstCompositeComponentByTag(tag: XmlTag): CompositeComponent? {
        val subTagText = tag.getSubTagText("name")
        return find { it.name?.value == subTagText }
    }

    private fun find(condition: (CompositeComponent) -> Boolean): CompositeComponent? {
        // Every lookup goes through findAll, which reads the property and searches the files again
        // because nothing is cached.
        return findAll().firstOrNull(condition)
    }

    private fun collectComponentsFromConfigurationFile(fileName: String): List<CompositeComponent> {
        return searchHelper.findFilesByName(fileName, XmlFile::class.java, GlobalSearchScope.allScope(studioProject.project)).asSequence()
                .flatMap { file ->

                    val compositeComponents = DomManager.getDomManager(file.project)
                            .getFileElement(file, CompositeComponents::class.java)?.rootElement?.compositeComponents
                    // A file whose root is not a CompositeComponents element contributes nothing
                    // instead of failing.
                    compositeComponents?.asSequence() ?: emptySequence<CompositeComponent>()

                }.toList()
    }

    fun findCompositeComponentsByXmlDescriptor(containingFile: XmlFile, tag: XmlTag): List<CompositeComponent> {
        val name = containingFile.name
        val allScope = GlobalSearchScope.allScope(tag.project)
        val result = arrayListOf<CompositeComponent>()

        MetadataUtil.ra(Runnable {
            // With no containing directory, the result stays empty.
            val dir = containingFile.containingDirectory ?: return@Runnable

            // Only classes in files from the descriptor's own directory are checked. Each one is
            // then mapped back through findFirstCompositeComponentByClass, so classes with no
            // registered component drop out.
            result.addAll(dir.files.asSequence()
                    .filterIsInstance<PsiClassOwner>()
                    .flatMap { it.classes.asSequence() }
                    .filter {
                        // A class without a value attribute is skipped. For descriptor file
                        // "panel.xml", a value of "panel.xml" matches by name.
                        val desc = MetadataUtil.getAnnotationAttribute(it, "com.telsaria.cuba.web.gui.components.CompositeDescriptor", "value") ?: return@filter false
                        // A value containing "/" is accepted if it resolves to this file.
                        it.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor")
                                && (name == desc
                                || (desc.contains("/") && searchHelper.findFile(desc, XmlFile::class.java, allScope) == containingFile))
                    }
                    .map { findFirstCompositeComponentByClass(it) }
                    .filterNotNull()
                    .toList())
        })

        return result
    }
}
