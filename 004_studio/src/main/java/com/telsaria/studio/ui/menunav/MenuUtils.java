/*
 * Package-private class that declares no fields or methods.
 */
package com.telsaria.studio.ui.menunav;

class MenuUtils {
}
