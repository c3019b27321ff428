/*
 * A wizard page that displays a title, a subtitle and an icon supplied through bind, all in one
 * shared layout set by the constructor.
 */
package com.solsalor.android.wizard.group.item;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.solsalor.android.R;
import com.solsalor.android.wizard.WizardStepFragment;

public class WizardGroupItem extends WizardStepFragment {

    public String title;
    public String subtitle;
    @DrawableRes
    public int iconRes;

    public WizardGroupItem() {
        setLayoutRes(R.layout.wizard_create_froup_info1);
    }

    /**
     * Only stores the values; call it before the view is created, because onCreateView reads these
     * fields.
     */
    public void bind(
            String title,
            String subtitle,
            @DrawableRes int iconRes
    ) {
        this.title = title;
        this.subtitle =subtitle ;
        this.iconRes = iconRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TextView titleView = rootView.findViewById(R.id.titleView);
        TextView subtitleView = rootView.findViewById(R.id.subtitleView);
        ImageView iconView = rootView.findViewById(R.id.iconView);

        // An id with no drawable, such as the default 0 when bind was never called, throws
        // NotFoundException; the exception is swallowed and the icon view is left unchanged.
        try {
            iconView.setImageDrawable(getActivity().getResources().getDrawable(iconRes));
        }catch (Resources.NotFoundException ignored){}

        // The tag holds the resource id, so the icon on screen can be identified from the view.
        iconView.setTag(iconRes);

        titleView.setText(title);
        subtitleView.setText(subtitle);

        return rootView;
    }
}
