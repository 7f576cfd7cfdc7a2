/*
 * First step of the add flow: it shows the host's toolbar and forwards a click on its single next
 * button to the host's onFirstFragmentNext. The host activity must implement
 * FirstFragmentListener, which onAttach enforces.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlenex.inspot.main.R;

public class AddInspotFirstFragment extends Fragment implements View.OnClickListener {

    private FirstFragmentListener listener;

    public static AddInspotFirstFragment newInstance() {
        AddInspotFirstFragment fragment = new AddInspotFirstFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_inspot_first, container, false);

        Button b = (Button)v.findViewById(R.id.buttonFirstNext);
        b.setOnClickListener(this);

        // The toolbar belongs to the host's layout, not this fragment's, so the host's content
        // view must already be set. Each step of the flow sets it visible when its view is
        // created.
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.add_inspot_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        try {
            listener = (FirstFragmentListener)activity;
        }
        catch(ClassCastException castException) {

            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement FirstFragmentListener.");
        }
    }

    @Override
    public void onClick(View view) {
        // Only buttonFirstNext is given this listener, so every click here means next.
        listener.onFirstFragmentNext();
    }

    public interface FirstFragmentListener {

        void onFirstFragmentNext();
    }
}
