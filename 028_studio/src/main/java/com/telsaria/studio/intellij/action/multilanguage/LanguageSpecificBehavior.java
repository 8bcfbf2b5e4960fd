/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.telsaria.studio.intellij.action.multilanguage;

public interface LanguageSpecificBehavior {
}
