package com.selbelix.engine.cart;

/**
 * The shop's categories, loaded for a delegate; at most maxItems of them when it is above 0.
 */
public abstract class CategoryList {

    public CategoryListDelegate delegate;
    public int maxItems;

    public abstract void load();
}
