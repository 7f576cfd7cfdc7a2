/*
 * Callbacks that the sharing fragments use to ask their host activity to open each sharing screen.
 */
package com.dorlenex.inspot.sharerlib.view;

public interface ScreenManager {

    public void startQrGenerator();
    public void startNfc();
    public void startQrCodeReader();
    public void startRevealPassword();
}
