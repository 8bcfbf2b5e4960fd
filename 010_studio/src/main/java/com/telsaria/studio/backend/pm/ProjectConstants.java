/*
 * Declares a package-private class with no fields, constants or methods.
 */
package com.telsaria.studio.backend.pm;

class ProjectConstants {
}
