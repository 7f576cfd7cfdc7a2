package com.dorlenex.inspot.main.model;

/**
 * A cloud as stored in the clouds table. The uid is the server's cloud id; the id is the row id,
 * null until the cloud is saved.
 */
public class Cloud {

    private Long id;
    private String uid;

    public Cloud() {
    }

    public Cloud(String uid) {
        this.uid = uid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "Cloud { id=" + id + ", uid=" + uid + " }";
    }
}
