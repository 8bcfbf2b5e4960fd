package com.telsaria.studio.backend.model;
