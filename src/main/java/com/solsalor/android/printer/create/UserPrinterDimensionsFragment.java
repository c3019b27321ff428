/*
 * Edits the print volume, per-axis speeds, extruder feed rate and axis inversion flags of the
 * printer held by a UserPrinterCreateActivity host. onCreateView first applies built-in defaults
 * through the setters. populateFromPrinter then overwrites each non-zero number and every
 * inversion flag from the printer. Each setter updates its field and redraws its view: numbers go
 * through bindField, which also installs a focus listener, and flags set their checkbox.
 * isAvailable reads every view back, validates the numbers, and only on success writes them all
 * into the printer.
 */
package com.solsalor.android.printer.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.IdRes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Printer;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MessagePopup;

public class UserPrinterDimensionsFragment extends ParentFragment {

    /**
     * Sizes are bound with the "mm" label, while the speeds below use "mm/min". They are refreshed
     * from the views in isAvailable.
     */
    public int xDimension;
    public int yDimension;
    public int zDimension;

    /**
     * The inversion flags mirror the four checkboxes. They are set by the setters and re-read from
     * the checkboxes in isAvailable.
     */
    public boolean invertedX;
    public boolean invertedY;
    public boolean invertedZ;
    public boolean invertedE;

    private int xSpeed;
    private int ySpeed;
    private int zSpeed;
    private int eSpeed;

    /**
     * Form factor taken from the printer at validation time; CIRCULAR makes Y follow X.
     */
    private Printer.FormFactor mode;

    // Shows the unit label when no value is set; the label is cleared on focus and the value reparsed on blur.
    private void bindField(@IdRes int viewId, int value, String label) {

        final CustomTextInputLayout customTextInputLayout;
        customTextInputLayout = rootView.findViewById(viewId);

        TextInputEditText editText = (TextInputEditText) customTextInputLayout.getEditText();

        // Zero or negative values show the unit label instead of a number, so an unset size reads
        // "mm" rather than "0", while 220 shows as "220".
        if (value <= 0) {
            editText.setText(label);
        } else {
            editText.setText(String.format("%d", value));
        }

        customTextInputLayout.setHintEnabled(true);
        customTextInputLayout.setAnimated(false);
        // On blur, bindField runs again, which also installs a fresh listener. Typing "250" and
        // leaving shows "250". Leaving "25x", an empty field, or "-5" shows the label, because
        // parsing fails or the value is not positive.
        customTextInputLayout.setListener((view, hasFocus) -> {
            TextInputEditText editText2 = (TextInputEditText) customTextInputLayout.getEditText();
            if (!hasFocus) {
                String text = editText2.getText().toString();
                if (text != null) {
                    try {
                        int newValue = Integer.valueOf(Integer.parseInt(text));
                        UserPrinterDimensionsFragment.this.bindField(viewId, newValue, label);
                    } catch (NumberFormatException e) {
                        UserPrinterDimensionsFragment.this.bindField(viewId, 0, label);
                    }
                }
            } else if (editText2.getText().toString().equals(label)) {
                editText2.setText("");
            }
        });

    }

    /**
     * Trims and parses the field. Anything unparseable, including a unit label left in an unset
     * field, yields 0, which validateDimensions reports as a missing value.
     */
    private int readIntField(@IdRes int viewId) {

        TextInputLayout textInputLayout = rootView.findViewById(viewId);
        String text = textInputLayout.getEditText().getText().toString().trim();

        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setESpeed(int eSpeed) {
        this.eSpeed = eSpeed;
        bindField(R.id.eSpeedView, eSpeed, "mm/min");
    }

    public void setXDimension(int xDimension) {
        this.xDimension = xDimension;
        bindField(R.id.xView, xDimension, "mm");
    }

    public void setXSpeed(int xSpeed) {
        this.xSpeed = xSpeed;
        bindField(R.id.xSpeedView, xSpeed, "mm/min");
    }

    public void setYDimension(int yDimension) {
        this.yDimension = yDimension;
        bindField(R.id.yView, yDimension, "mm");
    }

    public void setYSpeed(int ySpeed) {
        this.ySpeed = ySpeed;
        bindField(R.id.ySpeedView, ySpeed, "mm/min");
    }

    public void setZDimension(int zDimension) {
        this.zDimension = zDimension;
        bindField(R.id.zView, zDimension, "mm");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_user_printer_create_dimensions);

        // Defaults are set before populateFromPrinter, so a zero in the printer keeps them. Sizes
        // start unset, X and Y speeds start at 6000, Z at 200 and the extruder at 300.
        setXDimension(0);
        setYDimension(0);
        setZDimension(0);

        setXSpeed(6000);
        setYSpeed(6000);
        setZSpeed(200);

        setESpeed(300);

        populateFromPrinter();

        showContent();

        return rootView;
    }

    public void setZSpeed(int zSpeed) {
        this.zSpeed = zSpeed;
        bindField(R.id.zSpeedView, zSpeed, "mm/min");
    }

    public void setEInverted(boolean eInverted) {
        this.invertedE = eInverted;
        CheckBox checkbox = rootView.findViewById(R.id.eInverted);
        checkbox.setChecked(eInverted);
    }

    public void setXInverted(boolean invertedX) {
        this.invertedX = invertedX;
        CheckBox checkbox = rootView.findViewById(R.id.xInverted);
        checkbox.setChecked(invertedX);
    }

    public void setYInverted(boolean invertedY) {
        this.invertedY = invertedY;
        CheckBox checkbox = rootView.findViewById(R.id.yInverted);
        checkbox.setChecked(invertedY);
    }

    public void setZInverted(boolean invertedZ) {
        this.invertedZ = invertedZ;
        CheckBox checkbox = rootView.findViewById(R.id.zInverted);
        checkbox.setChecked(invertedZ);
    }

    public void populateFromPrinter() {

        // The host is cast without a check, so this fragment needs a UserPrinterCreateActivity.
        UserPrinterCreateActivity activity = (UserPrinterCreateActivity) getActivity();
        Printer printer = activity.printer;

        // Zero marks an unset number in the printer, so those fields keep the defaults from
        // onCreateView. Inversion flags have no unset state and are always copied.
        if (printer.xSize != 0) {
            setXDimension(printer.xSize);
        }
        if (printer.ySize != 0) {
            setYDimension(printer.ySize);
        }
        if (printer.zSize != 0) {
            setZDimension(printer.zSize);
        }

        if (printer.xSpeed != 0) {
            setXSpeed(printer.xSpeed);
        }
        if (printer.ySpeed != 0) {
            setYSpeed(printer.ySpeed);
        }
        if (printer.zSpeed != 0) {
            setZSpeed(printer.zSpeed);
        }
        if (printer.eSpeed != 0) {
            setESpeed(printer.eSpeed);
        }

        setXInverted(printer.xInverted);
        setYInverted(printer.yInverted);
        setZInverted(printer.zInverted);
        setEInverted(printer.eInverted);

    }

    @Override
    public boolean isAvailable() {

        // For a CIRCULAR form factor, Y is not read from its field: an X of 200 gives a Y of 200
        // whatever the Y field shows. A null form factor reads Y normally.
        mode = ((UserPrinterCreateActivity) getActivity()).printer.formFactor;
        xDimension = readIntField(R.id.xView);
        if (this.mode != null && this.mode == Printer.FormFactor.CIRCULAR) {
            yDimension = xDimension;
        } else {
            yDimension = readIntField(R.id.yView);
        }

        zDimension = readIntField(R.id.zView);

        xSpeed = readIntField(R.id.xSpeedView);
        ySpeed = readIntField(R.id.ySpeedView);
        zSpeed = readIntField(R.id.zSpeedView);

        eSpeed = readIntField(R.id.eSpeedView);

        CheckBox checkBoxX = rootView.findViewById(R.id.xInverted);
        invertedX = checkBoxX.isChecked();

        CheckBox checkBoxY = rootView.findViewById(R.id.yInverted);
        invertedY = checkBoxY.isChecked();

        CheckBox checkBoxZ = rootView.findViewById(R.id.zInverted);
        invertedZ = checkBoxZ.isChecked();

        CheckBox checkBoxE = rootView.findViewById(R.id.eInverted);
        invertedE = checkBoxE.isChecked();

        // The printer is only written after every value passes, though this fragment's own fields
        // already hold the new readings.
        Text noteTextObj = validateDimensions(xDimension, yDimension, zDimension, xSpeed, ySpeed, zSpeed, eSpeed);
        if (noteTextObj != null) {
            new MessagePopup(getActivity()).showError(noteTextObj.text);
            return false;
        }

        ((UserPrinterCreateActivity) getActivity()).printer.xSize = xDimension;
        ((UserPrinterCreateActivity) getActivity()).printer.ySize = yDimension;
        ((UserPrinterCreateActivity) getActivity()).printer.zSize = zDimension;

        ((UserPrinterCreateActivity) getActivity()).printer.xInverted = invertedX;
        ((UserPrinterCreateActivity) getActivity()).printer.yInverted = invertedY;
        ((UserPrinterCreateActivity) getActivity()).printer.zInverted = invertedZ;
        ((UserPrinterCreateActivity) getActivity()).printer.eInverted = invertedE;

        ((UserPrinterCreateActivity) getActivity()).printer.xSpeed = xSpeed;
        ((UserPrinterCreateActivity) getActivity()).printer.ySpeed = ySpeed;
        ((UserPrinterCreateActivity) getActivity()).printer.zSpeed = zSpeed;
        ((UserPrinterCreateActivity) getActivity()).printer.eSpeed = eSpeed;

        return true;
    }

    /**
     * Checks in the order X, Y and Z size, then X, Y and Z speed, then extruder speed, and returns
     * the first failure or null. Sizes must be non-zero and at most 700. For example, an X of 701
     * yields the exceed message formatted with "X" and 700. Speeds are only checked against zero.
     */
    public Text validateDimensions(int xDimension, int yDimension, int zDimension, int xSpeed, int ySpeed, int zSpeed, int eSpeed) {

        int max = 700;
        if (xDimension == 0) {
            return new Text(getString(R.string.please_enter_x_dimenion));
        } else if (xDimension > max) {
            return new Text(String.format(getString(R.string.__dimension_can_t_exceed__mm), "X", max));
        }

        if (yDimension == 0) {
            return new Text(getString(R.string.please_enter_y_dimension));
        } else if (yDimension > max) {
            return new Text(String.format(getString(R.string.__dimension_can_t_exceed__mm), "Y", max));
        }

        if (zDimension == 0) {
            return new Text(getString(R.string.please_enter_z_dimension));
        } else if (zDimension > max) {
            return new Text(String.format(getString(R.string.__dimension_can_t_exceed__mm), "Z", max));
        }

        if (xSpeed == 0) {
            return new Text(getString(R.string.please_enter_x_speed));
        }

        if (ySpeed == 0) {
            return new Text(getString(R.string.please_enter_y_speed));
        }

        if (zSpeed == 0) {
            return new Text(getString(R.string.please_enter_z_speed));
        }

        if (eSpeed == 0) {
            return new Text(getString(R.string.please_enter_extruder_feed_rate));
        }

        return null;
    }
}
