/*
 * Builds a fragment that inflates a fixed layout and, when it was created with colour arguments,
 * tints its text view's background and text colour. Three factories cover the cases: no extras, a
 * backed fragment kept only as a field, or two colour ints stored in the argument bundle.
 * onCreateView reads the bundle back under the same two keys.
 */
package com.dorlenex.inspot.main.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;

/*
 * Lightweight fragment shown when there is no Internet, and the current fragment
 * needs it.
 *
 */
public class NoInternetFragment extends Fragment {

    private static final String ARG_NO_INTERNET_BACKGROUND_COLOR = "NO_INTERNET_BACKGROUND_COLOR";
    private static final String ARG_NO_INTERNET_FOREGROUND_COLOR = "NO_INTERNET_FOREGROUND_COLOR";

    private Fragment backedFragment;

    public static NoInternetFragment newInstance() {
        return new NoInternetFragment();
    }

    public static NoInternetFragment newInstance(Fragment backedFragment) {
        NoInternetFragment fragment = new NoInternetFragment();

        // The backed fragment is kept as a property, not in the arguments
        fragment.setBackedFragment(backedFragment);

        return fragment;
    }

    /**
     * Both colours go into the arguments bundle, so onCreateView can read them back whenever the
     * view is built.
     */
    public static NoInternetFragment newInstance(int backgroundColor, int foregroundColor) {
        NoInternetFragment fragment = new NoInternetFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_NO_INTERNET_BACKGROUND_COLOR, backgroundColor);
        args.putInt(ARG_NO_INTERNET_FOREGROUND_COLOR, foregroundColor);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_internet, container, false);

        // Only this factory sets arguments. Without them the layout's own colours stay, and a key
        // missing from the bundle would make getInt return 0.
        if (getArguments() != null) {
            TextView text = view.findViewById(R.id.no_internet_fragment_text);
            text.setBackgroundColor(getArguments().getInt(ARG_NO_INTERNET_BACKGROUND_COLOR));
            text.setTextColor(getArguments().getInt(ARG_NO_INTERNET_FOREGROUND_COLOR));
        }

        return view;
    }

    public Fragment getBackedFragment() {
        return backedFragment;
    }

    public void setBackedFragment(Fragment backedFragment) {
        this.backedFragment = backedFragment;
    }
}
