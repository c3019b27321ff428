// Stand-in for the QuadFlask colour picker library (com.flask.colorpicker, not served): the
// listener of the dialog's positive button, told the picked colour.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
