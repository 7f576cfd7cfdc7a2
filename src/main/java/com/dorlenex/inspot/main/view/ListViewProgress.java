package com.dorlenex.inspot.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorlenex.inspot.common.ThreadManager;
import com.dorlenex.inspot.main.R;

/**
 * Custom view to wrap ListView with progress bar
 *
 */
public class ListViewProgress extends RelativeLayout {

    // Current state of the progress bar (shown or hidden)
    private boolean loadingShown = false;

    private ProgressBar progressBar;
    private ListView listView;

    private Runnable runnable;

    public ListViewProgress(Context context) {
        super(context);
        init();
    }

    public ListViewProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors end here, so both children always come from list_view_progress and
     * that layout must contain both ids.
     */
    private void init() {
        inflate(getContext(), R.layout.list_view_progress, this);

        listView = findViewById(R.id.list_view_widget);
        progressBar = findViewById(R.id.list_view_progress_bar);
    }

    public ListView getListView() {
        return listView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Shows or hides the progress bar after a short delay
     * @param shown (true/false)
     * Hide/Show (true/false)
     */
    public void showLoadingDelayed(final boolean shown) {
        showLoadingDelayed(shown, false);
    }

    /**
     * Shows or hides the progress bar after a short delay
     * @param shown (true/false)
     * Hide/Show (true/false)
     *
     * @param affectList (true/false)
     * Effect on listview (true-> listview visibility will be changed depending on set by progressbar)
     *                    (false-> list will not reflect and keep the state)
     */
    public void showLoadingDelayed(final boolean shown, final boolean affectList) {
        // Requested state is already the current one, cancel any pending change
        if (loadingShown == shown) {
            // A pending runnable always carries the opposite value, so cancelling it means a show
            // followed by a hide within 200 ms never flashes the bar.
            if (runnable != null) {
                ThreadManager.removeCallbacksFromUiThread(runnable);
                runnable = null;
            }

            // Schedule the change unless one is already pending
        } else {
            // A pending runnable already carries this same value, because a boolean has only two
            // states. The affectList of this later call is ignored.
            if (runnable == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        showLoading(shown, true, affectList);
                        // Cleared so that the next state change can schedule a new runnable.
                        runnable = null;
                    }
                };
                // The 200 ms delay lets short loads finish before the bar appears.
                ThreadManager.delayOnUiThread(runnable, 200);
            }
        }
    }

    /**
     * If the state is unchanged, nothing happens. A direct call does not cancel a pending delayed
     * change, but that change then finds the state already set and does nothing.
     */
    private void showLoading(boolean shown, boolean animate, boolean affectList) {
        // Only act when the requested state differs from the current one
        if (loadingShown != shown) {
            loadingShown = shown;

            if (loadingShown) {
                if (animate) {
                    // Show progress bar
                    progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_fade_in));
                }
                progressBar.setVisibility(VISIBLE);

                if (affectList) {
                    listView.setVisibility(GONE);
                }
            } else {
                if (animate) {
                    // Hide progress bar
                    progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_fade_out));
                }
                progressBar.setVisibility(GONE);

                if (affectList) {
                    listView.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void showLoading(boolean shown) {
        showLoading(shown, true, false);
    }

    public void showLoadingNoAnimation(boolean shown) {
        showLoading(shown, false, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops a pending change from running after the view has left the window.
        if (runnable != null) {
            ThreadManager.removeCallbacksFromUiThread(runnable);
            runnable = null;
        }
    }
}
