/*
 * Manual printer control page: axis-pad and slider gestures become jog, home, extrude, retract,
 * feed-rate and flow-rate commands on the session returned by getController, and each move or home
 * is confirmed with a short toast. onCreateView builds one feed-rate slider followed by one
 * flow-rate slider per extruder, each flow slider tagged with its tool index, and then locks the
 * page. Every command handler returns early when no session is available, so gestures made before
 * the session exists send nothing.
 */
package com.solsalor.android.printer2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solsalor.android.R;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.views.printer_controls.AxisView;
import com.solsalor.android.views.printer_controls.AxisView.AxisListener;
import com.solsalor.android.views.printer_controls.AxisView.AxisValue;
import com.solsalor.android.views.printer_controls.AxisView.Direction;
import com.solsalor.android.views.printer_controls.LockedView;
import com.solsalor.android.views.printer_controls.SliderView;
import com.solsalor.android.views.printer_controls.SliderView.SliderListener;
import com.solsalor.android.views.printer_controls.SliderView.SliderMode;

import java.util.ArrayList;

public class PrinterControlFragment extends PrinterBaseFragment implements AxisListener, SliderListener {
    /**
     * Holds only the feed-rate slider; the flow-rate sliders are added to the layout but not to
     * this list.
     */
    private ArrayList<SliderView> sliders = new ArrayList<>();

    /**
     * Fills the command_sent template with msg; called after the command has been handed to the
     * session.
     */
    private void showCommandSent(String msg) {
        Toast.makeText(getActivity(), String.format(getString(R.string.command_sent___s), msg), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSliderValueChanged(SliderMode sliderMode, SliderView view, float value) {
        if (getController() == null) return;
        switch (sliderMode) {
            case FEED_RATE: // send feed rate
                if (getController() != null) {
                    // The float is truncated by the cast, so a slider value of 99.7 sends a feed
                    // rate of 99.
                    getController().setFeedRate((int) value);
                }
                break;

            case FLOW_RATE: // send flow rate
                if (getController() != null) {
                    // The tag is the tool index set in onCreateView, unboxed from Integer, so the
                    // second flow slider changes tool 1.
                    getController().setFlowRate((int) view.getTag(), (int) value);
                }
                break;
        }
    }

    @Override
    public void moveY(AxisValue distance, Direction direction) {
        if (getController() == null) return;
        // signedValue gets whether the direction is NEGATIVE, and the same value is both sent and
        // shown.
        getController().jog(0, distance.signedValue(direction == Direction.NEGATIVE), 0);
        showCommandSent(String.format(getString(R.string.move_y___f), distance.signedValue(direction == Direction.NEGATIVE)));
    }

    @Override
    public void moveX(AxisValue distance, Direction direction) {
        if (getController() == null) return;
        // jog takes x, y and z offsets; only the axis being moved gets a nonzero value.
        getController().jog(distance.signedValue(direction == Direction.NEGATIVE), 0, 0);
        showCommandSent(String.format(getString(R.string.move_x___f), distance.signedValue(direction == Direction.NEGATIVE)));
    }

    @Override
    public void moveZ(AxisValue distance, Direction direction) {
        if (getController() == null) return;
        getController().jog(0, 0, distance.signedValue(direction == Direction.NEGATIVE));
        showCommandSent(String.format(getString(R.string.move_z___f), distance.signedValue(direction == Direction.NEGATIVE)));
    }

    @Override
    public void homeZ() {
        if (getController() == null) return;
        // The flags are x, y and z, so only Z is homed.
        getController().homeAxes(false, false, true);
        showCommandSent(getString(R.string.home_z));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the findViewById calls below, which look up views of the inflated control
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printer_contol);
        showContent();
        ((LockedView) rootView.findViewById(R.id.fragment_printer_control)).setListener(() -> {
            // A tap on the locked overlay asks the host activity to show its locked message.
            getPrinterActivity().showLockedMessage();
        });

        ((AxisView) rootView.findViewById(R.id.axisView)).setListener(this);
        LinearLayout sliderParent = rootView.findViewById(R.id.sliderContainerView);
        SliderView sliderView = new SliderView(getContext());
        sliderView.setMode(SliderMode.FEED_RATE);
        sliderView.setListener(this);
        sliderParent.addView(sliderView);
        sliders.add(sliderView);

        // Defaults to one flow slider when the host or its printer is not available; a printer
        // reporting 2 extruders gets sliders tagged 0 and 1, and one reporting 0 gets none.
        int extruderTools = 1;
        if (getPrinterActivity() != null && getPrinterActivity().printer != null) {
            extruderTools = getPrinterActivity().printer.extruders;
        }
        for (int tool = 0; tool < extruderTools; tool++) {
            SliderView sliderView2 = new SliderView(getContext());
            sliderView2.setMode(SliderMode.FLOW_RATE);
            sliderView2.setListener(this);
            sliderView2.setTag(tool);
            sliderParent.addView(sliderView2);
        }
        // The page starts locked and stays so until setLocked(false) is called on it.
        setLocked(true);
        return rootView;
    }

    public void setLocked(boolean isLocked) {
        // Returns quietly when called before onCreateView has built the view.
        if (rootView == null) {
            return;
        }
        LockedView log = rootView.findViewById(R.id.fragment_printer_control);
        if (log != null) {
            log.setLocked(isLocked);
        }
    }

    @Override
    public void onCurrentZ(float z) {
    }

    @Override
    public void homeXY() {
        if (getController() == null) return;
        // Homes X and Y only, leaving Z where it is.
        getController().homeAxes(true, true, false);
        showCommandSent(getString(R.string.home_xy));
    }

    public void onPrinterChanged(Printer2 printer) {

    }

    /**
     * Both branches send signedValue(false), so the direction picks the command rather than the
     * sign. Extruder 0 is always used.
     */
    @Override
    public void moveExtruder(AxisValue distance, Direction direction) {
        if (getController() == null) return;
        if (direction == Direction.POSITIVE) {
            getController().extrudeFilament(0, distance.signedValue(false));
            showCommandSent(String.format(getString(R.string.extrude___f), distance.signedValue(false)));
        } else {
            getController().retractFilament(0, distance.signedValue(false));
            showCommandSent(String.format(getString(R.string.retract___f), distance.signedValue(false)));
        }
    }


}
