/*
 * Shows a native ad in a layout, reusing the single ad kept in the NativeAdHolder singleton across
 * calls. loadAndShowNativeAd either fills the views from that cached ad or starts an AdLoader
 * request whose success callback caches the first ad and fills the views and whose failure
 * callback falls back to the cache. populateNativeAdView does the view binding for both paths. A
 * separate preference counter tells whether an ad should follow an added record.
 */
package app.ui;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.talnora.IdRes;
import app.talnora.NativeAdHolder;
import app.talnora.util.TalnoRaUtil;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public interface NativeAdPresenter {

    String logTag = "NativeAdPresenter";

    default void loadAndShowNativeAd(@NonNull Activity activity, View parentView, View adRootView,
                                     NativeAdView adView, TextView adTitleView) {
        // The holder is shared, so an ad cached by one screen is reused by every later call from
        // any screen.
        final NativeAdHolder holder = NativeAdHolder.getInstance();
        // Ads have been loaded before, just populate the Ad UI
        if (holder.getNativeAd() != null) {
            // With a cached ad present, nothing is shown unless shouldShowAds agrees, and no
            // AdLoader request is started; TalnoRaUtil.loadAd runs only after the views are
            // filled.
            if (TalnoRaUtil.shouldShowAds(activity)) {
                populateNativeAdView(activity, parentView, holder.getNativeAd(), adRootView, adView, adTitleView);
                TalnoRaUtil.loadAd(activity, logTag);
            }
        } else { // Start loading the new ad
            AdLoader adLoader = new AdLoader.Builder(activity, "YOUR_AD_UNIT_ID")
                    .forNativeAd(ad -> {
                        Log.i(logTag, "Ad loaded successfully");
                        // Only the first loaded ad is cached; a later ad is displayed while the
                        // holder keeps the older one. This path shows the ad without consulting
                        // shouldShowAds.
                        if (holder.getNativeAd() == null) {
                            holder.setNativeAd(ad);
                        }
                        populateNativeAdView(activity, parentView, ad, adRootView, adView, adTitleView);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // The cache is read when the failure arrives, so an ad stored after
                            // the request began can still be shown.
                            if (holder.getNativeAd() != null && TalnoRaUtil.shouldShowAds(activity)) {
                                populateNativeAdView(activity, parentView, holder.getNativeAd(), adRootView, adView,
                                        adTitleView);
                                TalnoRaUtil.loadAd(activity, logTag);
                            }
                        }
                    })
                    .withNativeAdOptions(new com.google.android.gms.ads.nativead.NativeAdOptions.Builder().build()).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    default void populateNativeAdView(@NonNull Activity activity, View parentView, NativeAd nativeAd, View adRootView,
                                      NativeAdView adView, TextView adTitleView) {
        // The root is made visible before binding, adView itself only at the end.
        adRootView.setVisibility(View.VISIBLE);

        String title = nativeAd.getHeadline(), action = nativeAd.getCallToAction(), body = nativeAd.getBody();
        @Nullable
        NativeAd.Image icon = nativeAd.getIcon();

        TextView headlineView, bodyView;
        ImageView iconView;
        MediaView mediaView;
        Button callToActionView;


        // Asset views are looked up inside parentView when it is given, otherwise in the
        // activity's content, so the same ids serve both layouts.
        if (parentView != null) {
            headlineView = parentView.findViewById(IdRes.ad_headline);
            bodyView = parentView.findViewById(IdRes.ad_body);
            iconView = parentView.findViewById(IdRes.ad_icon);
            mediaView = parentView.findViewById(IdRes.ad_media);
            callToActionView = parentView.findViewById(IdRes.ad_call_to_action);
        } else {
            headlineView = activity.findViewById(IdRes.ad_headline);
            bodyView = activity.findViewById(IdRes.ad_body);
            iconView = activity.findViewById(IdRes.ad_icon);
            mediaView = activity.findViewById(IdRes.ad_media);
            callToActionView = activity.findViewById(IdRes.ad_call_to_action);
        }

        // Every asset view is registered with adView before setNativeAd, because the ads SDK reads
        // these views when the ad is attached.
        adView.setCallToActionView(callToActionView);
        adView.setHeadlineView(headlineView);
        adView.setMediaView(mediaView);
        adView.setBodyView(bodyView);
        adView.setIconView(iconView);

        headlineView.setText(title);

        // Set the body of the ad.
        bodyView.setText(body);

        // Set the call to action button.
        callToActionView.setText(action);


        // Set the icon image.
        if (icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            // Without an icon the view is removed from the layout rather than left blank.
            iconView.setVisibility(View.GONE);
        }


        adView.setNativeAd(nativeAd);

        // adTitleView is optional; when passed it is hidden once an ad is shown.
        if (adTitleView != null) {
            adTitleView.setVisibility(View.GONE);
        }

        adView.setVisibility(View.VISIBLE);
    }


    // Counts the added records and tells whether more than three have been added.
    default boolean shouldShowAdAfterRecords(@NonNull Context context) {
        var pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as 0. Calls one to three store 1, 2 and 3 and return false; the
        // fourth stores 4 and returns true, and every later call also returns true, as nothing
        // here resets the count.
        var records = pref.contains("add_records_number") ? pref.getInt("add_records_number", 0) : 0;
        records = records + 1;
        boolean result = records > 3;
        var editor = pref.edit();
        editor.putInt("add_records_number", records);
        // apply writes to disk in the background while the preferences in memory already hold the
        // new count for the next call.
        editor.apply();
        return result;
    }
}
