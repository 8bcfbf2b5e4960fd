package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.AsyncEvent;

@AsyncEvent
public class ModulesPrefixChangeEvent {
}
