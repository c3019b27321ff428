/*
 * Lets the user choose the temperature and distance unit systems. The stored units are read
 * through UnitUtils and their labels are shown in two input fields that cannot be typed into.
 * Tapping a field opens an AdapterPopup listing metric and imperial, with the current choice
 * checked. A selection changes only the in-memory field and its label. The Next button stores both
 * non-null units, shows a success message and dismisses, so nothing is saved before Next.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.helpers.UnitUtils;
import com.solsalor.android.helpers.UnitUtils.UnitSystem;
import com.solsalor.android.views.CustomTextInputLayout;

import java.util.ArrayList;

public class UnitsPopup extends BasePopup {

    @LayoutRes
    private static int layoutRes = R.layout.popup_units;
    private UnitSystem temperatureUnit;
    private UnitSystem distanceUnit;

    public UnitsPopup(Activity activity) {
        super(activity);

        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();
        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);


        final CustomTextInputLayout distance = contentView.findViewById(R.id.distanceView);
        distance.getEditText().setClickable(true);
        distance.setHintEnabled(true);
        distance.setAnimated(false);
        // TYPE_NULL blocks typing, so the field works only as a tap target that opens its picker
        // through setListener.
        distance.getEditText().setInputType(InputType.TYPE_NULL);
        distance.setListener(v->{
            showDistancePicker(distance);
        });

        final CustomTextInputLayout temp = contentView.findViewById(R.id.temperatureView);
        temp.getEditText().setClickable(true);
        temp.setHintEnabled(true);
        temp.setAnimated(false);
        temp.getEditText().setInputType(InputType.TYPE_NULL);
        temp.setListener(v->{
            showTemperaturePicker(temp);
        });
        // Reads the current stored choices. These seed both the field labels and the checked item
        // in each picker.
        temperatureUnit = UnitUtils.getUnitSystem(activity, UnitUtils.UnitType.TEMPERATURE);
        distanceUnit = UnitUtils.getUnitSystem(activity, UnitUtils.UnitType.DISTANCE);

        temp.getEditText().setText(temperatureLabel(temperatureUnit));
        distance.getEditText().setText(distanceLabel(distanceUnit));
        showDetailsPage();
    }

    /**
     * A null unit is skipped. The success message and the dismiss happen regardless.
     */
    private void saveUnits(){
        if(temperatureUnit != null)
            UnitUtils.storeUnit(activity, UnitUtils.UnitType.TEMPERATURE, temperatureUnit);

        if(distanceUnit != null)
            UnitUtils.storeUnit(activity, UnitUtils.UnitType.DISTANCE, distanceUnit);

        new MessagePopup(activity).showSuccess(activity.getString(R.string.units_saved));

        dismiss();
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.buttonNext:
                saveUnits();
                break;
        }
    }

    public void showDistancePicker(final CustomTextInputLayout layout) {
            ArrayList items = new ArrayList<>();

            // Each item holds a label, its UnitSystem value and whether it starts checked. For
            // example, a stored IMPERIAL distance checks only the second entry.
            items.add(new MultipleSelectionAdapter.SelectableItem(distanceLabel(UnitSystem.METRIC),UnitSystem.METRIC, distanceUnit == UnitSystem.METRIC));
            items.add(new MultipleSelectionAdapter.SelectableItem(distanceLabel(UnitSystem.IMPERIAL),UnitSystem.IMPERIAL, distanceUnit == UnitSystem.IMPERIAL));

            SelectableListAdapter adapter = new MultipleSelectionAdapter(activity, MultipleSelectionAdapter.SelectionMode.SINGLE);
            adapter.setItems(items);

            AdapterPopup popup = new AdapterPopup(activity, new AdapterPopup.Listener() {
                @Override
                public void onAdapterSelected(SelectableListAdapter adapter) {

                    // Only the first selected value is used.
                    ArrayList<Object> values = ((MultipleSelectionAdapter) adapter).getSelectedItems();

                    if (values != null && values.size() > 0) {
                        distanceUnit = (UnitSystem) values.get(0);

                        layout.getEditText().setText(distanceLabel(distanceUnit));
                    } else {
                        // An empty selection clears the text but leaves distanceUnit unchanged, so
                        // Next still stores the previous unit.
                        layout.getEditText().setText("");
                    }
                }

                @Override
                public void onDismissed() {
                    // Focus is cleared from the field when the list closes.
                    layout.getEditText().clearFocus();
                }
            });

            popup.setHeader(activity.getString(R.string.distance_units), null);
            popup.bindAdapter(adapter);

            popup.showPopup();
    }


    /**
     * Same flow as the distance picker, but it updates temperatureUnit and uses temperature
     * labels.
     */
    public void showTemperaturePicker(final CustomTextInputLayout layout) {
        ArrayList items = new ArrayList<>();

        items.add(new MultipleSelectionAdapter.SelectableItem(temperatureLabel(UnitSystem.METRIC),UnitSystem.METRIC, temperatureUnit == UnitSystem.METRIC));
        items.add(new MultipleSelectionAdapter.SelectableItem(temperatureLabel(UnitSystem.IMPERIAL),UnitSystem.IMPERIAL, temperatureUnit == UnitSystem.IMPERIAL));

        SelectableListAdapter adapter = new MultipleSelectionAdapter(activity, MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(items);

        AdapterPopup popup = new AdapterPopup(activity, new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter) {

                ArrayList<Object> values = ((MultipleSelectionAdapter) adapter).getSelectedItems();

                if (values != null && values.size() > 0) {
                    temperatureUnit = (UnitSystem) values.get(0);

                    layout.getEditText().setText(temperatureLabel(temperatureUnit));
                } else {
                    // As with distance, an empty selection blanks the label while temperatureUnit
                    // keeps its last value.
                    layout.getEditText().setText("");
                }
            }

            @Override
            public void onDismissed() {
                layout.getEditText().clearFocus();
            }
        });

        popup.setHeader(activity.getString(R.string.temperature_units), null);
        popup.bindAdapter(adapter);

        popup.showPopup();
    }

    /**
     * Maps a unit system to its distance label. Any value not matched by a case falls back to the
     * metric label.
     */
    public String distanceLabel(UnitSystem unit) {
        switch(unit){
            case METRIC:
                return activity.getString(R.string.metric_mm);
            case IMPERIAL:
                return activity.getString(R.string.imperial_inch);
        }

        return activity.getString(R.string.metric_mm);
    }

    /**
     * Maps a unit system to its temperature label. Any value not matched by a case falls back to
     * the metric label.
     */
    public String temperatureLabel(UnitSystem unit) {
        switch(unit){
            case METRIC:
                return activity.getString(R.string.metrc_c);
            case IMPERIAL:
                return activity.getString(R.string.imperial_f);
        }

        return activity.getString(R.string.metrc_c);
    }
}
