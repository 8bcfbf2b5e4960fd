/*
 * Resolves an XML attribute value to a parameterless method on the bean it names, and offers
 * completion candidates. Both methods first gather classes: indexed bean classes with that bean
 * name in the element's search scope, plus matching middleware services. Methods are then filtered
 * from each class's full method list, inherited ones included.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.telsaria.studio.backend.util.CubaScopeUtils
import com.telsaria.studio.intellij.indexing.bean.BeanSearchImpl
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.CommonProcessors

/**
 * Passing false marks the reference as hard, so an unresolved name is reported rather than
 * ignored.
 */
class MenuBeanMethodReference(element: XmlAttributeValue) : PsiReferenceBase<XmlAttributeValue>(element, false) {

    override fun resolve(): PsiElement? {
        val methodName = element.value
        // Blank values resolve to nothing instead of searching for an empty method name.
        if (methodName.isBlank())
            return null

        val beanName = element.getBeanName() ?: return null

        val processor = CommonProcessors.CollectProcessor<PsiClass>()
        BeanSearchImpl.getInstance(element.project).walkBeanClassesWithName(CubaScopeUtils.getOptimalSearchScope(element), beanName, processor)
        // findService may yield null; filterNotNull below drops it, so bean classes alone can
        // still resolve.
        val services = processor.results + MiddlewareServiceSearch.getInstance(element.project).findService(element, beanName)

        // Bean classes precede the service in this list, so a same-named method on a bean wins.
        return services.filterNotNull().flatMap { psiClass ->
            psiClass.allMethods.filter { method -> method.name == methodName && method.parameters.isEmpty() }
        }.distinctBy { it.name }.firstOrNull()
    }

    override fun getVariants(): Array<Any> {
        val beanName = element.getBeanName() ?: return arrayOf()

        val processor = CommonProcessors.CollectProcessor<PsiClass>()
        BeanSearchImpl.getInstance(element.project).walkBeanClassesWithName(CubaScopeUtils.getOptimalSearchScope(element), beanName, processor)
        // Returning true for non-matching services keeps the walk going.
        MiddlewareServiceSearch.getInstance(element.project).walk(element) { serviceInfo ->
            if (serviceInfo.beanName == beanName) processor.process(serviceInfo.serviceClass) else true
        }

        val services = processor.results

        val completions = services.flatMap {
            it.allMethods.filter { method ->
                method.parameters.isEmpty() && method.containingClass
                        ?.qualifiedName != "java.lang.Object" && method.modifierList
                        .hasModifierProperty("public") && !method.isConstructor } }
                .distinctBy { it.name }
        return completions.toTypedArray()
    }

}
