/*
 * Package-private class with no fields, methods or constructors of its own.
 */
package com.telsaria.studio.backend.project;

class ReservedHolder {
}
