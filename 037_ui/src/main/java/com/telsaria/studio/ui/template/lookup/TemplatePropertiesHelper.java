/*
 * An empty package-private class with no members.
 */
package com.telsaria.studio.ui.template.lookup;

class TemplatePropertiesHelper {

}
