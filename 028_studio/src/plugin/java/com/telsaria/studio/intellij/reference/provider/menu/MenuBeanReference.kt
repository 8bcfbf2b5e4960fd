/*
 * Resolves a menu attribute value as a bean name and offers every known bean name for completion.
 * resolve stops at the first bean class with that name and otherwise falls back to the middleware
 * service registered under it. getVariants merges bean definition classes with all registered
 * service classes and turns each into its bean name.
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

class MenuBeanReference(element: XmlAttributeValue)
	: PsiReferenceBase<XmlAttributeValue>(element, false), EmptyResolveMessageProvider {

	/**
	 * Shown by the IDE when resolve returns null, since the reference is not soft.
	 */
	override fun getUnresolvedMessagePattern(): String = "Unable to find a bean with this name"

	override fun resolve(): PsiElement? {
		val beanName = element.value
		if (beanName == null || beanName.isBlank()) {
			return null
		}

		val foundBeanSearch = CommonProcessors.FindFirstProcessor<PsiClass>()
		BeanSearch.getInstance(element.project)
				.walkBeanClassesWithName(CubaScopeUtils.getOptimalSearchScope(element),
						beanName, foundBeanSearch)

		if (foundBeanSearch.isFound) {
			return foundBeanSearch.foundValue
		}

		return MiddlewareServiceSearch.getInstance(element.project)
				.findService(element, beanName)
	}

	override fun getVariants(): Array<Any> {
		val allBeansSearchList = ArrayList<PsiClass>()
		val allBeansSearch = CommonProcessors.CollectProcessor<PsiClass>(allBeansSearchList)

		BeanSearch.getInstance(element.project)
				.walkBeanDefinitionClasses(CubaScopeUtils.getOptimalSearchScope(element), allBeansSearch)

		MiddlewareServiceSearch.getInstance(element.project)
				.walk(element, Processor<MiddlewareServiceSearch.ServiceRegistrationInfo> {
					allBeansSearch.process(it.serviceClass)
				})

		// Classes can share a bean name or yield none, so null and blank names are dropped and
		// duplicates removed before the lookup entries are built.
		return allBeansSearchList
				.mapNotNull {
					SpringUtils.getBeanName(it)
				}
				.filter {
					it.isNotBlank()
				}
				.distinct()
				.map {
					LookupElementBuilder.create(it)
							.withIcon(CubaIcons.Beans.Bean)
				}
				.toTypedArray()
	}
}
