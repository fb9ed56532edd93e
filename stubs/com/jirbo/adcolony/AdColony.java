/*
 * Stand-in for the AdColony SDK, not the SDK itself. Configured zones have ads available at once,
 * announced on the main looper to each availability listener as it is added; a paused AdColony plays no ad.
 * Rewarded (V4VC) zones pay REWARD_AMOUNT of REWARD_NAME for every ad watched to the end.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdColony {

    public static final int REWARD_AMOUNT = 10;
    public static final String REWARD_NAME = "coins";

    private static final Set<String> sZones = new LinkedHashSet<String>();
    private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    private static final List<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();
    private static boolean sPaused;

    /**
     * This stub ignores the activity, client options and app id and treats each listed zone as
     * ready at once, unlike AdColony, which uses the app id to start its session and fetches ads
     * before it reports a zone as available.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        Collections.addAll(sZones, zoneIds);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sAvailabilityListeners.add(listener);
        announceZones(listener);
    }

    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sAvailabilityListeners.remove(listener);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.remove(listener);
    }

    public static void resume(Activity activity) {
        sPaused = false;
    }

    public static void pause() {
        sPaused = true;
    }

    static boolean isZoneAvailable(String zoneId) {
        return sZones.contains(zoneId);
    }

    static boolean isPaused() {
        return sPaused;
    }

    static void reward(AdColonyV4VCReward reward) {
        for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(sV4VCListeners)) {
            listener.onAdColonyV4VCReward(reward);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void announceZones(final AdColonyAdAvailabilityListener listener) {
        for (final String zoneId : sZones) {
            post(new Runnable() {
                public void run() {
                    listener.onAdColonyAdAvailabilityChange(true, zoneId);
                }
            });
        }
    }
}
