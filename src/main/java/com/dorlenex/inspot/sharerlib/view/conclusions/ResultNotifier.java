package com.dorlenex.inspot.sharerlib.view.conclusions;

/**
 * Generic API introduced for communication usage between fragments or activity and it's nested fragments
 */
public interface ResultNotifier {

    /**
     * Used for showing success view
     */
    void showSuccess();

    /**
     * Used for showing error view
     */
    void showError(String errorMessage);
}
