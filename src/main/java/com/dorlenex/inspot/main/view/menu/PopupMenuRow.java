/*
 * Holds one popup menu row: a label, the PopupRowAction it triggers, an image resource id and a
 * reference object. All four are set only at construction and are read through getters.
 */
package com.dorlenex.inspot.main.view.menu;

public class PopupMenuRow {

    private String name;

    private PopupRowAction action;

    private Object reference;

    private int imgResource;

    /**
     * Only the action is set here, so name and reference stay null and imgResource stays 0.
     */
    public PopupMenuRow(PopupRowAction action) {
        this.action = action;
    }

    public PopupMenuRow(String name, PopupRowAction action, int imgResource, Object reference) {
        this.name = name;
        this.action = action;
        this.imgResource = imgResource;
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public PopupRowAction getAction() {
        return action;
    }

    public int getImgResource() {
        return imgResource;
    }

    public Object getReference() {
        return reference;
    }
}
