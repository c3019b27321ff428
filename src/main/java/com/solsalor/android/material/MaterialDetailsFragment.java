/*
 * Read-only screen that fills a layout with one filament's description, type, diameter,
 * temperature range and color name, plus a color swatch. The filament is handed in through
 * setMaterial and drawn once when the view is created, so setMaterial has to be called before
 * onCreateView.
 */
package com.solsalor.android.material;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Filament;

public class MaterialDetailsFragment extends ParentFragment {

    public Filament material;

    public MaterialDetailsFragment() {
        super();
    }

    /**
     * A null filament returns early and leaves every view as the layout defines it.
     */
    public void showMaterial(Filament filament) {
        if (filament == null)
            return;

        TextView summaryView = rootView.findViewById(R.id.summaryView);
        LinearLayout summaryContainer = rootView.findViewById(R.id.summaryContainer);
        TextView typeView = rootView.findViewById(R.id.materialTypeView);
        TextView diameterView = rootView.findViewById(R.id.materialDiameterView);
        TextView tempView = rootView.findViewById(R.id.materialTempView);
        TextView colorView = rootView.findViewById(R.id.materialColorView);
        LinearLayout colorSample = rootView.findViewById(R.id.materialColorSample);

        String summary = filament.description;
        // Without a description the whole summary block is hidden, so no empty text shows.
        if (summary != null) {
            summaryView.setText(summary);
            summaryContainer.setVisibility(View.VISIBLE);
        } else
            summaryContainer.setVisibility(View.GONE);

        typeView.setText(filament.type.getDisplayName());
        diameterView.setText(filament.diameter.getLabel(getActivity()));
        tempView.setText(filament.getTemperatureRange(getActivity()));
        colorView.setText(filament.getCapitalizedColorName());

        // Setting the rounded-corners resource first gives the sample the background that is then
        // cast to GradientDrawable and filled with the filament's color.
        colorSample.setBackgroundResource(R.drawable.rounded_corners);
        GradientDrawable shape = (GradientDrawable) colorSample.getBackground();
        shape.setColor(filament.getColor(getActivity()));
    }

    public void setMaterial(Filament material) {
        this.material = material;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_material_details);
        // Fills the views before showContent; a material set after onCreateView is not drawn
        // unless showMaterial is called again.
        showMaterial(material);
        showContent();

        return rootView;
    }

}
