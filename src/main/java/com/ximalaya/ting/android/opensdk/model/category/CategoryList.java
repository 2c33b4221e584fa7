/*
 * Holds the category list that Gson reads from the "categories" key. getCategories returns that
 * list as read, or null when the key is absent.
 */
package com.ximalaya.ting.android.opensdk.model.category;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * All categories.
 */
public class CategoryList {
    @SerializedName("categories")
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
