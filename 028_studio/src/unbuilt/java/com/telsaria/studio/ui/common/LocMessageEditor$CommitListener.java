package com.telsaria.studio.ui.common;
