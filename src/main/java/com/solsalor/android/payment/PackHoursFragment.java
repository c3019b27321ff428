/*
 * Shows the purchasable hour packs as a list of cards and hands the chosen one to the hosting
 * activity. On creation it inflates its layout and calls reload, which asks StripeRequest for the
 * packs priced in the currency of the configured locale. The callback then either renders the
 * packs through showPacks and createPackView or shows an error view. Each card's button carries
 * its pack id as the view tag, and onClick passes that id to selectPack, which looks it up in the
 * list that showPacks kept.
 */
package com.solsalor.android.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.PremiumPackHoursActivity;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.StripeRequest;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.PricingOption;

import java.util.ArrayList;
import java.util.Currency;

public class PackHoursFragment extends ParentFragment {
    /**
     * Set by showPacks and read by selectPack; it stays null until the first load succeeds, so a
     * selection made before then does nothing.
     */
    private ArrayList<PricingOption> hoursPacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_pack_hours);
        reload();
        return rootView;
    }

    public View createPackView(PricingOption option, int index){
        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pack_hours, null);
        LinearLayout containerView = view.findViewById(R.id.container);
        // The card's position picks its background, so the same option could get a different icon
        // if the list order changed.
        containerView.setBackground(getActivity().getDrawable(option.getIcon(index)));

        TextView titleView = view.findViewById(R.id.titleView);
        TextView subtitleView = view.findViewById(R.id.subtitleView);
        TextView priceView = view.findViewById(R.id.priceView);
        TextView offerView = view.findViewById(R.id.offerView);
        LinearLayout btnContainer = view.findViewById(R.id.btnContainer);
        titleView.setText(String.format(getString(R.string._d_hours_pack), option.hours));
        subtitleView.setText(String.format(getString(R.string._d_hour_pack_to_control_your_printer_anywhere), option.hours));
        priceView.setText(option.formatPrice(getActivity(), true));
        if (option.offer>0) {
            offerView.setText(String.format(getString(R.string.save_d_with_this_pack), option.offer));
            offerView.setVisibility(View.VISIBLE);
        } else {
            offerView.setVisibility(View.GONE);
        }
        btnContainer.setVisibility(View.VISIBLE);
        // The fragment itself handles the tap, and the tag set next is the pack id that onClick
        // reads back.
        btnContainer.setOnClickListener(this);
        btnContainer.setTag(option.id);

        return view;
    }

    @Override
    public void reload() {
        super.reload();
        showProgress();
        // The currency code comes from the configured locale and is sent lowercased; for example,
        // a US locale yields USD, which is sent as usd.
        String currency = Currency.getInstance(getResources().getConfiguration().locale).getCurrencyCode();
        StripeRequest stripeRequest = new StripeRequest(getActivity());
        stripeRequest.getPremiumPacks(currency.toLowerCase(), new StripeRequest.SubscriptionPlansCallback() {
            @Override
            public void dismissError() {
                // Callbacks can arrive after the fragment has lost its activity, so each one
                // returns early in that case and otherwise switches to the UI thread before
                // touching views.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    showContent();
                });
            }

            @Override
            public void onPlansLoaded(ArrayList<PricingOption> plans) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    showPacks(plans);
                });
            }

            @Override
            public void handleError(int reason, ErrorMapper.ErrorType errorType) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    showErrorView(getString(R.string.unable_to_load_premium_plans));
                });
            }
        });
    }

    public void showPacks(ArrayList<PricingOption> packs) {
        this.hoursPacks = packs;
        LinearLayout packsContainer = rootView.findViewById(R.id.packsContainer);
        // Clearing first keeps a repeated reload from stacking a second copy of every card.
        packsContainer.removeAllViewsInLayout();
        int i = 0;
        for (PricingOption option : packs){
            View packView = createPackView(option, i++);
            packsContainer.addView(packView);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnContainer){
            String id = (String)v.getTag();
            selectPack(id);
        }
    }

    public void selectPack(String id){
        if (id!=null && hoursPacks!=null) {
            PricingOption pack = null;
            int i=0, index=0;
            // The scan has no early exit, so if two options share an id the last one wins, and
            // index is its position, the same value used to pick its icon.
            for (PricingOption option : hoursPacks){
                if (option.id.equals(id)){
                    pack = option;
                    index = i;
                }
                i++;
            }
            // The host activity must be a PremiumPackHoursActivity, or this cast throws.
            if (pack!=null){
                ((PremiumPackHoursActivity)getActivity()).showHoursDetail(pack, index);
            }
        }
    }
}
