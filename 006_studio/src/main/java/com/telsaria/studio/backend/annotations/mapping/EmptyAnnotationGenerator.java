/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package com.telsaria.studio.backend.annotations.mapping;

class EmptyAnnotationGenerator {
}
