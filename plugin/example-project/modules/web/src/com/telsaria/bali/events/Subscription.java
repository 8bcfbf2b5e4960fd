/*
 * Interface for the handle that Screen.addInitListener returns, with no members.
 */
package com.telsaria.bali.events;

public interface Subscription {
}
