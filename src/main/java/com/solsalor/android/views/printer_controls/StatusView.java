/*
 * Lays out a horizontal row of five status items for bed, extruder, chamber, fan and Z height,
 * each with an id that the setters use to find it again. The chamber item starts hidden until
 * setChamberHidden(false). Each setter formats a number into its item and falls back to an off or
 * dash placeholder.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.solsalor.android.R;

public class StatusView extends LinearLayout
{

    public StatusView(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        setOrientation(HORIZONTAL);

        // Margins are given in dp and converted to pixels. The int cast truncates, so 2 dp at
        // density 2.75 gives 5 px.
        int space2 = (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
        int space4 = (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
        int space6 = (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics());

        StatusItemView bedView = new StatusItemView(context);
        bedView.setId(R.id.statusBed);
        // Each item shows a placeholder until its setter runs. The chamber uses "--" in a
        // left-aligned row, and the others use the off string, centred.
        bedView.addIconRow(R.drawable.ic_bed, getContext().getString(R.string.off), Gravity.CENTER);
        bedView.setMargins(0, 0, space6, 0);

        addView(bedView);

        StatusItemView extruderView = new StatusItemView(context);
        extruderView.setId(R.id.statusExtrusor);
        extruderView.addIconRow(R.drawable.ic_extrusor, getContext().getString(R.string.off), Gravity.CENTER);
        extruderView.setMargins(space2, 0, space4, 0);
        addView(extruderView);

        StatusItemView chamberView = new StatusItemView(context);
        chamberView.setId(R.id.statusChamber);
        chamberView.addIconRow(R.drawable.ic_chamber, "--", Gravity.CENTER_VERTICAL | Gravity.LEFT);
        chamberView.setMargins(space4, 0, space4, 0);
        addView(chamberView);
        chamberView.setVisibility(GONE);

        StatusItemView fanView = new StatusItemView(context);
        fanView.setId(R.id.statusFan);
        fanView.addIconRow(R.drawable.ic_fan, getContext().getString(R.string.off), Gravity.CENTER);
        fanView.setMargins(space4, 0, space2, 0);
        addView(fanView);

        StatusItemView zView = new StatusItemView(context);
        zView.setId(R.id.statusZ);
        zView.addIconRow(R.drawable.ic_mountain, "--mm", Gravity.CENTER);
        zView.setMargins(space6, 0, 0, 0);
        addView(zView);
    }

    public void setChamberHidden(boolean hide)
    {
        (findViewById(R.id.statusChamber)).setVisibility(hide ? GONE : VISIBLE);
    }

    public void setChamberTemp(float value)
    {
        // Zero is a valid chamber reading and shows as "0.0℃"; only negative values show "--". Bed
        // and extruder treat zero as off instead.
        StatusItemView chamberView = findViewById(R.id.statusChamber);

        if (value >= 0) chamberView.setText(String.format("%.1f\u2103", value));
        else chamberView.setText("--");
    }

    public void setBedTemp(float value)
    {
        StatusItemView bedView = findViewById(R.id.statusBed);

        if (value > 0) bedView.setText(String.format("%.1f\u2103", value));
        else bedView.setText(getContext().getString(R.string.off));
    }

    public void setExtruderTemp(float value)
    {
        StatusItemView extruderView = findViewById(R.id.statusExtrusor);

        if (value > 0) extruderView.setText(String.format("%.1f\u2103", value));
        else extruderView.setText(getContext().getString(R.string.off));
    }

    /**
     * The value is in hundredths of a millimetre, so 1234 shows as "12.3mm" and 250 as "2.5mm".
     * Negative values show "--mm".
     */
    public void setZPosition(int value)
    {
        StatusItemView zView = findViewById(R.id.statusZ);

        if (value >= 0) zView.setText(String.format("%.1fmm", (float) value/100));
        else zView.setText("--mm");
    }

    public void setFanSpeed(int value)
    {
        StatusItemView fanView = findViewById(R.id.statusFan);

        // A positive speed shows as a percentage, so 55 becomes "55%". Zero or below shows the off
        // string.
        if (value > 0) fanView.setText(String.format("%s%%", value));
        else fanView.setText(getContext().getString(R.string.off));
    }

    public StatusView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public StatusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

}
