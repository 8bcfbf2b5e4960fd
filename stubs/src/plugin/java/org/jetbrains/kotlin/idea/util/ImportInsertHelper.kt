// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.util.ImportInsertHelper (not in
// kotlin-compiler): the callers import it but call none of its members.
package org.jetbrains.kotlin.idea.util

abstract class ImportInsertHelper
