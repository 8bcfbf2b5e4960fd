// Stand-in for toClassDescriptor of the Kotlin serialization plug-in
// (org.jetbrains.kotlinx.serialization.compiler.resolve), which kotlin-compiler lacks: written from the
// caller; the class descriptor behind a type, or null when the type's classifier is not a class.
package org.jetbrains.kotlinx.serialization.compiler.resolve

import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.types.KotlinType

val KotlinType?.toClassDescriptor: ClassDescriptor?
    get() = this?.constructor?.declarationDescriptor as? ClassDescriptor
