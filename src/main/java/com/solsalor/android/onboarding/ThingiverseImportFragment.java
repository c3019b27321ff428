/*
 * Connects a Thingiverse account and imports chosen files by moving a ViewFlipper through four
 * children. Tapping authorize loads the OAuth page in a WebView. The redirect is intercepted for
 * its code, which exchangeCode trades through ThingiverseApi before fetchThings lists the
 * account's things. onThingsLoaded either returns to the prompt when there are none or shows the
 * list. The list's import button sends the selected entries to importFiles, which ends on the done
 * screen. Network callbacks are moved to the UI thread, and a failed authorization or listing
 * restores the authorize button.
 */
package com.solsalor.android.onboarding;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.solsalor.android.R;
import com.solsalor.android.adapters.ThingiverseAdapter;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Collection3;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ThingiverseApi;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

public class ThingiverseImportFragment extends ParentFragment {
    /**
     * Children by index: 0 authorize prompt, 1 login WebView, 2 selectable list, 3 done screen.
     */
    private ViewFlipper flipper3;
    /**
     * Loading popup of the running import, kept so either callback can dismiss it; it is set back
     * to null once dismissed.
     */
    private MessagePopup dialog;
    /**
     * Rebuilt by showThings; the import button reads the selection from it.
     */
    private ThingiverseAdapter adapter;
    /**
     * Read only in onCreateView, so setShowSkip must be called before the view is created.
     */
    private boolean showSkip = false;



    /**
     * The tap hides the authorize button and shows the spinner before the page loads; the error
     * paths later undo exactly these two changes.
     */
    private void showAuthorize(){
        flipper3.setDisplayedChild(0);
        rootView.findViewById(R.id.authorizeView).setOnClickListener(view-> {
            if (view.getId() == R.id.authorizeView) {
                rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                setSubtitle(getString(R.string.authorizing_));
                loadAuthPage();
            }
        });
    }



    /**
     * The done button finishes the whole hosting activity, not only this fragment.
     */
    private void showDone(){
        flipper3.setDisplayedChild(3);
        rootView.findViewById(R.id.doneButton).setOnClickListener(view->{
            Activity activity = getActivity();
            if(activity!=null){
                activity.finish();
            }
        });
    }


    private void showThings(ArrayList<Collection3> children) {

        RecyclerView recycler = rootView.findViewById(R.id.thingiverseAdapter);

        adapter = new ThingiverseAdapter(getActivity());
        // One span in vertical orientation lays the things out as a single column.
        recycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        adapter.setItems(children);

        recycler.setAdapter(adapter);
    }



    /**
     * Switches back to child 0, where the spinner from the authorize tap is still visible, while
     * the code is exchanged; a null code sends no request.
     */
    private void exchangeCode(String code) {
        flipper3.setDisplayedChild(0);

        if (code != null) {

            ThingiverseApi api = new ThingiverseApi(getActivity());
            api.authorize(code, new ThingiverseApi.AuthorizeCallback() {
                @Override
                public void onAuthorized() {
                    Activity activity = getActivity();
                    if(activity!=null){
                        // After authorization, the subtitle changes and listing starts;
                        // dismissError is left empty because onAuthorized carries success.
                        activity.runOnUiThread(()-> {
                            setSubtitle(getString(R.string.retrieving_things_list_));
                            fetchThings();
                        });
                    }
                }

                @Override
                public void handleError(int httpCode, ErrorMapper.ErrorType type) {
                    Activity activity = getActivity();
                    if(activity!=null){
                        activity.runOnUiThread(()-> {
                            new MessagePopup(activity).showError(getString(R.string.unable_to_access_to_thingiverse));

                            setSubtitle(null);
                            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                            rootView.findViewById(R.id.authorizeView).setVisibility(View.VISIBLE);
                        });
                    }
                }

                @Override
                public void dismissError() {

                }
            });
        }

    }



    /**
     * Null hides the subtitle; any other text replaces it and makes it visible.
     */
    private void setSubtitle(String text){
        TextView label = rootView.findViewById(R.id.subtitleView);
        if(text!=null) {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
        }else{
            label.setVisibility(View.GONE);
        }
    }




    /**
     * Loading the login page hides the skip button for the rest of the flow.
     */
    private void loadAuthPage() {
        ((TextView)rootView.findViewById(R.id.skipBtn)).setVisibility(View.GONE);

        WebView webView = rootView.findViewById(R.id.webView);
        ProgressBar progress = rootView.findViewById(R.id.progressBarWebView);
        progress.setVisibility(View.VISIBLE);
        flipper3.setDisplayedChild(1);
        webView.loadUrl("https://www.thingiverse.com/login/oauth/authorize?client_id=YOUR_THINGIVERSE_CLIENT_ID&response_type=code&redirect_uri=redirect.example");

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            // Intercepts the OAuth redirect and takes the authorization code from it
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation hides the page spinner. Returning true keeps the WebView from
                // loading the matched redirect itself, while any other address returns false and
                // loads normally.
                progress.setVisibility(View.GONE);
                if (url.contains("redirect.example?redirect_uri=redirect.example&code=")) {
                    Uri uri = Uri.parse(url);

                    String code = uri.getQueryParameter("code");

                    exchangeCode(code);

                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

        });
    }


    /**
     * Runs only after a successful code exchange and hands the result to onThingsLoaded on the UI
     * thread.
     */
    private void fetchThings() {

        ThingiverseApi api = new ThingiverseApi(getActivity());
        api.fetchThings(new ThingiverseApi.ThingsCallback() {
            @Override
            public void onThings(int total, ArrayList<Collection3> children) {
                Activity activity = getActivity();
                if(activity!=null){
                    activity.runOnUiThread(()-> {
                        onThingsLoaded(total, children);
                    });
                }
            }

            @Override
            public void handleError(int httpCode, ErrorMapper.ErrorType type) {
                Activity activity = getActivity();
                if(activity!=null){
                    activity.runOnUiThread(()-> {
                        new MessagePopup(activity).showError(getString(R.string.unable_to_retrieve_files_from_thingiverse));

                        setSubtitle(null);
                        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        rootView.findViewById(R.id.authorizeView).setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void dismissError() {

            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_import_files_thingiverse);

        flipper3 = rootView.findViewById(R.id.viewFlipper);


        Activity activity = getActivity();
        TextView btnSkip = rootView.findViewById(R.id.skipBtn);
        // With skip enabled, the button finishes the activity, and inside a FragmentHolderActivity
        // the host's app bar is hidden as well.
        if(showSkip){
            btnSkip.setVisibility(View.VISIBLE);
            btnSkip.setOnClickListener(view-> activity.finish());


            if(activity instanceof FragmentHolderActivity){
                ((FragmentHolderActivity) activity).findViewById(R.id.appbar).setVisibility(View.GONE);
            }

        }else{
            btnSkip.setVisibility(View.GONE);
        }

        showAuthorize();
        showContent();


        return rootView;
    }



    public void setShowSkip(boolean showSkip) {
        this.showSkip = showSkip;
    }



    /**
     * Shows a loading popup, then asks the server to import the given ids; success moves to the
     * done screen, and failure keeps the list so the user can retry.
     */
    private void importFiles(ArrayList<String> ids) {
        dialog = new MessagePopup(getActivity());
        dialog.showLoading(getString(R.string.importing_files_));

        ThingiverseApi api = new ThingiverseApi(getActivity());
        api.importThings(ids, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int httpCode, ErrorMapper.ErrorType type) {
                Activity activity = getActivity();
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        new MessagePopup(activity).showError(getString(R.string.unable_to_import_files_from_thingiverse));
                    });
                }
            }

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if(activity!=null) {
                    activity.runOnUiThread(() -> {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        showDone();
                    });
                }
            }
        });
    }



    /**
     * Decides by the reported total, not by the list size. A zero total returns to the prompt with
     * the authorize button visible again, and explains through both the subtitle and a popup that
     * nothing was found.
     */
    private void onThingsLoaded(int total, ArrayList<Collection3> items) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (total == 0) {
                flipper3.setDisplayedChild(0);
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                rootView.findViewById(R.id.authorizeView).setVisibility(View.VISIBLE);
                setSubtitle(getString(R.string.we_don_t_find_files_on_your_thingiverse_account));
                new MessagePopup(activity).showError(getString(R.string.we_don_t_find_files_on_your_thingiverse_account));
            } else {
                flipper3.setDisplayedChild(2);
                // The listener is set before showThings builds the adapter, and it reads the
                // adapter only when tapped. An empty or null selection shows an error and imports
                // nothing; otherwise the adapter's selected names are passed as the ids.
                rootView.findViewById(R.id.importButton).setOnClickListener(view -> {
                    ArrayList<String> selected = adapter.getSelectedNames();
                    if (selected == null || selected.size() == 0) {
                        new MessagePopup(getActivity()).showError(getString(R.string.select_at_least_one_file));
                    } else {
                        importFiles(adapter.getSelectedNames());
                    }
                });

                showThings(items);
            }
        }

    }

}
