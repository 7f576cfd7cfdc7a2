package com.dorlenex.inspot.common.model;

/**
 * The user of a Google access token, as the userinfo endpoint answers it. Only the picture is
 * read; the lenient mapper skips the other keys.
 */
public class UserInfo {

    private String picture;

    public UserInfo() {
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
