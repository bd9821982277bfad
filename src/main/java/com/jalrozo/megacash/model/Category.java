/*
 * Plain holder for one category's name, id and selected flag, with a getter and setter for each
 * and no other logic; selected starts false until setSelected changes it.
 */
package com.jalrozo.megacash.model;

/**
 * One ad category in the preferred-categories dialog.
 */
public class Category {
    private String category;
    private int categoryId;
    private boolean selected;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
