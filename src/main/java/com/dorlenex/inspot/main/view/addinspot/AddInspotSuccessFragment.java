/*
 * Shows one success message and an OK button, and tells the hosting activity when the button is
 * pressed. The message travels in the fragment's arguments bundle, set by newInstance, so it is
 * still there after the system recreates the fragment. onAttach binds the host as listener before
 * the view exists, and onClick forwards to it.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;

public class AddInspotSuccessFragment extends Fragment implements View.OnClickListener {

    /**
     * Contract the host must implement; onAttach enforces it with a cast.
     */
    public interface SuccessFragmentListener {
        void onSuccessFragmentClick();
    }

    private static final String SUCCESS_MESSAGE_KEY = "success_message";
    private SuccessFragmentListener listener;

    /**
     * Arguments are used rather than fields because the framework recreates fragments through the
     * empty public constructor and restores only the arguments.
     */
    public static AddInspotSuccessFragment newInstance(String successMessage) {
        AddInspotSuccessFragment fragment = new AddInspotSuccessFragment();
        Bundle args = new Bundle();
        args.putString(SUCCESS_MESSAGE_KEY, successMessage);
        fragment.setArguments(args);
        return fragment;
    }

    public AddInspotSuccessFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_inspot_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String msg = getSuccessMessage();
        // A null message leaves whatever text the layout defines.
        if (msg != null) {
            TextView tv = (TextView) view.findViewById(R.id.add_inspot_success_text_message_container);
            tv.setText(msg);
        }

        Button okButton = (Button) view.findViewById(R.id.add_inspot_success_ok);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that is not a SuccessFragmentListener fails here, at attach time and with a
            // clearer message, instead of at the first click.
            listener = (SuccessFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SuccessFragmentListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        listener.onSuccessFragmentClick();
    }


    private String getSuccessMessage() {
        return getArguments().getString(SUCCESS_MESSAGE_KEY);
    }
}
