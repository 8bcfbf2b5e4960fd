// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.caches.resolve.IDEKotlinAsJavaSupport
// (not in kotlin-compiler): only findClassOrObjectDeclarations, which the callers use. The IDE answers
// from its Kotlin indexes; here the project's own Kotlin-as-Java support answers when the host
// registers one, otherwise no declaration is found.
package org.jetbrains.kotlin.idea.caches.resolve

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtClassOrObject

class IDEKotlinAsJavaSupport(private val project: Project) {

    fun findClassOrObjectDeclarations(fqName: FqName, searchScope: GlobalSearchScope): Collection<KtClassOrObject> =
            ServiceManager.getService(project, KotlinAsJavaSupport::class.java)
                    ?.findClassOrObjectDeclarations(fqName, searchScope)
                    ?: emptyList()
}
