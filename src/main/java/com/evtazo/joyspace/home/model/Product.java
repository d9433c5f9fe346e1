/*
 * A mutable bean filled through its setters. id is a boxed Long and stays null until set, while
 * money is a double and reads 0 until set; description and url are carried as given and never
 * checked.
 */
package com.evtazo.joyspace.home.model;

/**
 * The product picked in the camera kiosk (Constant.product). money is the price in yuan.
 */
public class Product {
    private Long id;
    private String name;
    private double money;
    private String description;
    private String url;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
