package com.telsaria.studio.backend.pm;

/**
 * Put into the project templates' binding by ProjectGenerationBindingHelper; no template in the tree calls it yet.
 */
public class GroovyEscapeHelper {
}
