/*
 * Shows and edits a printer's OctoPrint connection settings: the autoconnect flag, the baud rate,
 * the serial port and the API key. When setConnectionFactory runs before onCreateView, the fields
 * are filled from the printer's OCTOPRINT connection. Otherwise they get defaults: autoconnect on,
 * automatic baud rate and port "Auto". The baud rate field opens a selection popup. The API key
 * field cannot be typed into; tapping it starts the remote-connection wizard instead. isAvailable
 * checks the API key, writes the field values into connection (creating it if needed) and passes
 * it to the hosting details activity when that is the host.
 */
package com.solsalor.android.printer.connection.octoprint;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solsalor.android.R;
import com.solsalor.android.activities.printer_connection.PrinterConnectionDetailsActivity;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.wizard.connection.octoprint_remote.WizardConnectionOctoprintRemote;

import java.util.ArrayList;
import java.util.List;

public class OctoprintConnectionFragment extends ParentFragment {

    private CheckBox autoconnectCheckBox;
    public Connection connection;
    /**
     * Current baud rate, set only through setBaudRate; showBaudRateDialog marks it as selected and
     * isAvailable copies it into the connection.
     */
    private Connection.BaudRate baudRate;
    /**
     * Printer handed to the remote-connection wizard when the API key field is tapped; it stays
     * null unless setConnectionFactory was called.
     */
    private Printer2 connectionFactory;

    /**
     * Returns null when the key has at least one character, otherwise the error message; callers
     * treat null as valid.
     */
    public Text validateApiKey(String apiKey) {
        Text message = null;
        if(apiKey == null || apiKey.length() == 0)
            message = new Text(getString(R.string.please_configure_local_or_remote_connection_before_save));
        return message;
    }

    public void setComPort(String comPort) {
        // Needs rootView, so this and the other setters may only run after onCreateView has
        // inflated the layout.
        CustomTextInputLayout inputComPort = rootView.findViewById(R.id.comView);
        TextInputEditText editText = (TextInputEditText) inputComPort.getEditText();
        editText.setText(comPort);
        inputComPort.setHintEnabled(true);
    }

    public void setApiKey(String apiKey) {
        CustomTextInputLayout inputComPort = rootView.findViewById(R.id.solsalorApiKeyView);
        EditText editText = inputComPort.getEditText();
        editText.setText(apiKey);
        inputComPort.setHintEnabled(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId())
        {
            // Tapping the label beside the checkbox flips its current state, so the text works as
            // part of the checkbox.
            case R.id.autoconnectViewText:
                setAutoconnect(!autoconnectCheckBox.isChecked());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_connection_details_octoprint);

        autoconnectCheckBox = rootView.findViewById(R.id.autoconnectView);
        ((TextView)(rootView.findViewById(R.id.autoconnectViewText))).setOnClickListener(this);
        CustomTextInputLayout inputBaudrate = rootView.findViewById(R.id.baudrateView);
        inputBaudrate.getEditText().setClickable(true);
        // With no input type the field accepts no typing, so the baud rate can only change through
        // the popup opened by the listener below.
        inputBaudrate.getEditText().setInputType(InputType.TYPE_NULL);
        inputBaudrate.setListener(v -> showBaudRateDialog());

        CustomTextInputLayout inputSolsalorApi = rootView.findViewById(R.id.solsalorApiKeyView);
        inputSolsalorApi.getEditText().setClickable(true);
        inputSolsalorApi.getEditText().setInputType(InputType.TYPE_NULL);
        inputSolsalorApi.setListener(v -> {
            WizardConnectionOctoprintRemote.start(getActivity(), connectionFactory);
            // The current activity is finished right after the wizard starts, so this screen is
            // removed rather than left behind the wizard.
            getActivity().finish();
        });


        if(connection != null) {
            setAutoconnect(connection.autoconnect);
            setBaudRate(connection.baudrate);
            // A null or empty stored port is shown as "Auto".
            setComPort(connection.serialPort == null || connection.serialPort.length() == 0 ? "Auto" : connection.serialPort);
            setApiKey(connection.apiKey);
        } else {
            // New connection defaults; the API key stays empty, so isAvailable rejects saving
            // until a key is present.
            setAutoconnect(true);
            setBaudRate(Connection.BaudRate.BDRAuto);
            setComPort("Auto");
        }



        showContent();
        return rootView;
    }

    public void setAutoconnect(boolean enable) {
        autoconnectCheckBox.setChecked(enable);
    }

    public void showBaudRateDialog() {
        List<MultipleSelectionAdapter.SelectableItem> list = new ArrayList<>();
        for (Connection.BaudRate baudRate : Connection.BaudRate.values()) {
            // Each enum value becomes one row, and only the row equal to the current baudRate is
            // flagged as selected.
            list.add(new MultipleSelectionAdapter.SelectableItem(baudRate.getLabel(), baudRate, this.baudRate == baudRate));
        }
        final AdapterPopup popup = new AdapterPopup(getActivity(), null);
        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity());
        adapter.setItems(list);
        adapter.setListener(new SelectableListAdapter.AdapterListener() {
            @Override
            public void onHeaderClick() { }
            @Override
            public void onFooterClick() { }
            @Override
            public void onItemClick(Object object) {
                // The item's value is the BaudRate enum put in by the loop above, so the cast
                // always matches.
                OctoprintConnectionFragment.this.baudRate = (Connection.BaudRate)((MultipleSelectionAdapter.SelectableItem)object).value;
                OctoprintConnectionFragment.this.setBaudRate(OctoprintConnectionFragment.this.baudRate );
                popup.dismiss();
            }
        });
        popup.setHeader("Baudrate", R.drawable.ic_usb );
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    @Override
    public boolean isAvailable() {

        // The port is saved exactly as displayed, so with the default the literal text "Auto" ends
        // up in serialPort.
        String comPort = ((TextInputEditText)((CustomTextInputLayout)rootView.findViewById(R.id.comView)).getEditText()).getText().toString();
        String apiKey = ((TextInputEditText)((CustomTextInputLayout)rootView.findViewById(R.id.solsalorApiKeyView)).getEditText()).getText().toString();

        // Validation runs before anything is written, so a rejected save leaves connection
        // untouched.
        Text error = validateApiKey(apiKey);
        if(error != null) {
            new MessagePopup(getActivity()).showError(error.text);
            return false;
        }

        // A connection object is created only on the first successful save, typed as OCTOPRINT.
        if(connection == null) {
            connection = new Connection();
            connection.type = Connection.ConnectionType.OCTOPRINT;
        }

        connection.serialPort = comPort;
        connection.baudrate = baudRate;
        connection.autoconnect = autoconnectCheckBox.isChecked();
        connection.apiKey = apiKey;

        // With any other host the values are kept only in this fragment's connection field.
        if(getActivity() instanceof PrinterConnectionDetailsActivity)
            ((PrinterConnectionDetailsActivity)getActivity()).userPrinter.updateConnection(connection);

        return true;
    }

    public void setConnectionFactory(Printer2 connectionFactory) {
        this.connectionFactory = connectionFactory;
        // Takes the printer's existing OCTOPRINT connection, which onCreateView then uses to fill
        // the fields.
        connection = connectionFactory.getConnection(Connection.ConnectionType.OCTOPRINT);
    }

    /**
     * Requires a non-null rate, since its label is read for display.
     */
    public void setBaudRate(Connection.BaudRate baudRate) {
        this.baudRate = baudRate;
        CustomTextInputLayout inputComPort = rootView.findViewById(R.id.baudrateView);
        TextInputEditText editText = (TextInputEditText) inputComPort.getEditText();
        editText.setText(baudRate.getLabel());
        inputComPort.setHintEnabled(true);
    }

}
