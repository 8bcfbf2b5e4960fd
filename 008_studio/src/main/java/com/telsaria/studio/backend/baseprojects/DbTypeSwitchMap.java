package com.telsaria.studio.backend.baseprojects;
