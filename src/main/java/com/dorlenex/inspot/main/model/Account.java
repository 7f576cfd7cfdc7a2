package com.dorlenex.inspot.main.model;

import com.dorlenex.inspot.common.model.GoogleUserPhoto;

/**
 * An account as stored in the accounts table: the server session token and the active cloud. The
 * id is the row id, null until the account is saved. The Google photo is kept in memory only.
 */
public class Account {

    private Long id;
    private String email;
    private String token;
    private Cloud cloud;
    private GoogleUserPhoto googleUserPhoto;

    public Account() {
    }

    public Account(String email, String token, Cloud cloud) {
        this.email = email;
        this.token = token;
        this.cloud = cloud;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Cloud getCloud() {
        return cloud;
    }

    public void setCloud(Cloud cloud) {
        this.cloud = cloud;
    }

    public GoogleUserPhoto getGoogleUserPhoto() {
        return googleUserPhoto;
    }

    public void setGoogleUserPhoto(GoogleUserPhoto googleUserPhoto) {
        this.googleUserPhoto = googleUserPhoto;
    }

    /**
     * Leaves the token out, since this text goes to the log that crash reports carry.
     */
    @Override
    public String toString() {
        return "Account { id=" + id + ", email=" + email + ", cloud=" + cloud + " }";
    }
}
