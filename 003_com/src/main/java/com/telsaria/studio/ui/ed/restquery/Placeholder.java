/*
 * Declares an empty package-private class with no members.
 */
package com.telsaria.studio.ui.ed.restquery;

class Placeholder {

}
