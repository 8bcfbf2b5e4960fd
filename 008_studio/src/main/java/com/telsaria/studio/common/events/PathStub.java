/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.telsaria.studio.common.events;

public class PathStub {
}
