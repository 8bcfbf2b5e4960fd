/*
 * Uses the StudioAnnotationUtil defaults unchanged, with no overrides.
 */
package com.telsaria.studio.backend.util

class JavaStudioAnnotationUtil : StudioAnnotationUtil
