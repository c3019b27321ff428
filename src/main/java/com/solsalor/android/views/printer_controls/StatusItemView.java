/*
 * Stacks title, icon and value rows vertically in a padded box that sits in a row of weighted
 * items. Each addRow or addIconRow appends a header (text or icon) followed by a fresh value
 * TextView. valueView points at the newest one, so setText only updates the last row added.
 * setMargins depends on the TableLayout params that init installs.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.solsalor.android.R;

public class StatusItemView extends LinearLayout {

    private Context context;
    /**
     * Null until the first row is added, and replaced by each addValueView call.
     */
    private TextView valueView;

    public StatusItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        this.setBackground(context.getResources().getDrawable(R.drawable.shape_box_status_view));

        // Weight 1.0 lets sibling items in a horizontal LinearLayout share the leftover width.
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so a LinearLayout parent
        // keeps these params.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        this.setLayoutParams(params);

        // Sets 8 dp of padding on all sides, which is 16 px at density 2.0.
        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, this.getResources().getDisplayMetrics());
        setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
    }

    /**
     * Does nothing before any row exists.
     */
    public void setText(String text){
        if(valueView != null){
            valueView.setText(text);
        }
    }

    /**
     * sizeDp sets both icon sides in dp, so 24 dp at density 2.0 gives a 48x48 px icon; the
     * drawable id is kept as the tag.
     */
    public void addIconRow(@DrawableRes int icon, String value, int sizeDp){
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sizeDp, this.getResources().getDisplayMetrics());

        ImageView icon1 = new ImageView(context);
        RelativeLayout.LayoutParams tempributeLayout = new RelativeLayout.LayoutParams(sizePx, sizePx);
        icon1.setLayoutParams(tempributeLayout);
        icon1.setImageDrawable(context.getResources().getDrawable(icon));
        icon1.setTag(icon);
        this.addView(icon1);

        addValueView();
        setText(value);
    }

    public void addRow(String title, String value) {
        TextView title1 = new TextView(context);
        RelativeLayout.LayoutParams tempributeLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        title1.setLayoutParams(tempributeLayout);
        title1.setGravity(Gravity.LEFT);
        title1.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        title1.setMaxLines(1);
        title1.setTextColor(context.getResources().getColor(R.color.colorWhite));
        title1.setText(title);
        this.addView(title1);

        addValueView();
        setText(value);
    }

    /**
     * Public, so calling it directly adds an empty value line and redirects setText to that line.
     */
    public void addValueView() {
        valueView = new TextView(context);
        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, this.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A 3 dp top margin separates the value from the title or icon above it.
        textLayout.setMargins(0,paddingDp,0,0);
        valueView.setLayoutParams(textLayout);
        valueView.setGravity(Gravity.LEFT);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        valueView.setMaxLines(1);
        valueView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        this.addView(valueView);
    }

    public void setMargins(int left, int top, int right, int bottom) {
        // The cast holds only while the params set in init are still attached; if a parent swapped
        // them for another type, this would throw.
        TableLayout.LayoutParams layout = (TableLayout.LayoutParams) this.getLayoutParams();
        layout.setMargins(left, top, right,bottom);
        this.setLayoutParams(layout);
    }


}
