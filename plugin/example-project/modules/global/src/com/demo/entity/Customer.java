package com.demo.entity;

public class Customer {
    private String name;
}
