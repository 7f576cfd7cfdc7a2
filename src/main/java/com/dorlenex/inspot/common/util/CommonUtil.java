package com.dorlenex.inspot.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewTreeObserver;

public final class CommonUtil {

    /**
     * The keyboard counts as shown when it covers more than this share of the window height.
     */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    private CommonUtil() {
    }

    /**
     * A size in the device's locale and units, for example "1.5 MB".
     */
    public static String convertBytesToString(Context ctx, long bytes) {
        return Formatter.formatFileSize(ctx, bytes);
    }

    public static boolean isCameraAvailable(PackageManager pm) {
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The listener hears each change of keyboard visibility, judged from how much of the
     * activity's window the visible frame leaves out.
     */
    public static void setKeyboardVisibilityListener(Activity activity, final KeyboardVisibilityListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible;
            private final Rect frame = new Rect();

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getRootView().getHeight();
                boolean nowVisible = height - frame.bottom > height * KEYBOARD_MIN_HEIGHT_RATIO;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onKeyboardVisibilityChanged(nowVisible);
                }
            }
        });
    }

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }
}
