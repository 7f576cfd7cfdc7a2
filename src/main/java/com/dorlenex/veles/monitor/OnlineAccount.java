/*
 * Holds a snapshot of one online session: its session id, its email and two timestamps, passed in
 * as epoch milliseconds and stored as Date. The values are set only in the constructor and are
 * read through the getters and toString.
 */
package com.dorlenex.veles.monitor;

import java.util.Date;

public class OnlineAccount {
    private String sessionId;
    private String email;
    private Date onlineSince;
    private Date lastTimeAccess;

    public OnlineAccount(final String sessionId, final String email, final long onlineSince, final long lastTimeAccess) {
        this.sessionId = sessionId;
        this.email = email;
        // new Date(long) reads milliseconds since the epoch, so passing seconds would give a time
        // far too early.
        this.onlineSince = new Date(onlineSince);
        this.lastTimeAccess = new Date(lastTimeAccess);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getEmail() {
        return email;
    }

    public Date getOnlineSince() {
        return onlineSince;
    }

    public Date getLastTimeAccess() {
        return lastTimeAccess;
    }

    @Override
    public String toString() {
        return "Session ID : " + sessionId +
                " Email : " + email +
                ", Online since : " + onlineSince +
                ", Last time access : " + lastTimeAccess;
    }
}
