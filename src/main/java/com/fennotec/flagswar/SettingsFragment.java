/*
 * Shows the settings screen: vote count, app version, free or full state, a night-mode switch and
 * a purchase entry for a single in-app product. onCreate reads the product id. onActivityCreated
 * binds the views and, for non-premium users, connects a Play Billing client whose successful
 * setup queries the product details into skuDetails. Tapping the purchase entry runs
 * restorePurchases, which either launches the billing flow or records a purchase the user already
 * owns. Results of a launched flow arrive in onPurchasesUpdated because this fragment is the
 * client's purchases listener.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings fragment: votes, version, app state, night mode and in-app purchase
 */
public class SettingsFragment extends RankingFragment
        implements com.android.billingclient.api.PurchasesUpdatedListener {
    /**
     * Product id read from resources; it is static, so every instance shares the last value read.
     */
    private static String iapSku;

    private RelativeLayout purchaseLayout;
    private TextView votesText;
    private TextView versionText;
    private TextView appStateText;
    private Switch nightSwitch;
    /**
     * Filled by the details query callback; launching the billing flow uses it.
     */
    private com.android.billingclient.api.SkuDetails skuDetails;
    private com.android.billingclient.api.BillingClient billingClient;

    private String appStateLabel() {
        // The label depends only on the premium flag in the settings.
        int labelId = listener.getSettings().isPremium() ? R.string.msg_appFull : R.string.msg_appFree;
        return getString(labelId);
    }

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<> ();
        skuList.add(iapSku);
        com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
        // Requests one-time products, with a single id.
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(
                params.build(),
                new com.android.billingclient.api.SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult,
                                                     List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                        ErrorReporter.report("SKU response: " + billingResult.getResponseCode());
                        // A null list ends the callback right after the response code is logged.
                        if (skuDetailsList == null)
                            return;

                        // Process the result.
                        if (skuDetailsList.isEmpty()) {
                            ErrorReporter.report("No items");
                        } else {
                            // Each returned entry overwrites the field, so the last one is kept;
                            // with one requested id, that is the matching product.
                            for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
                                SettingsFragment.this.skuDetails = skuDetails;
                                ErrorReporter.report("SKU getSku: " + skuDetails.getSku());
                            }
                        }
                    }
                });
    }

    private String versionName() {
        return "v1.2.1";
    }

    private void connectBilling() {
        if (getContext() == null) {
            ErrorReporter.report("googlePlayConnect(): getContext is null");
            return;
        }
        com.android.billingclient.api.BillingClient.Builder billingClientBuilder = com.android.billingclient.api.BillingClient.newBuilder(
                getContext());
        billingClientBuilder.enablePendingPurchases();
        // The listener is set before build, so purchases from launched flows come back to
        // onPurchasesUpdated.
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();
        // let's connect to the google billing service
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                ErrorReporter.report("googlePlayConnect : Disconnected");
            }

            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                // Response code 0 is the billing library's success; only then are product details
                // requested. On failure the purchase entry is dimmed to 60% opacity.
                if(billingResult.getResponseCode() == 0) {
                    ErrorReporter.report("googlePlayConnect : Connect OK");
                    querySkuDetails();
                } else {
                    ErrorReporter.report("googlePlayConnect : Connect Fail");
                    purchaseLayout.setAlpha(0.6f);
                }

            }
        });
    }

    private void bindViews() {
        purchaseLayout = rootView.findViewById(R.id.settings_app_purchase_layout);
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchaseClicked();
            }
        });
        // Premium users never connect, so billingClient stays null for them; refreshUi hides the
        // purchase entry for them.
        if (!listener.getSettings().isPremium()) {
            connectBilling();
        }

        nightSwitch = rootView.findViewById(R.id.settings_nightSwitch);
        // Theme mode 1 is shown as checked; toggling passes 1 or 0 back to the listener.
        nightSwitch.setChecked(listener.getSettings().getThemeMode() == 1);
        nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.setThemeMode(isChecked ? 1 : 0);
            }
        });

        votesText = rootView.findViewById(R.id.settings_stats_nbVotes);
        versionText = rootView.findViewById(R.id.settings_version_text);
        appStateText = rootView.findViewById(R.id.settings_appState_text);
    }

    /**
     * Reads the in-app purchase SKU id and the arguments linked to this fragment
     */
    private void readArguments() {
        // Read before any billing query, because querySkuDetails and both purchase checks compare
        // against it.
        iapSku = resources.getString(R.string.iap_id_sku);

        Bundle args = getArguments();
        if(null != args) {
            subtitle = args.getString("DATA_SELECTED_COUNTRY_FRAGMENT");
        }
    }

    private void refreshUi() {
        if (listener.getSettings().isPremium()) {
            purchaseLayout.setVisibility(View.GONE);
        } else {
            purchaseLayout.setVisibility(View.VISIBLE);
        }

        if (listener.isNetworkAvailable()) {
            purchaseLayout.setAlpha(0.6f);
            purchaseLayout.setEnabled(false);
        }

        // The vote total comes from the listener's settings.
        votesText.setText(String.valueOf(listener.getSettings().getTotalCount()));
        versionText.setText(versionName());
        appStateText.setText(appStateLabel());
    }

    private void restorePurchases() {
        String errorDetail = null;
        com.android.billingclient.api.Purchase.PurchasesResult purchasesResult =
                billingClient.queryPurchases("inapp");

        // A null result or null list is shown as a toast and logged as not connected.
        if (purchasesResult == null || purchasesResult.getPurchasesList() == null) {
            Toast.makeText(getContext(), R.string.infos_IAP_query_KO, Toast.LENGTH_LONG).show();
            errorDetail = "Start IAP: Not connected to google play";

        } else if (purchasesResult.getPurchasesList().isEmpty()) {
            //if the IAP is not purchased we start the IAP
            com.android.billingclient.api.BillingFlowParams.Builder flowParamsBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
            // An empty list means nothing is owned, so the flow is launched with the details
            // fetched at connection. Only the launch result is logged here; the purchase itself
            // arrives in onPurchasesUpdated.
            flowParamsBuilder.setSkuDetails(skuDetails);
            com.android.billingclient.api.BillingFlowParams flowParams = flowParamsBuilder.build();
            com.android.billingclient.api.BillingResult responseCode =
                    billingClient.launchBillingFlow(getActivity(), flowParams);
            errorDetail = "IAP Result : " + responseCode.toString();

        } else if (!listener.isNetworkAvailable()){
            //the IAP is already paid: we remember it
            for (com.android.billingclient.api.Purchase purchase : purchasesResult.getPurchasesList()) {
                // Only purchases containing this app's product id mark the app premium; the token
                // and order id are stored before restartWithMessage is called.
                if (purchase.getSkus().contains(iapSku)) {
                    listener.getSettings().storePremiumToken();
                    listener.getSettings().setSerial(purchase.getOrderId());
                    listener.restartWithMessage(R.string.infos_IAP_RECUP);
                    ErrorReporter.report("IAP History : " + purchase.getSkus());
                }
            }
            return;
        }

        // Only the first two branches reach this log, because the owned-purchase branch returns
        // before it.
        if (errorDetail != null)
            ErrorReporter.report(errorDetail);
    }

    private void onPurchaseClicked() {
        restorePurchases();
    }

    @Override
    public void refresh(String subtitle) {
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult,
            List<com.android.billingclient.api.Purchase> purchases) {
        //There is two cases, success and error
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            // Records the purchase the same way restorePurchases does, but restarts with a
            // different message resource.
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                ErrorReporter.report("IAP: " + purchase.getSkus());
                if (purchase.getSkus().contains(iapSku)) {
                    // here we can notify the user it's purchased
                    listener.getSettings().storePremiumToken();
                    listener.getSettings().setSerial(purchase.getOrderId());
                    listener.restartWithMessage(R.string.infos_IAP_OK);
                }
            }
        } else {
            // Code 1 is the library's user-cancel code. Every other failure, and a success with a
            // null list, is logged as an error.
            String msg = (billingResult.getResponseCode() == 1)
                    ? "IAP: Cancel"
                    : "IAP: Error";
            ErrorReporter.report(msg);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be bound before refreshUi reads them; both run after onCreateView has set
        // rootView.
        bindViews();
        refreshUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources.getSystem().getDisplayMetrics();
        resources = this.getResources();

        // resources is set first because readArguments reads the product id through it.
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return rootView;
    }

}
