/*
 * Empty class with no fields or methods; only its type exists.
 */
package com.telsaria.studio.common.events;

public class NoOpSubscriber {
}
