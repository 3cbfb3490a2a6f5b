/*
 * Shows the "More" page: a list with three fixed entries (FAQ, feedback, about) followed by the
 * in-app products fetched from the billing client, and handles both navigation and purchases from
 * it. onCreateView builds the list and adapter, then connects the billing client. Once connected,
 * it queries the details of two in-app products and rebuilds the shared entryList around them.
 * Tapping a fixed row swaps this list for a detail fragment on the back stack. Tapping a product
 * row starts the billing flow, whose result comes back to onPurchasesUpdated, which stores
 * ownership flags in the activity's private preferences and shows a snackbar.
 */
package io.garravio.bitradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends TopFragment implements PurchasesUpdatedListener {

    /**
     * Holds entryList by reference, so changes to entryList appear in the list once
     * notifyDataSetChanged is called.
     */
    MoreViewAdapter adapter;

    /**
     * The single shared instance, which MoreTopFragment adds to its child fragment manager.
     */
    private static final MoreFragment ourInstance = new MoreFragment();

    /**
     * Built anew on every onCreateView; it is also used by the click handler and by
     * onPurchasesUpdated.
     */
    private BillingClient mBillingClient;

    public static MoreFragment getInstance() {
        return ourInstance;
    }

    /**
     * Set to false when a detail page opens; MoreTopFragment reads it and resets it to true after
     * popping back to the list.
     */
    boolean isOnMainPage = true;

    /**
     * The first three items are always the fixed MoreEntry rows, and the click handler depends on
     * those positions.
     */
    List<MoreParentEntry> entryList = new ArrayList<>();

    @Nullable
    public TopFragment getActiveFragment(){
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            if (fm.getBackStackEntryCount() == 0) {
                return null;
            }
            String fragmentTag = this.getFragmentManager().getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount() - 1).getName();
            Log.d("myTag4", "Fragment-Tag: " + fragmentTag);
            return (TopFragment) this.getFragmentManager().findFragmentByTag(fragmentTag);
        }
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root =  inflater.inflate(R.layout.fragment_more, container, false);

        // The instance is reused, so the list is cleared before refilling; without this, each new
        // view would append another copy of the three entries.
        entryList.clear();
        entryList.add(new MoreEntry(getResources().getString(R.string.more_faq), ""));
        entryList.add(new MoreEntry(getResources().getString(R.string.more_feedback), ""));
        entryList.add(new MoreEntry(getResources().getString(R.string.more_aboutus), ""));

        ListView moreListview = root.findViewById(R.id.more_listview);

        moreListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("myTag", "Clicked on Position "+position);
                // Positions 0, 1 and 2 are the fixed FAQ, feedback and about rows. Any higher
                // position is a product row.
                if(position == 0){
                    isOnMainPage = false;
                    gotoFAQ();
                }
                else if(position == 2){
                    isOnMainPage = false;
                    gotoAbout();
                }
                else if(position == 1){
                    isOnMainPage = false;
                    gotoFeedback();
                }
                else{
                    // Products start at index 3. For example, position 3 is the first SkuDetails
                    // returned by the query.
                    InAppEntry inAppEntry = (InAppEntry) entryList.get(position);
                    Log.d("myTag", "Clicked on inapp Position "+position);

                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(inAppEntry.getSkuDetails())
                            .build();
                    mBillingClient.launchBillingFlow(getActivity(), flowParams);
                }

            }
        });

        adapter = new MoreViewAdapter(container.getContext(), entryList);
        moreListview.setAdapter(adapter);


        // Registers this fragment as the purchase listener, so every launchBillingFlow result
        // arrives in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(container.getContext()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    Log.d("myTag5", "Billing Client ready now!!");


                    List<String> skuList = new ArrayList<> ();
                    // These two product ids are the same ones onPurchasesUpdated maps to the
                    // isPremium and isAdFree flags.
                    skuList.add("io.garravio.bitradio.premium");
                    skuList.add("io.garravio.bitradio.adfree");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Process the result.

                                    if(responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null || !isAdded()){
                                        return;
                                    }
                                    // The list is rebuilt from scratch so that a repeated response
                                    // cannot duplicate the products. The isAdded check above keeps
                                    // getResources from running while the fragment is detached.
                                    entryList.clear();
                                    entryList.add(new MoreEntry(getResources().getString(R.string.more_faq), ""));
                                    entryList.add(new MoreEntry(getResources().getString(R.string.more_feedback), ""));
                                    entryList.add(new MoreEntry(getResources().getString(R.string.more_aboutus), ""));

                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        entryList.add(new InAppEntry(skuDetails));
                                    }
                                    // Redraws the list, which now has the three fixed rows plus
                                    // one row per product.
                                    adapter.notifyDataSetChanged();

                                }
                            });

                }
                else{
                    // When setup fails, the list keeps only the three fixed entries, and product
                    // rows never appear.
                    Log.d("myTag5", "Billing Client not ready. Code: "+responseCode);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("myTag5", "Billing Client disconnected...");
            }
        });



        return root;
    }


    /**
     * The MoreTopFragment flag is cleared before the null check, so it is cleared even when no
     * transaction happens. The new fragment's tag and back-stack name are both "faqFragment",
     * which is what lets getActiveFragment find it. The replace targets fragment_more_top, the
     * same container MoreTopFragment adds this fragment to, so the FAQ page takes this list's
     * place until it is popped.
     */
    public void gotoFAQ(){
        MoreTopFragment.getInstance().isOnMainPage = false;
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        FAQFragment newFragment = new FAQFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        ft.replace(R.id.fragment_more_top,  newFragment, "faqFragment");
        ft.addToBackStack("faqFragment");
        ft.commit();
    }

    /**
     * Works the same way as gotoFAQ, using the tag and back-stack name "aboutFragment".
     */
    public void gotoAbout(){
        MoreTopFragment.getInstance().isOnMainPage = false;
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        AboutUsFragment newFragment = new AboutUsFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        ft.replace(R.id.fragment_more_top,  newFragment, "aboutFragment");
        ft.addToBackStack("aboutFragment");
        ft.commit();
    }

    /**
     * Works the same way as gotoFAQ, using the tag and back-stack name "feedbackFragment".
     */
    public void gotoFeedback(){
        MoreTopFragment.getInstance().isOnMainPage = false;
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        FeedbackFragment newFragment = new FeedbackFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        ft.replace(R.id.fragment_more_top,  newFragment, "feedbackFragment");
        ft.addToBackStack("feedbackFragment");
        ft.commit();
    }

    /**
     * Branches on the billing result. For success with purchases, it sets flags and confirms. For
     * OK with a null list, it only logs. For a cancel or any other code, it shows a snackbar. For
     * ITEM_ALREADY_OWNED, it restores the flags from purchase history.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // The snackbars need a view. Without one, this early return also means no flags are
            // written for these purchases.
            if (getView() == null){
                return;
            }
            Log.d("myTag5", "Purchases YES");
            for (Purchase purchase : purchases) {

                Activity activity = getActivity();
                if (activity != null) {
                    // Flags are only ever set to true here. A product id other than the two known
                    // ones leaves the preferences unchanged, but the confirmation snackbar still
                    // shows.
                    SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (purchase.getSku().equals("io.garravio.bitradio.premium")) {
                        editor.putBoolean("isPremium", true);
                    } else if (purchase.getSku().equals("io.garravio.bitradio.adfree")) {
                        editor.putBoolean("isAdFree", true);
                    }
                    // apply writes asynchronously. The flags are in memory immediately, but not
                    // yet on disk.
                    editor.apply();

                    Snackbar.make(getView(), "Das Produkt wurde aktiviert!", Snackbar.LENGTH_SHORT).show();
                }

                Log.d("myTag5", "Item: " + purchase.getSku());
            }
        } else if (responseCode == BillingClient.BillingResponse.OK) {
            Log.d("myTag5", "Purchase Status OK, but purchases is null");
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.d("myTag5", "Purchase User Canceled");
            if (getView() == null) {
                return;
            }
            Snackbar.make(getView(), "Der Kauf wurde abgebrochen!", Snackbar.LENGTH_SHORT).show();

            // Handle an error caused by a user cancelling the purchase flow.
        } else if(responseCode ==BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
            //ITEM_ALREADY_OWNED == 7
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                            // Unlike the purchase path, the restore writes flags even when the
                            // view is gone, and only shows the snackbar if a view exists. Only a
                            // null list stops the restore.
                            Log.d("myTag5", "Purchases restore");
                            if (purchases == null) {
                                return;
                            }
                            for (Purchase purchase: purchases ) {

                                if (getActivity() != null) {
                                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    if (purchase.getSku().equals("io.garravio.bitradio.premium")) {
                                        editor.putBoolean("isPremium", true);
                                    } else if (purchase.getSku().equals("io.garravio.bitradio.adfree")) {
                                        editor.putBoolean("isAdFree", true);
                                    }
                                    editor.apply();

                                    if(getView() != null){
                                        Snackbar.make(getView(), "Das Produkt wurde erneut aktiviert!", Snackbar.LENGTH_SHORT).show();
                                    }
                                }

                                Log.d("myTag5", "Item: "+purchase.getSku());
                            }
                        }
                    });
        }
        else {
            // Reached by any response code not handled above.
            Log.d("myTag5", "Purchase Something Else");
            if (getView() == null) {
                return;
            }
            Snackbar.make(getView(), "Der Kauf ist fehlgeschlagen!", Snackbar.LENGTH_SHORT).show();
        }

    }
}
