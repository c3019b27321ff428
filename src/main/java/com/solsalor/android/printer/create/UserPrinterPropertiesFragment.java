/*
 * Edits the physical properties of a printer being created: form factor, origin, G-code flavor,
 * extruder count, nozzle diameter, heated bed and heated chamber. The host must be
 * UserPrinterCreateActivity, whose printer is both the source of initial values and the target of
 * saved ones. onCreateView turns the three enum fields into popup pickers and then calls
 * loadSettings to copy existing printer values into the view. The enum choices live in this
 * fragment's fields as they are picked, whereas the extruder count and nozzle diameter are re-read
 * from their text fields when isAvailable runs. isAvailable parses those two values and checks
 * every value with validateInputs. Only when all checks pass does it write the values to the
 * printer. Choosing a circular form factor also forces the origin to center.
 */
package com.solsalor.android.printer.create;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solsalor.android.R;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Printer;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class UserPrinterPropertiesFragment  extends ParentFragment {

    /**
     * The three enum selections stay null until picked or loaded, and validateInputs rejects each
     * while null.
     */
    private Printer.FormFactor formFactor = null;
    private Printer.GcodeFlavor gcodeFlavor = null;
    private Printer.Origin origin = null;
    public CheckBox heatedBed;
    public CheckBox heatedChamber;
    /**
     * 0 means missing: it is set when the text does not parse, and validateInputs then asks for a
     * value.
     */
    public int extruderCount;
    /**
     * 0 means missing; validateInputs also rejects anything above 100, i.e. above 1.00 mm.
     */
    public int nozzleDiameter;

    private void showGcodeFlavorDialog() {
        List<MultipleSelectionAdapter.SelectableItem> list = new ArrayList<>();
        for (Printer.GcodeFlavor gcodeFlavor : Printer.GcodeFlavor.values()) {
            // The current flavor is flagged so the popup opens with it selected.
            list.add(new MultipleSelectionAdapter.SelectableItem(gcodeFlavor.getTitle(), gcodeFlavor, this.gcodeFlavor == gcodeFlavor));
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
                UserPrinterPropertiesFragment.this.gcodeFlavor = (Printer.GcodeFlavor)((MultipleSelectionAdapter.SelectableItem)object).value;
                // Inside the listener, gcodeFlavor names the outer field just assigned, not the
                // loop variable, so the new choice is what gets displayed.
                UserPrinterPropertiesFragment.this.setGcodeFlavor(gcodeFlavor);
                popup.dismiss();
            }
        });
        popup.setHeader(UserPrinterPropertiesFragment.this.getString(R.string.gcode_flavor), R.drawable.ic_layers );
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    private void showOriginDialog() {
        List<MultipleSelectionAdapter.SelectableItem> list = new ArrayList<>();
        for (Printer.Origin origin : Printer.Origin.values()) {

            // a circular bed has no lower-left corner
            if(formFactor != null && formFactor == Printer.FormFactor.CIRCULAR && origin == Printer.Origin.LOWERLEFT)
                continue;

            // Labels are localised through the activity; the current origin is flagged as
            // selected.
            list.add(new MultipleSelectionAdapter.SelectableItem(origin.getLabel(getActivity()), origin, this.origin == origin));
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
                UserPrinterPropertiesFragment.this.origin = (Printer.Origin) ((MultipleSelectionAdapter.SelectableItem)object).value;
                // origin here is the enclosing field set on the previous line.
                UserPrinterPropertiesFragment.this.setOrigin(origin);
                popup.dismiss();
            }
        });
        popup.setHeader(UserPrinterPropertiesFragment.this.getString(R.string.origin), R.drawable.ic_location );
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    private void showFormFactorDialog() {
        List<MultipleSelectionAdapter.SelectableItem> list = new ArrayList<>();
        for (Printer.FormFactor formFactor : Printer.FormFactor.values()) {
            list.add(new MultipleSelectionAdapter.SelectableItem(formFactor.getLabel(getContext()), formFactor, this.formFactor == formFactor));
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
                UserPrinterPropertiesFragment.this.formFactor = (Printer.FormFactor) ((MultipleSelectionAdapter.SelectableItem)object).value;
                UserPrinterPropertiesFragment.this.setFormFactor(formFactor);
                popup.dismiss();
                // A circular choice resets the origin to CENTER, so a LOWERLEFT origin, which the
                // origin picker hides for this shape, cannot stay selected.
                if(formFactor == Printer.FormFactor.CIRCULAR) {
                    origin = Printer.Origin.CENTER;
                    UserPrinterPropertiesFragment.this.setOrigin(origin);
                }
            }
        });
        popup.setHeader(UserPrinterPropertiesFragment.this.getString(R.string.form_factor), R.drawable.ic_cube );
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    public void setExtruderCount(int extruderCount) {
        this.extruderCount = extruderCount;
        CustomTextInputLayout inputFormFactor = rootView.findViewById(R.id.extrudersView);
        TextInputEditText editText = (TextInputEditText) inputFormFactor.getEditText();
        // Shown as a plain integer, e.g. 2 becomes "2", which isAvailable parses back with
        // Integer.parseInt.
        editText.setText(String.format("%d", extruderCount));
        inputFormFactor.setHintEnabled(true);
    }

    // nozzle diameter is stored in hundredths of a millimetre
    public void setNozzleDiameter(int nozzleDiameter) {
        this.nozzleDiameter = nozzleDiameter;
        CustomTextInputLayout inputFormFactor = rootView.findViewById(R.id.nozzleDiameter);
        TextInputEditText editText = (TextInputEditText) inputFormFactor.getEditText();
        // 40 hundredths gives 0.4 and displays as "0.40"; the default-locale format may print
        // "0,40", which isAvailable accepts because it turns commas into dots.
        editText.setText(String.format("%.2f", nozzleDiameter / 100f));
        inputFormFactor.setHintEnabled(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId())
        {
            // Each label toggles its checkbox, so tapping the text behaves like tapping the box.
            case R.id.heatedBedViewText:
                setHeatedBed(!heatedBed.isChecked());
                break;
            case R.id.heatedChamberViewText:
                setHeatedChamber(!heatedChamber.isChecked());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_user_printer_create_properties);

        heatedBed = rootView.findViewById(R.id.heatedBedView);
        ((TextView)(rootView.findViewById(R.id.heatedBedViewText))).setOnClickListener(this);
        heatedChamber = rootView.findViewById(R.id.heatedChamberView);
        ((TextView)(rootView.findViewById(R.id.heatedChamberViewText))).setOnClickListener(this);

        CustomTextInputLayout inputFormFactor = rootView.findViewById(R.id.formFactor);
        inputFormFactor.getEditText().setClickable(true);
        inputFormFactor.getEditText().setInputType(InputType.TYPE_NULL);
        inputFormFactor.setListener(v -> showFormFactorDialog());

        CustomTextInputLayout inputOrigin = rootView.findViewById(R.id.origin);
        inputOrigin.getEditText().setClickable(true);
        inputOrigin.getEditText().setInputType(InputType.TYPE_NULL);
        inputOrigin.setListener(v -> showOriginDialog());

        CustomTextInputLayout inputGcodeFlavor = rootView.findViewById(R.id.gcodeFlavorInput);
        inputGcodeFlavor.getEditText().setClickable(true);
        inputGcodeFlavor.getEditText().setInputType(InputType.TYPE_NULL);
        inputGcodeFlavor.setListener(v -> showGcodeFlavorDialog());

        // Runs after the checkboxes and pickers are bound, because the setters it calls use
        // rootView and those views.
        loadSettings();
        showContent();
        return rootView;
    }

    public void setHeatedBed(boolean enable) {
        heatedBed.setChecked(enable);
    }
    public void setHeatedChamber(boolean enable) {
        heatedChamber.setChecked(enable);
    }

    public void loadSettings()
    {
        // The cast throws if the host is any other activity.
        Printer printer = ((UserPrinterCreateActivity)getActivity()).printer;

        if(printer.formFactor != null)
            setFormFactor(printer.formFactor);

        if(printer.gcodeFlavor != null)
            setGcodeFlavor(printer.gcodeFlavor);

        if(printer.origin != null)
            setOrigin(printer.origin);

        // Zero counts as unset, so the field is left blank rather than showing "0".
        if(printer.extruders != 0)
            setExtruderCount(printer.extruders);

        // Likewise, a zero diameter leaves the field blank.
        if(printer.nozzleDiameter != 0)
            setNozzleDiameter(printer.nozzleDiameter);

        setHeatedBed(printer.heatedBed);
        setHeatedChamber(printer.heatedChamber);
    }

    @Override
    public boolean isAvailable() {

        String input = ((TextInputEditText)((CustomTextInputLayout)rootView.findViewById(R.id.extrudersView)).getEditText()).getText().toString();
        try {
            // If the text is empty or not a number, the count is cleared so validation asks for
            // a value.
            extruderCount = Integer.parseInt(input);
        } catch (NumberFormatException nfe) { extruderCount = 0; }

        input = ((TextInputEditText)((CustomTextInputLayout)rootView.findViewById(R.id.nozzleDiameter)).getEditText()).getText().toString();

        // The value passes through Float.toString before BigDecimal so that binary float error
        // does not lower it. For example, 0.29f is stored just below 0.29, and new
        // BigDecimal(0.29f) would truncate to 28. "0.29" instead gives 29.
        try {
            // Replacing commas lets input like "0,4" parse, matching the comma that the locale may
            // produce when displaying.
            float value = Float.parseFloat(input.replace(",","."));
            // The conversion truncates, so 0.4 gives 40 and 0.405 gives 40.
            nozzleDiameter = new BigDecimal(Float.toString(value)).movePointRight(2).intValue();
        } catch (NumberFormatException nfe) { nozzleDiameter = 0; }

        Text error = validateInputs(formFactor, origin, extruderCount, nozzleDiameter, gcodeFlavor);
        // On failure the printer is left unchanged and only the first problem is shown. On success
        // every value, including both checkbox states, is copied to the activity's printer.
        if(error != null) {
            new MessagePopup(getActivity()).showError(error.text);
            return false;
        }

        ((UserPrinterCreateActivity)getActivity()).printer.formFactor = formFactor;
        ((UserPrinterCreateActivity)getActivity()).printer.gcodeFlavor = gcodeFlavor;
        ((UserPrinterCreateActivity)getActivity()).printer.origin = origin;
        ((UserPrinterCreateActivity)getActivity()).printer.extruders = extruderCount;
        ((UserPrinterCreateActivity)getActivity()).printer.nozzleDiameter = nozzleDiameter;
        ((UserPrinterCreateActivity)getActivity()).printer.heatedBed = heatedBed.isChecked();
        ((UserPrinterCreateActivity)getActivity()).printer.heatedChamber = heatedChamber.isChecked();

        return true;
    }

    /**
     * Checks run in a fixed order and the first failure wins: form factor, origin, extruders,
     * nozzle, then flavor. Null means all checks passed. For example, a nozzle of 150 (1.50 mm) is
     * rejected and 100 is accepted. The boxed parameters are unboxed for the comparisons after
     * their null checks.
     */
    public Text validateInputs(Printer.FormFactor formFactor, Printer.Origin origin, Integer extruderCount, Integer nozzleDiameter, Printer.GcodeFlavor gcodeFlavor) {
        Text message = null;

        if(formFactor == null)
            message = new Text(getString(R.string.please_select_a_form_factor));
        else if(origin == null)
            message = new Text(getString(R.string.please_select_an_origin));
        else if(extruderCount == null || extruderCount == 0)
            message = new Text(getString(R.string.please_enter_extruders_count));
        else if(nozzleDiameter == null || nozzleDiameter == 0)
            message = new Text(getString(R.string.please_enter_nozzle_diameter));
        else if(nozzleDiameter > 100)
            message = new Text(getString(R.string.invalid_nozzle_diameter__please_enter_a_valid_nozzle_diameter_in_mm));
        else if(gcodeFlavor == null)
            message = new Text(getString(R.string.please_select_a_gcode_flavor));

        return message;
    }

    /**
     * Requires a non-null value because its label is displayed. Unlike the picker, it never
     * adjusts the origin, so a loaded origin is kept as stored.
     */
    public void setFormFactor(Printer.FormFactor formFactor) {
        this.formFactor = formFactor;
        CustomTextInputLayout inputFormFactor = rootView.findViewById(R.id.formFactor);
        TextInputEditText editText = (TextInputEditText) inputFormFactor.getEditText();
        editText.setText(formFactor.getLabel(getContext()));
        inputFormFactor.setHintEnabled(true);
    }

    /**
     * Requires a non-null origin, whose label is localised through the fragment's context.
     */
    public void setOrigin(Printer.Origin origin) {
        this.origin = origin;
        CustomTextInputLayout inputOrigin = rootView.findViewById(R.id.origin);
        TextInputEditText editText = (TextInputEditText) inputOrigin.getEditText();
        editText.setText(origin.getLabel(getContext()));
        inputOrigin.setHintEnabled(true);
    }

    /**
     * Requires a non-null flavor; its title is shown without localisation.
     */
    public void setGcodeFlavor(Printer.GcodeFlavor gcodeFlavor) {
        this.gcodeFlavor = gcodeFlavor;
        CustomTextInputLayout inputGcodeFlavor = rootView.findViewById(R.id.gcodeFlavorInput);
        TextInputEditText editText = (TextInputEditText) inputGcodeFlavor.getEditText();
        editText.setText(gcodeFlavor.getTitle());
        inputGcodeFlavor.setHintEnabled(true);
    }

}
