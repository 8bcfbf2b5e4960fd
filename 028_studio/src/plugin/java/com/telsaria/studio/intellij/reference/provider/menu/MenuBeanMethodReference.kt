/*
 * Resolves and completes an attribute naming a method on the bean given by the bean attribute of
 * the same tag. Both resolve and getVariants gather candidate classes from bean classes registered
 * under that name and from the middleware service with that name. They then keep only
 * parameterless methods. The reference is not soft, so a value that fails to resolve is reported.
 */
package com.telsaria.studio.intellij.reference.provider.menu

import com.telsaria.studio.backend.util.CubaScopeUtils
import com.telsaria.studio.intellij.indexing.bean.BeanSearchImpl
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor

class MenuBeanMethodReference(element: XmlAttributeValue)
	: PsiReferenceBase<XmlAttributeValue>(element, false) {

	override fun resolve(): PsiElement? {
		val methodName = element.value
		if (methodName == null || methodName.isBlank()) {
			return null
		}

		val beanName = getBeanName(element) ?: return null

		val referenceClassesList = ArrayList<PsiClass>()
		val referenceClasses = CommonProcessors.CollectProcessor<PsiClass>(referenceClassesList)
		BeanSearchImpl.getInstance(element.project)
				.walkBeanClassesWithName(CubaScopeUtils.getOptimalSearchScope(element), beanName, referenceClasses)

		val referenceService = MiddlewareServiceSearch.getInstance(element.project)
				.findService(element, beanName)

		// findService may return null, so the service is appended and any null dropped in one
		// step.
		val services = (referenceClassesList + referenceService).filterNotNull()
		val suitableMethods = services
				.flatMap { it.allMethods.asList() }
				.filter { it.name == methodName && it.parameters.isEmpty() }

		// Every method left already has the requested name, so distinctBy leaves at most one. The
		// first parameterless match wins, and inherited methods count because allMethods is used.
		return suitableMethods
				.distinctBy { it.name }
				.firstOrNull()
	}

	override fun getVariants(): Array<Any> {
		val beanName = getBeanName(element) ?: return emptyArray()

		val referenceClassesList = ArrayList<PsiClass>()
		val referenceClasses = CommonProcessors.CollectProcessor<PsiClass>(referenceClassesList)
		BeanSearchImpl.getInstance(element.project)
				.walkBeanClassesWithName(CubaScopeUtils.getOptimalSearchScope(element), beanName, referenceClasses)

		MiddlewareServiceSearch.getInstance(element.project)
				.walk(element, Processor<MiddlewareServiceSearch.ServiceRegistrationInfo> {
					// Returning true from the else branch keeps the walk going past services with
					// other names.
					if (it.serviceName == beanName) {
						referenceClasses.process(it.serviceClass)
					} else {
						true
					}
				})

		return referenceClassesList
				.flatMap { it.allMethods.asList() }
				.filter {
					// Unlike resolve, completion also drops Object's methods, non-public methods
					// and constructors. A name shared by a bean class and its service shows up
					// only once.
					it.parameters.isEmpty() &&
							it.containingClass?.qualifiedName != "java.lang.Object" &&
							it.modifierList.hasModifierProperty(PsiModifier.PUBLIC) &&
							!it.isConstructor
				}
				.distinctBy { it.name }
				.toTypedArray()
	}
}
