package com.telsaria.studio.backend.screen;
