/*
 * Presents a role declared by an annotated class as a Role object, reading each property from that
 * class's annotations when it is accessed. RolePsi keeps only a smart pointer to the class, and
 * each property getter passes the re-resolved class to a companion function. Scalar annotation
 * attributes go through MetadataUtil.raPsiCached. Permission collections are built from
 * getAccessAnnotations results and stored with CachedValuesManager on the class, with the
 * dependencies listed in each Result. Instances are obtained only through invoke or getInstance,
 * because the constructor is private.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.telsaria.studio.backend.CubaSmartPointerFactory
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

class RolePsi private constructor(psiClass: PsiClass) : Role {

    /**
     * The pointer is stored instead of the PsiClass so the object can outlive reparsing; the class
     * is resolved again on every access.
     */
    private val pointer: SmartPsiElementPointer<PsiClass> = CubaSmartPointerFactory.createPointer(psiClass)

    /**
     * The !! throws for a class that has no qualified name, such as a local or anonymous class.
     */
    override val fqn: String
        get() = psiClass.qualifiedName!!

    val psiClass: PsiClass
        get() {
            val psiClass = pointer.element
            // Once the class no longer resolves, for example after deletion, every property getter
            // fails here with IllegalStateException.
            if (psiClass !is PsiClass) throw IllegalStateException("Role class was invalidated")
            return psiClass
        }

    override val name
        get() = getRoleName(psiClass)

    override val default: Boolean
        get() = getDefault(psiClass)

    override val superRole: Boolean
        get() = getSuperRole(psiClass)

    override val description: String?
        get() = getDescription(psiClass)

    override val securityScope: String?
        get() = getSecurityScope(psiClass)

    override val entityPermissions: List<EntityPermission>
        get() = getEntityPermissions(psiClass)

    override val entityAttributesPermissions: List<EntityAttributesPermission>
        get() = getEntityAttributesPermissions(psiClass)

    override val specificPermissions: Set<String>
        get() = getSpecificPermissions(psiClass)

    override val screenIds: Set<String>
        get() = getScreenIds(psiClass)

    override val screenComponentPermissions: List<ScreenComponentPermission>
        get() = getScreenComponentPermissions(psiClass)

    companion object {

        // Returns null when the class lacks the annotation, and each getter below then falls back
        // to its default.
        private fun getRoleAnnotation(psiClass: PsiClass): PsiAnnotation? {
            return psiClass.getAnnotation("com.telsaria.cuba.security.app.role.annotation.Role")
        }

        // A missing annotation and a missing name attribute both give "", so a caller cannot tell
        // the two cases apart.
        fun getRoleName(psiClass: PsiClass): String = MetadataUtil.raPsiCached(psiClass, Computable {
            getRoleAnnotation(psiClass)?.let {
                CubaAnnotationUtil.getStringAttributeValue(it, "name") ?: ""
            } ?: ""
        })

        fun getDefault(psiClass: PsiClass): Boolean = MetadataUtil.raPsiCached(psiClass, Computable {
            getRoleAnnotation(psiClass)?.let {
                CubaAnnotationUtil.getBooleanAttributeValue(it, "isDefault") ?: false
            } ?: false
        })

        fun getSuperRole(psiClass: PsiClass): Boolean = MetadataUtil.raPsiCached(psiClass, Computable {
            getRoleAnnotation(psiClass)?.let {
                CubaAnnotationUtil.getBooleanAttributeValue(it, "isSuper") ?: false
            } ?: false
        })

        // A missing annotation gives "", but a present annotation without the attribute gives
        // whatever getStringAttributeValue returns, which may be null.
        fun getDescription(psiClass: PsiClass): String? = MetadataUtil.raPsiCached(psiClass, Computable<String?> {
            val annotation = getRoleAnnotation(psiClass)
            if (annotation != null) CubaAnnotationUtil.getStringAttributeValue(annotation, "description") else ""
        })

        fun getSecurityScope(psiClass: PsiClass): String? = MetadataUtil.raPsiCached(psiClass, Computable<String?> {
            val annotation = getRoleAnnotation(psiClass)
            if (annotation != null) CubaAnnotationUtil.getStringAttributeValue(annotation, "securityScope") else ""
        })

        fun getEntityPermissions(psiClass: PsiClass): List<EntityPermissionPsi> =
                CachedValuesManager.getCachedValue(psiClass, CachedValueProvider {
                    // Each create result is a pair of a permission and its source; unzip splits
                    // these into the cached list and the elements whose changes must invalidate
                    // it. Annotations for which create returns null are dropped by mapNotNull.
                    val (entityPermissions, related) = getAccessAnnotations(psiClass, RoleAccessType.EntityPermissions)
                            .mapNotNull(EntityPermissionPsi.Companion::create)
                            .unzip()
                    // Navigation elements are used as dependencies, so for a compiled class the
                    // cache follows its navigation counterpart.
                    val dependencies = (related + psiClass).map(PsiElement::getNavigationElement)
                    CachedValueProvider.Result.create(entityPermissions, dependencies)
                })


        fun getEntityAttributesPermissions(psiClass: PsiClass): List<EntityAttributesPermissionPsi> =
                CachedValuesManager.getCachedValue(psiClass, CachedValueProvider {
                    val (entityAttributesPermissions, related) = getAccessAnnotations(psiClass, RoleAccessType.EntityAttributePermissions)
                            .mapNotNull(EntityAttributesPermissionPsi.Companion::create)
                            .unzip()
                    // Here the second pair component is a collection per permission, so it is
                    // flattened before the class is appended.
                    val dependencies = (related.flatten() + psiClass).map(PsiElement::getNavigationElement)
                    CachedValueProvider.Result.create(entityAttributesPermissions, dependencies)
                })


        fun getSpecificPermissions(psiClass: PsiClass): Set<String> =
                CachedValuesManager.getCachedValue(psiClass, CachedValueProvider {
                    val specificPermissions = getAccessAnnotations(psiClass, RoleAccessType.SpecificPermissions)
                            .flatMap {
                                RoleParser.getInstance(it)
                                        ?.parseStringAttributes(it, "permissions").orEmpty()
                            }
                            .toSet()
                    // Only the class's navigation element is a dependency here, unlike the entity
                    // permission caches above.
                    CachedValueProvider.Result.create(specificPermissions, psiClass.navigationElement)
                })

        fun getScreenIds(psiClass: PsiClass): Set<String> = CachedValuesManager.getCachedValue(psiClass, CachedValueProvider {
            val screenIds = getAccessAnnotations(psiClass, RoleAccessType.ScreenPermissions)
                    .flatMap {
                        RoleParser.getInstance(it)
                                ?.parseStringAttributes(it, "screenIds").orEmpty()
                    }
                    .toSet()
            CachedValueProvider.Result.create(screenIds, psiClass.navigationElement)
        })

        fun getScreenComponentPermissions(psiClass: PsiClass): List<ScreenComponentPermission> = CachedValuesManager.getCachedValue(psiClass, CachedValueProvider {
            // permissions declared for the same screen are merged into one
            val resultScreenComponents = getAccessAnnotations(psiClass, RoleAccessType.ScreenComponentPermissions)
                    .mapNotNull(ScreenComponentPermissionPsi.Companion::create)
                    .groupBy { it.screenId }
                    .mapValues {
                        // Example: two annotations for screen "s" with deny values a and b reduce
                        // to one entry whose deny is a + b; the screenId of the first is kept, and
                        // a screen with one annotation passes through unchanged.
                        it.value.reduce { acc, next ->
                            ScreenComponentPermissionPsi(
                                    acc.screenId,
                                    acc.deny + next.deny,
                                    acc.view + next.view,
                                    acc.modify + next.modify
                            )
                        }
                    }
                    .values
                    .toList()
            // This cache depends on the class itself, not on its navigation element as the other
            // caches do.
            CachedValueProvider.Result.create(resultScreenComponents, psiClass)
        })

        // The wrapper itself goes through raPsiCached, so repeated lookups for one class can
        // return the same RolePsi.
        operator fun invoke(psiClass: PsiClass): RolePsi = MetadataUtil.raPsiCached(psiClass, Computable {
            RolePsi(psiClass)
        })

        fun getInstance(psiClass: PsiClass): RolePsi = invoke(psiClass)

    }

}
