/*
 * Holds a photo URL and its creation time in epoch milliseconds, both serialized by Jackson, and
 * reports whether the record is more than a week old.
 */
package com.dorlenex.inspot.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GoogleUserPhoto {
    /**
     * Kept in seconds (604800), so isExpired multiplies it by 1000 before comparing it with
     * milliseconds.
     */
    private static final long EXPIRATION_TIME = 60L * 60L * 24L * 7L; //week, in seconds
    @JsonProperty
    private String url;
    @JsonProperty
    private Long created = System.currentTimeMillis();

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Expired once more than a week has passed.
     */
    public @JsonIgnore boolean isExpired(){
        return (System.currentTimeMillis() - created) > EXPIRATION_TIME * 1000L;
    }
}
