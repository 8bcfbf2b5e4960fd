/*
 * Declares an empty package-private class with no members, fields or methods.
 */
package com.telsaria.studio.backend.annotation.attributes;

class AnnotationPlaceholder {
}
