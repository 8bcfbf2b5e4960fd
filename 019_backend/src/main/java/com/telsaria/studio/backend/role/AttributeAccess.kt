/*
 * Attribute access levels; each maps to the annotation attribute spelled as its lowercased name.
 */
package com.telsaria.studio.backend.role

enum class AttributeAccess {
    View, Modify;

    val annotationAttrName = name.toLowerCase()
}
