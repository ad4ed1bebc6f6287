package com.renvavo.niceibo.task;

/**
 * One playlist that the panel lists for this device.
 */
public class ItemModel {

    private final String name;
    private final String url;

    public ItemModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
