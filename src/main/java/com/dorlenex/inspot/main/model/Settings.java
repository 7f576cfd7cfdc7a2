/*
 * Holds a passcode and the id of the active account as a mutable value object, with a toString
 * that prints both on indented lines.
 */
package com.dorlenex.inspot.main.model;

/**
 * Settings container, representing all required information in order to create
 * secure access to the application
 *
 */
public class Settings {

    private String passcode;

    private long activeAccount;

    /**
     * Leaves the passcode null, and toString then prints it as null.
     */
    public Settings(long activeAccount){
        this.activeAccount = activeAccount;
    }

    /**
     * The Long argument is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public Settings(String passcode,Long activeAccount){
        this.passcode = passcode;
        this.activeAccount = activeAccount;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public long getActiveAccount() {
        return activeAccount;
    }

    public void setActiveAccount(long activeAccount) {
        this.activeAccount = activeAccount;
    }

    @Override
    public String toString(){
        return "    PASSCODE : " + passcode + "\n"
              +"    ACTIVE ACCOUNT : " + activeAccount + "\n";
    }

}
