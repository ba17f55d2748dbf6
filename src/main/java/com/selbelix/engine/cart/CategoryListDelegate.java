package com.selbelix.engine.cart;

import java.util.ArrayList;

/**
 * Hears a CategoryList load: the categories received, then the end of the load, or an error.
 */
public interface CategoryListDelegate {

    void onCategoriesReceived(CategoryList categories, ArrayList<?> received);

    void onCategoryListLoaded(CategoryList categories, boolean complete);

    void onCategoryListError(CategoryList categories, Throwable error);
}
