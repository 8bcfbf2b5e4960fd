/*
 * Thrown when no service of a requested interface exists for a language.
 */
package com.telsaria.studio.backend.multilanguage

class LanguageServiceNotFoundException : Exception()
