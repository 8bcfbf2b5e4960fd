/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.telsaria.studio.common.events;

public class PlaceholderEventG {
}
