// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.resolve.ResolutionFacade (not in
// kotlin-compiler): the IDE's resolve entry point for a group of elements. The callers only take one
// from KotlinCacheService and hand it to TypeUtils.resolveToKotlinType, so it has no members.
package org.jetbrains.kotlin.idea.resolve

class ResolutionFacade
