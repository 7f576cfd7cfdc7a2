/*
 * Supplies the wait screen's content: it only inflates the fixed wait layout and keeps no state,
 * so the activity adds it once and lets the fragment manager restore it after recreation.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlenex.inspot.main.R;

public class AddInspotWaitFragment extends Fragment {

    public static AddInspotWaitFragment newInstance() {
        return new AddInspotWaitFragment();
    }

    public AddInspotWaitFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_inspot_wait, container, false);
    }

}
