/*
 * Package-private class with no fields, methods or declared supertype.
 */
package com.telsaria.studio.ui.app;

class EmptyView
{

}
