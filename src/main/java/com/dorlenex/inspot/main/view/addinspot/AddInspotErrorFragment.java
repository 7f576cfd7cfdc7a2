/*
 * Shows an error whose detail text is hidden behind a more-info button. Pressing the button
 * reveals the text, and only after that does the whole error screen become clickable. A tap on the
 * screen is then reported to the host through ErrorFragmentListener. The message is stored in the
 * fragment arguments by newInstance and read back by getErrorMessage.
 */
package com.dorlenex.inspot.main.view.addinspot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlenex.inspot.main.R;

public class AddInspotErrorFragment extends Fragment implements View.OnClickListener {

    private Button moreInfo;
    private TextView errorDetail;
    private RelativeLayout errorScreen;

    private static final String ERROR_MESSAGE_KEY = "message";

    private ErrorFragmentListener listener;

    public static AddInspotErrorFragment newInstance( String errorMessage ) {

        AddInspotErrorFragment f = new AddInspotErrorFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle, which the fragment manager restores along with the
        // fragment after recreation, so the message survives it.
        args.putString(ERROR_MESSAGE_KEY, errorMessage);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_add_inspot_error, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        errorDetail = (TextView)view.findViewById(R.id.add_inspot_error_detail);
        // The text is set right away but stays hidden until the more-info button is pressed.
        errorDetail.setVisibility(View.GONE);

        errorDetail.setText(getErrorMessage());

        moreInfo = (Button)view.findViewById(R.id.add_inspot_more_info);
        moreInfo.setVisibility(View.VISIBLE);
        moreInfo.setOnClickListener(this);

        errorScreen = (RelativeLayout)view.findViewById(R.id.add_inspot_error_screen);
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        try {
            // The host activity must implement ErrorFragmentListener; if it doesn't, attaching
            // fails with a ClassCastException.
            listener = (ErrorFragmentListener)activity;
        }
        catch(ClassCastException castException) {

            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement ErrorFragmentListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {

        if( view.getId() == R.id.add_inspot_more_info ) {

            moreInfo.setVisibility(View.GONE);
            errorDetail.setVisibility(View.VISIBLE);

            // The screen's listener is set here rather than in onViewCreated, so taps on the
            // screen do nothing until the detail is shown.
            errorScreen.setOnClickListener(this);
        }
        else if( view.getId() == R.id.add_inspot_error_screen) {

           listener.onErrorFragmentClick();
        }
    }

    public String getErrorMessage() {
        // Requires the arguments set by newInstance; a fragment built any other way has no bundle
        // to read.
        return this.getArguments().getString(ERROR_MESSAGE_KEY);
    }

    public interface ErrorFragmentListener {

        void onErrorFragmentClick();
    }
}
