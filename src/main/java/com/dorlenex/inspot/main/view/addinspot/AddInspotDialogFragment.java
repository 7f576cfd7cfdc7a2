package com.dorlenex.inspot.main.view.addinspot;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;

/**
 * Manual entry of the serial number, for when the QR code cannot be scanned. Only a serial the
 * input validator accepts (after trimming) reaches OnResultListener.onPositiveResult; anything
 * else keeps the dialog open with an error under the field.
 */
public class AddInspotDialogFragment extends DialogFragment {

    private static final String LOG_CLASS = "inspot [" + AddInspotDialogFragment.class.getSimpleName() + "] ";

    /**
     * Not kept in the arguments, so it is null after the dialog is recreated.
     */
    private OnResultListener listener;

    private EditText input;
    private TextInputLayout textInputLayout;

    public static AddInspotDialogFragment newInstance(OnResultListener listener) {

        AddInspotDialogFragment f = new AddInspotDialogFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_inspot, null);
        input = (EditText)view.findViewById(R.id.add_inspot_dialog_serial_number);
        textInputLayout = (TextInputLayout)view.findViewById(R.id.add_inspot_dialog_text_input_layout);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error shown for the previous input.
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The positive listener is set in onStart, once the dialog is shown, so that an invalid
        // serial does not close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_inspot_dialog_title)
                .setMessage(R.string.add_inspot_dialog_message)
                .setView(view)
                .setPositiveButton(R.string.add_inspot_dialog_positive_button, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {

        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String serialNumber = input.getText().toString().trim();

                if (AppController.getInstance().getInputValidator().validateSerialNumber(serialNumber)) {

                    Logger.i(LOG_CLASS, "[onClick] Valid serial number: " + serialNumber);
                    dismiss();
                    if (listener != null) {
                        listener.onPositiveResult(serialNumber);
                    }
                }
                else {

                    Logger.e(LOG_CLASS, "[onClick] Invalid serial number: " + serialNumber);
                    textInputLayout.setError(getString(R.string.add_inspot_dialog_wrong_format_warning));
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // Every way of closing (OK, cancel, back, outside tap) ends here.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * An abstract class rather than an interface: callers override onDismiss with package access,
     * and it is optional.
     */
    public abstract static class OnResultListener {

        void onDismiss() {
        }

        public abstract void onPositiveResult(String serialNumber);
    }
}
