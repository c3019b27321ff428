/*
 * Shows the premium plans screen: a pager of feature pages with dot indicators above a list of
 * plan cards loaded for the locale's currency. onCreateView builds the pager and calls reload,
 * whose request callbacks post back to the UI thread to show the plans, the content or an error.
 * showPlans keeps the list and builds one card per plan; a card's button passes the plan id
 * through onClick to onPlanSelected, which either opens the purchase screen on the host activity
 * or activates the free subscription. Both requests send a device id from the secure settings id,
 * or a value built from build fields when that is null.
 */
package com.solsalor.android.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;

import com.solsalor.android.R;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.NameHolder;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Plan;
import com.solsalor.android.model.Subscription;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.StripeRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.wizard.WizardPagerAdapter;
import com.solsalor.android.wizard.WizardStepFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

public class PremiumPlansFragment extends ParentFragment implements ViewPager.OnPageChangeListener {

    /**
     * One image view per pager page, in page order, rebuilt by setupPager and read by
     * onPageSelected to move the filled dot.
     */
    private ArrayList<View> indicators;
    /**
     * Replaced with a new adapter on each setupPager call, so it always holds the three feature
     * pages of the latest build.
     */
    private WizardPagerAdapter pagerAdapter;
    /**
     * Last list given to showPlans; onPlanSelected does nothing while it is still null, that is
     * before the plans have loaded.
     */
    private ArrayList<Plan> plans;

    /**
     * Kept as a field so the request callbacks can dismiss the loading popup that
     * activateFreeSubscription opened.
     */
    private MessagePopup progressDialog;

    /**
     * Returns null when the fragment is not attached, since the secure id needs the activity's
     * content resolver; activateFreeSubscription treats that null as a failure.
     */
    private String getDeviceId() {
        Activity activity = getActivity();
        String deviceId = null;
        if (activity != null) {
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID can come back null, and then a derived id is used so a request still
            // carries a value.
            if (deviceId == null) {
                deviceId = generateDeviceUuid();
            }
        }
        return deviceId;
    }

    /**
     * The short string starts with "35", and each of the seven build fields adds one digit, its
     * length mod 10; a BOARD of 12 characters adds "2". The UUID takes that string's hash as its
     * high bits and the serial's hash as its low bits.
     */
    public static String generateDeviceUuid() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = null;
        try {
            // The SERIAL field is read by reflection, so any failure, including a missing field or
            // a null value, lands in the catch.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            //go ahead with UUID
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // When the serial can't be read, this fixed text is hashed instead, so every such
            // device with the same short string gets the same UUID.
            serial = "serial"; // some value
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    public void showPlans(ArrayList<Plan> plans) {
        this.plans = plans;

        LinearLayout plansContainer = rootView.findViewById(R.id.plansContainer);
        plansContainer.removeAllViewsInLayout();

        // The first pass has to finish before any card is built, because each card's button text
        // depends on whether some paid plan is current anywhere in the list.
        boolean hasActivePaidPlan = false;
        for (Plan plan: plans) {
            if (plan.current && plan.price != 0) {
                hasActivePaidPlan = true;
            }
        }
        for (Plan plan: plans) {
            View planView = createPlanView(plan, hasActivePaidPlan);
            plansContainer.addView(planView);

        }
        // The pager and its indicators are rebuilt after the cards are placed.
        setupPager();
    }

    /**
     * Acts only on a plan that is not current, or one that is current but paused. Selecting the
     * active current plan does nothing. With duplicate ids, the last match wins.
     */
    public void onPlanSelected(String id) {
        if (id != null && plans != null) {
            Plan selected = null;
            boolean hasActivePaidPlan = false;

            for (Plan plan : plans) {
                if (plan.id.equals(id)) {
                    selected = plan;
                }
                if (plan.price != 0 && plan.current) {
                    hasActivePaidPlan = true;
                }
            }

            if ((selected != null && !selected.current) || (selected != null && selected.status == Subscription.SubscriptionStatus.PAUSED)) {
                // Plans that need a card go to the host's purchase screen. The mode is EDIT when
                // some paid plan is already current and CREATE when none is. Other plans are
                // activated at once with no payment step. The cast assumes a PremiumActivity host.
                if (selected.cardNeeded) {
                    ((PremiumActivity)getActivity()).showPurchaseFragment(selected, hasActivePaidPlan ? SubscriptionPaymentFragment.SubscriptionMode.EDIT : SubscriptionPaymentFragment.SubscriptionMode.CREATE);
                } else {
                    activateFreeSubscription();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btnContainer:
                // The tag is the plan id that createPlanView stored on each card's button.
                onPlanSelected((String)v.getTag());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_premium);

        // The pager is built before reload, so the feature pages are already there while the plans
        // are loading.
        setupPager();
        reload();
        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stays null until setupPager has run. Every dot is redrawn, so only the one at the
        // selected position shows the filled circle.
        if (indicators!=null) {
            for (int i=0;i<indicators.size();i++) {
                ImageView indicator = (ImageView)indicators.get(i);
                if (i==position)
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle));
                else
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_unselected));
            }
        }
    }

    @Override
    public void reload() {
        super.reload();

        // The progress view stays up until a callback shows the content, the plans or an error. It
        // is also replaced when the currency lookup fails.
        showProgress();
        // The server takes the locale's currency code in lower case, for example "USD" becomes
        // "usd". Currency.getInstance throws for a locale with no country or no supported
        // currency, and then the plans can't be priced.
        String currency;
        try {
            currency = Currency.getInstance(getResources().getConfiguration().locale).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            showErrorView(getString(R.string.unable_to_load_premium_plans));
            return;
        }

        StripeRequest stripeRequest = new StripeRequest(getActivity());
        // The callbacks are not assumed to run on the UI thread. Each posts its work through the
        // activity, and does nothing if the fragment has been detached by then.
        stripeRequest.getSubscriptionPlans(currency.toLowerCase(), getDeviceId(), new StripeRequest.PremiumPacksCallback() {
            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showContent());
                }
            }

            @Override
            public void onPacksLoaded(ArrayList<Plan> plans) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showPlans(plans));
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_premium_plans)));
                }
            }
        });

    }

    /**
     * With no device id, which happens only when the fragment is detached, the error popup is
     * shown at once and no request is made.
     */
    public void activateFreeSubscription() {
        String deviceId = getDeviceId();

        if (deviceId != null) {
            progressDialog = new MessagePopup(getActivity());
            progressDialog.showLoading(getString(R.string.activating_free_subscription));

            StripeRequest stripeRequest = new StripeRequest(getActivity());
            stripeRequest.subscribeFree(deviceId, new ApiClient.ErrorHandler() {
                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                    Activity activity = getActivity();
                    if(activity != null){
                        activity.runOnUiThread(() -> {
                            if(progressDialog != null) progressDialog.dismiss();
                            // A free subscription that was already used gets its own message;
                            // every other error type gets the generic one.
                            if (errorType == ErrorMapper.ErrorType.FREE_SUBSCRIPTION_ALREADY_USED) {
                                MessagePopup dialog = new MessagePopup(activity);
                                dialog.showError(getString(R.string.free_subscription_already_used));
                            } else {
                                MessagePopup dialog = new MessagePopup(activity);
                                dialog.showError(getString(R.string.unable_to_activate_free_subscription));
                            }
                        });
                    }
                }

                @Override
                public void dismissError() {
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.runOnUiThread(() -> {
                            if(progressDialog != null) progressDialog.dismiss();
                            // The saved profile is marked as a trial locally, so the rest of the
                            // app sees the new state without reloading the user. A missing saved
                            // user skips this step but still posts the event and finishes.
                            UserProfile user = UserApi.loadSavedUser(activity);
                            if (user != null) {
                                user.subscription = new Subscription();
                                user.subscription.status = Subscription.SubscriptionStatus.TRIAL;
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                // Only fields annotated with Expose are written, so the saved JSON
                                // keeps the same shape that loadSavedUser reads.
                                gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                                UserApi.saveUser(activity, gsonBuilder.create().toJson(user));
                            }
                            EventBus.getDefault().post(new NameHolder(getString(R.string.free_subscription_active)));
                            // Posting before finish lets listeners show the activation message
                            // after this screen has closed.
                            activity.finish();
                        });
                    }
                }
            });
        } else {
            MessagePopup dialog = new MessagePopup(getActivity());
            dialog.showError(getString(R.string.unable_to_activate_free_subscription));
        }
    }

    public void setupPager() {
        ArrayList<WizardStepFragment> fragments = new ArrayList<>();
        // Always three pages, so the page count and the indicator count below are both three.
        fragments.add(new FeatureStep(getString(R.string.control_your_printers), getString(R.string.connect_to_your_printers_worlwide), R.drawable.ic_printer_full));
        fragments.add(new FeatureStep(getString(R.string.slice_models), getString(R.string.do_you_like_any_model__slice_and_print_it), R.drawable.ic_layers));
        // Without a saved config the storage size is unknown, and the page shows no subtitle.
        AppConfig config = ConfigApi.loadConfig(getActivity());
        // The storage text is filled with the config's formatted maximum storage size.
        fragments.add(new FeatureStep(getString(R.string.cloud_storage), config != null ? String.format(getString(R.string.get__sgb_storage_for_your_models_in_the_cloud), config.formatMaxStorage(true)) : null, R.drawable.ic_cloud));

        ViewPager pager = rootView.findViewById(R.id.viewPager);
        pagerAdapter = new WizardPagerAdapter(getChildFragmentManager());
        pagerAdapter.setFragments(fragments);
        pagerAdapter.notifyDataSetChanged();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        // A limit of three keeps every page alive, so swiping back does not recreate them.
        pager.setOffscreenPageLimit(3);

        int pageCount = pagerAdapter.getCount();
        // Indicators are rebuilt to match the new adapter; onPageSelected reads the list by
        // position.
        indicators = new ArrayList<>();
        LinearLayout indicatorContainer = rootView.findViewById(R.id.containerIndicator);
        indicatorContainer.removeAllViewsInLayout();
        for (int i=0;i<pageCount;i++) {
            View view = getLayoutInflater().inflate(R.layout.item_indicator, null);
            ImageView iconView = view.findViewById(R.id.iconIndicator);
            // The size is 40 by 40 pixels, not dp, so the dots look smaller on denser screens.
            iconView.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
            indicatorContainer.addView(view);
            // Only the first dot is filled here, matching the pager's first page. The others keep
            // the drawable from item_indicator until a page is selected.
            if (i==0)
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle));
            indicators.add(i, iconView);
        }
    }

    /**
     * Free plans hide the price. A free current plan shows its period slot as a current plan
     * label. A paid current plan shows a renewal notice, or a cancellation notice and a reactivate
     * button when paused.
     */
    public View createPlanView(Plan plan, boolean hasActivePaidPlan) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.subscription_plan, null);

        LinearLayout container = view.findViewById(R.id.container);
        container.setBackground(getActivity().getDrawable(plan.getIconRes()));
        TextView titleView = view.findViewById(R.id.titleView);
        TextView subtitleView = view.findViewById(R.id.subtitleView);
        TextView priceView = view.findViewById(R.id.priceView);
        TextView periodView = view.findViewById(R.id.periodView);

        LinearLayout btnContainer = view.findViewById(R.id.btnContainer);
        TextView freeTrialView = view.findViewById(R.id.freeTrialView);
        boolean isFree = plan.price == 0;

        titleView.setText(plan.title);
        String price = plan.getPriceLabel(getActivity(), true);
        String period = plan.getPeriodLabel(getActivity());
        if (price != null && !isFree) {
            priceView.setText(price);
        }

        // A free plan hides the price even when it has a price label.
        priceView.setVisibility((price != null && !isFree) ? View.VISIBLE : View.GONE);

        if (period != null) {
            periodView.setText(period);
        }
        periodView.setVisibility(period != null ? View.VISIBLE : View.GONE);

        // A free plan that is not current shows no period; a current free plan gets its period
        // slot reused below.
        if (isFree && !plan.current) {
            periodView.setVisibility(View.GONE);
        }


        if (plan.subtitle != null) {
            subtitleView.setText(plan.subtitle);
        }

        subtitleView.setVisibility(plan.subtitle != null ? View.VISIBLE : View.GONE);

        btnContainer.setVisibility(View.VISIBLE);
        // A current plan that needs no card has no button, since selecting it would not change
        // anything.
        if (plan.current && plan.cardNeeded == false) {
            btnContainer.setVisibility(View.GONE);
        }
        freeTrialView.setVisibility(plan.freeTrial ? View.VISIBLE : View.GONE);

        btnContainer.setOnClickListener(this);
        // onClick reads this tag back and passes it to onPlanSelected.
        btnContainer.setTag(plan.id);

        AppConfig config = ConfigApi.loadConfig(getActivity());
        if (config != null) {
            // The trial text needs the saved config's trial days. Without a config the line is
            // hidden even when the plan offers a trial.
            freeTrialView.setText(String.format(getString(R.string._d_days_free_trial), config.trialDays));
        } else {
            freeTrialView.setVisibility(View.GONE);
        }

        if (!isFree) {
            TextView btnText = view.findViewById(R.id.btnText);

            // For a current paid plan, the branches below override the trial line's text and
            // visibility whatever the plan's freeTrial flag says.
            if (plan.current) {
                if (plan.status == Subscription.SubscriptionStatus.PAUSED) {
                    btnText.setText(getString(R.string.reactivate));
                    freeTrialView.setText(String.format(getString(R.string.your_plan_will_be_canceled_on_s_and_you_ll_not_be_charged),
                            plan.getExpirationDate()));
                    freeTrialView.setVisibility(View.VISIBLE);
                    freeTrialView.setTextSize(14.0f);

                } else {
                    btnText.setText(getString(R.string.current_plan));
                    // Disabling the button keeps clicks on the active current plan from reaching
                    // onClick.
                    btnContainer.setEnabled(false);
                    freeTrialView.setText(String.format(getString(R.string.your_plan_will_automatically_renew_on_s_and_you_ll_be_charged_s),
                            plan.getExpirationDate(), plan.getPriceLabel(getActivity(), true)));
                    freeTrialView.setVisibility(View.VISIBLE);
                    freeTrialView.setTextSize(14.0f);
                }
            } else if (hasActivePaidPlan) {
                // A plan that is neither current nor changing an existing paid plan keeps the
                // layout's default button text.
                btnText.setText(getString(R.string.change_to_this_plan));
            }
        } else {
            if (plan.current) {
                periodView.setText(getString(R.string.current_plan));
                periodView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * A pager page with a title, an optional subtitle and an icon. The values live in public
     * fields so the pager can build pages from them, and they survive recreation through the saved
     * state.
     */
    public static class FeatureStep extends WizardStepFragment {
        @LayoutRes
        private int featureLayout = R.layout.subscription_feature;
        /**
         * Set in onCreateView and read by addLayout, so addLayout must run only after the step
         * layout is inflated.
         */
        public View view;

        public String title;
        public String subtitle;
        @DrawableRes
        public int iconRes;

        // The fragment manager recreates a page with this constructor, and onCreate takes its
        // texts back from the saved state.
        public FeatureStep() {
        }

        public FeatureStep(String title, String subtitle, @DrawableRes int iconRes) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A page the fragment manager recreates starts with empty fields, so its texts and
            // icon come back from the bundle written by onSaveInstanceState.
            if (savedInstanceState != null) {
                title = savedInstanceState.getString("title");
                subtitle = savedInstanceState.getString("subtitle");
                iconRes = savedInstanceState.getInt("icon_res");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("title", title);
            outState.putString("subtitle", subtitle);
            outState.putInt("icon_res", iconRes);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.wizard_fragment_step, container,false);
            addLayout();
            return(view);
        }

        @Override
        public void addLayout() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout wizardLayout = view.findViewById(R.id.fragment_wizard_step);
            // The feature layout goes inside the step container, and the title, subtitle and icon
            // views are looked up there.
            wizardLayout.addView(inflater.inflate(featureLayout, wizardLayout, false));

            TextView titleView = wizardLayout.findViewById(R.id.titleView);
            TextView subtitleView = wizardLayout.findViewById(R.id.subtitleView);
            ImageView iconView = wizardLayout.findViewById(R.id.iconView);

            titleView.setText(title);
            iconView.setImageDrawable(getActivity().getDrawable(iconRes));
            if (subtitle != null)
                subtitleView.setText(subtitle);

            // A null subtitle hides the view, as on the storage page when no config was saved.
            subtitleView.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
        }
    }

}
