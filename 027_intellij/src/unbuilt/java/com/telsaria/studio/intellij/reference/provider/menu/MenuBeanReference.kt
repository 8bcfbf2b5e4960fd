/*
 * Gives a menu XML attribute value a reference to a bean by name. Resolution first asks the bean
 * index for a bean class with that name and only then falls back to middleware services.
 * Completion merges classes from both sources and offers their distinct, non-blank bean names.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.telsaria.studio.backend.util.CubaScopeUtils
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.indexing.bean.BeanSearch
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch
import com.telsaria.studio.intellij.spring.SpringUtils
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.CommonProcessors.CollectProcessor
import com.intellij.util.CommonProcessors.FindFirstProcessor
import com.intellij.util.Processor

/**
 * The reference is hard, and the message below replaces the default text shown when it fails to
 * resolve.
 */
class MenuBeanReference(element: XmlAttributeValue)
    : PsiReferenceBase<XmlAttributeValue>(element, false), EmptyResolveMessageProvider {

    override fun getUnresolvedMessagePattern(): String {
        return "Unable to find a bean with this name";
    }

    override fun resolve(): PsiElement? {
        val beanName = element.value
        if (beanName.isBlank())
            return null

        // This processor stops the walk at the first match, so when several bean classes share a
        // name, the first one met wins.
        val processor = FindFirstProcessor<PsiElement>()
        BeanSearch.getInstance(element.project)
                .walkBeanClassesWithName(CubaScopeUtils.getOptimalSearchScope(element), beanName, processor)
        if (processor.isFound) {
            return processor.foundValue
        }

        // Fall back to middleware services
        return MiddlewareServiceSearch.getInstance(element.project).findService(element, beanName)
    }

    override fun getVariants(): Array<Any> {
        val processor = CollectProcessor<PsiClass>()
        BeanSearch.getInstance(element.project)
                .walkBeanDefinitionClasses(CubaScopeUtils.getOptimalSearchScope(element), processor)
        MiddlewareServiceSearch.getInstance(element.project)
                .walk(element, Processor<PsiClass> { processor.process(it) })

        // Classes without a bean name are dropped. A name that comes from both a bean and a
        // service appears only once.
        return processor.results.asSequence()
                .mapNotNull { SpringUtils.getBeanName(it) }
                .filter { it.isNotBlank() }
                .distinct()
                .map { LookupElementBuilder.create(it).withIcon(CubaIcons.Beans.Bean) }
                .toList()
                .toTypedArray()
    }
}
