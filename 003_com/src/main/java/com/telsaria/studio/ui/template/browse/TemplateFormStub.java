/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telsaria.studio.ui.template.browse;

class TemplateFormStub {
}
