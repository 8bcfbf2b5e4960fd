package com.telsaria.studio.intellij.reference.provider.screen

/**
 * Orders the descriptor path variants of a screen descriptor reference: paths inside the module
 * first, paths inside jars (which start with '/') last, each group keeping its order.
 */
class VariantComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int = o1.startsWith("/").compareTo(o2.startsWith("/"))
}
