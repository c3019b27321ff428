/*
 * Shows a read-only summary of a print profile that the caller stores in profile, through
 * setProfile or the public field, before the view is created. onCreateView inflates the layout,
 * finds the parameter container and calls bindProfile once. bindProfile shows the version, summary
 * and privacy blocks only when their data is present. It then empties the container and rebuilds
 * the parameter rows from basicParams with addSectionTitle and addProperty, which append rows in
 * the order they are called.
 */
package com.solsalor.android.printprofile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.PrintProfileVisibility;

public class PrintProfileDetailsFragment extends ParentFragment {

    /**
     * Receives every row added by addSectionTitle and addProperty; it is looked up in
     * onCreateView, before bindProfile first uses it.
     */
    private LinearLayout paramsContainer;

    /**
     * Read once by onCreateView; if it is still null there, bindProfile returns at once and the
     * layout keeps its inflated defaults.
     */
    public Design2 profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_print_profile_details);

        paramsContainer = rootView.findViewById(R.id.paramsContainer);

        // Must follow inflateContent and the container lookup, because bindProfile reads rootView
        // and appends to paramsContainer.
        bindProfile(profile);

        showContent();

        return rootView;
    }

    public void bindProfile(Design2 profile)
    {
        if (profile == null) {
            return;
        }

        LinearLayout versionContainer = rootView.findViewById(R.id.printProfileVersionContainer);
        TextView titleView = rootView.findViewById(R.id.printProfileVersionTitle);
        TextView versionView = rootView.findViewById(R.id.printProfileVersion);
        // The version row needs a non-empty version string; for a version "4.8" it reads "<slicer
        // display name> version: 4.8".
        if (profile.slicerVersion != null && profile.slicerVersion.length() > 0) {
            versionContainer.setVisibility(View.VISIBLE);
            versionView.setText(String.format("%s version: %s", profile.slicer.displayName(), profile.slicerVersion));
            titleView.setText(getString(R.string.engine_version));
        } else {
            versionContainer.setVisibility(View.GONE);
        }

        TextView summaryView = rootView.findViewById(R.id.summaryView);
        LinearLayout summaryContainer = rootView.findViewById(R.id.summaryContainer);
        if (profile.description != null && profile.description.length() > 0) {
            summaryView.setText(profile.description);
            summaryContainer.setVisibility(View.VISIBLE);
        } else {
            summaryContainer.setVisibility(View.GONE);
        }

        LinearLayout privacyView = rootView.findViewById(R.id.privacyView);
        // The privacy block appears only for editable profiles; the icon is the open lock for
        // PUBLIC and the closed lock for any other visibility.
        if (profile.editable) {
            privacyView.setVisibility(View.VISIBLE);

            TextView privacyTitleView = rootView.findViewById(R.id.privacyTitleView);
            TextView privacySubtitleView = rootView.findViewById(R.id.extraInfoSubtitleView);
            ImageView privacyIconView = rootView.findViewById(R.id.privacyIconView);

            privacyTitleView.setText(profile.privacy.getLabel(getContext()));
            privacySubtitleView.setText(profile.privacy.getDescription(getContext()));
            privacyIconView.setImageDrawable(getContext().getResources().getDrawable(profile.privacy == PrintProfileVisibility.PUBLIC ? R.drawable.ic_lock_open : R.drawable.ic_lock));

        }
        else
        {
            privacyView.setVisibility(View.GONE);
        }

        LinearLayout propertiesTitleView = rootView.findViewById(R.id.mainPropertiesTitle);
        // Clears rows from an earlier bind, so calling bindProfile again rebuilds the list instead
        // of appending a second copy.
        paramsContainer.removeAllViewsInLayout();

        if (profile.basicParams != null) {

            propertiesTitleView.setVisibility(View.VISIBLE);

            addSectionTitle(getString(R.string.general));
            // String.format uses the default locale: "%.2f" turns 0.2 into "0.20" (or "0,20"), and
            // "%.0f%%" below turns 20.0 into "20%".
            addProperty(getString(R.string.layer_height), String.format("%.2f", profile.basicParams.layerHeight));
            addProperty(getString(R.string.filament_diameter), String.format("%.2f", profile.basicParams.filamentDiameter));
            addProperty(getString(R.string.fill_density), String.format("%.0f%%", profile.basicParams.fillDensity));
            if (profile.basicParams.fillPattern != null) {
                addProperty(getString(R.string.fill_pattern), profile.basicParams.fillPattern.value);
            }
            addProperty(getString(R.string.nozzle_diameter), String.format("%.2f", profile.basicParams.nozzleDiameter));

            addSectionTitle(getString(R.string.temperature));
            addProperty(getString(R.string.material), String.format("%.0f ºC", profile.basicParams.temperature));
            addProperty(getString(R.string.bed), String.format("%.0f ºC", profile.basicParams.bedTemperature));
            addProperty(getString(R.string.fan_enabled), profile.basicParams.cooling ? getString(R.string.yes) : getString(R.string.no));

            addSectionTitle(getString(R.string.first_layer));
            addProperty(getString(R.string.disable_fan_first_layers), String.format("%d", profile.basicParams.disableFanFirstLayersCount));
            addProperty(getString(R.string.temperature), String.format("%.0f ºC", profile.basicParams.firstLayerTemperature));
            addProperty(getString(R.string.bed_temperature), String.format("%.0f ºC", profile.basicParams.firstLayerBedTemperature));
            addProperty(getString(R.string.layer_height), String.format("%.2f", profile.basicParams.firstLayerHeight));
            addProperty(getString(R.string.layer_speed), String.format("%.0f%%", profile.basicParams.firstLayerSpeedPercent));

            addSectionTitle(getString(R.string.adhesion_type));
            addProperty(getString(R.string.skirt), String.format("%d", profile.basicParams.skirts));
            addProperty(getString(R.string.raft), profile.basicParams.raftEnabled ? getString(R.string.yes) : getString(R.string.no));
            // The brim row is omitted for SIMPLIFY3D profiles, as the edit fragment also hides its
            // brim checkbox for that slicer.
            if (profile.slicer != Design2.Slicer.SIMPLIFY3D) {
                addProperty(getString(R.string.brim), profile.basicParams.brimEnabled ? getString(R.string.yes) : getString(R.string.no));
            }

            addSectionTitle(getString(R.string.supports));
            addProperty(getString(R.string.enabled), profile.basicParams.supportsEnabled ? getString(R.string.yes) : getString(R.string.no));
            // The build-plate row needs supports enabled, and the pattern row also needs a
            // non-null pattern.
            if (profile.basicParams.supportsEnabled) {
                addProperty(getString(R.string.only_from_build_plate), profile.basicParams.supportBuildplateOnly ? getString(R.string.yes) : getString(R.string.no));
            }
            if (profile.basicParams.supportsEnabled && profile.basicParams.supportPattern != null) {
                addProperty(getString(R.string.support_pattern), profile.basicParams.supportPattern.value);
            }

        }
        else
        {
            propertiesTitleView.setVisibility(View.GONE);
        }

    }


    public void setProfile(Design2 profile)
    {
        this.profile = profile;
    }

    public void addSectionTitle(String title)
    {
        // Uses getActivity(), so this helper only works while the fragment is attached.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the row gets its layout parameters from addView on
        // paramsContainer rather than from its root element's layout attributes.
        LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.print_profile_property_title, null);

        TextView titleView = titleLayout.findViewById(R.id.titleView);
        titleView.setText(title);

        paramsContainer.addView(titleLayout);
    }

    public void addProperty(String title, String value)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout propertyLayout = (LinearLayout) inflater.inflate(R.layout.print_profile_property, null);

        TextView titleView = propertyLayout.findViewById(R.id.titleView);
        TextView valueView = propertyLayout.findViewById(R.id.valueView);

        // A colon is appended to the label, so "Layer height" is shown as "Layer height:".
        titleView.setText(String.format("%s:", title));
        valueView.setText(value);

        paramsContainer.addView(propertyLayout);
    }

}
