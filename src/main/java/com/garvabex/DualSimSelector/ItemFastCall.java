package com.garvabex.DualSimSelector;

import android.graphics.Bitmap;

/**
 * A contact of the fast-call list; photo is null when the contact has none.
 */
public class ItemFastCall {

    private String name;
    private String number;
    private Bitmap photo;

    public ItemFastCall(String name, String number, Bitmap photo) {
        this.name = name;
        this.number = number;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Bitmap getPhoto() {
        return photo;
    }
}
