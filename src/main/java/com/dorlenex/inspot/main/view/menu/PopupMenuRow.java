package com.dorlenex.inspot.main.view.menu;

public class PopupMenuRow {

    private String name;

    private PopupRowAction type;

    private Object reference;

    private int imgResource;

    /**
     * Action-only row: name and reference stay null and imgResource stays 0.
     */
    public PopupMenuRow(PopupRowAction popupRowAction) {
        this.type = popupRowAction;
    }

    public PopupMenuRow(String name, PopupRowAction type, int imgResource, Object reference) {
        this.name = name;
        this.type = type;
        this.imgResource = imgResource;
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value stored in the field named type.
     */
    public PopupRowAction getAction() {
        return type;
    }

    public int getImgResource() {
        return imgResource;
    }

    public Object getReference() {
        return reference;
    }
}
