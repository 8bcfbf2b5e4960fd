/*
 * Resolves a menu XML attribute value to a bean class and offers bean names for completion.
 * `resolve` first walks bean classes with the given name in the optimal search scope and takes the
 * first match. If none is found, it falls back to the middleware service lookup. `getVariants`
 * feeds both bean definition classes and middleware services into one collector, then turns their
 * bean names into lookup items. An unresolved value reports the fixed message below.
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
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor

class MenuBeanReference(element: XmlAttributeValue) : PsiReferenceBase<XmlAttributeValue>(element, false), EmptyResolveMessageProvider {

    override fun getUnresolvedMessagePattern(): String {
        return "Unable to find a bean with this name"
    }

    override fun resolve(): PsiElement? {
        val beanName = element.value
        // A blank value skips both searches and leaves the reference unresolved.
        if (beanName.isBlank()) return null

        val beanResolver = CommonProcessors.FindFirstProcessor<PsiClass>()
        BeanSearch.getInstance(element.project).walkBeanClassesWithName(
                CubaScopeUtils.getOptimalSearchScope(element),
                beanName,
                beanResolver)
        // The middleware service lookup runs only when no bean class matched, so a bean wins over
        // a service with the same name.
        if (beanResolver.isFound) return beanResolver.foundValue

        return MiddlewareServiceSearch.getInstance(element.project).findService(element, beanName)
    }

    override fun getVariants(): Array<Any> {
        val beanClasses = CommonProcessors.CollectProcessor<PsiClass>()
        BeanSearch.getInstance(element.project).walkBeanDefinitionClasses(
                CubaScopeUtils.getOptimalSearchScope(element),
                beanClasses)
        // middleware services are offered alongside the bean definitions
        MiddlewareServiceSearch.getInstance(element.project).walk(element, Processor<PsiClass> { beanClasses.process(it) })
        // Classes whose bean name is null or blank are dropped, and `distinct` keeps a single item
        // when a bean and a service share a name; two classes both named "x" give one entry.
        val names: Array<Any> = beanClasses.results.mapNotNull { SpringUtils.getBeanName(it) }
                .filter { !it.isBlank() }
                .distinct()
                .map {
                    LookupElementBuilder.create(it)
                            .withIcon(CubaIcons.Beans.Bean)
                }
                .toTypedArray()
        return names
    }
}
