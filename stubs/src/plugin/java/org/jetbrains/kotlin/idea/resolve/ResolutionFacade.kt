// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.resolve.ResolutionFacade (not in
// kotlin-compiler): the IDE's resolve entry point for a group of elements. The callers only take one
// from KotlinCacheService and hand it to TypeUtils.resolveToKotlinType; it holds the module that the
// host's analysis of the project's Kotlin files resolved them in (null before that analysis).
package org.jetbrains.kotlin.idea.resolve

import org.jetbrains.kotlin.descriptors.ModuleDescriptor

class ResolutionFacade(val moduleDescriptor: ModuleDescriptor?)
