/*
 * Listens to AATKit statistics for one placement and turns each countedVimpression callback into
 * an UpdateInfo for a Listener. The UpdateInfo carries the event "VImpression", the ad network and
 * a fixed revenue amount chosen by placement type. Instances come only from the Banner and
 * Fullscreen factories, which set the type right after the private constructor, so getRevenue
 * always finds a type. The other statistics callbacks are empty and produce no update.
 */
package com.brasavo.rummy.ads;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.Placement;

public class StatisticsHandler implements AATKit.StatisticsListener {
    public enum Type {
        Banner,
        Fullscreen,
    }

    /**
     * Builder-style record of one statistics event. Each setter returns the same instance so calls
     * can be chained, and the network and revenue stay null unless set.
     */
    public static class UpdateInfo {
        private StatisticsHandler mHandler;
        private String mEvent;
        private AdNetwork mAdNetwork = null;
        private Number mRevenue = null;

        private UpdateInfo(StatisticsHandler handler) {
            mHandler = handler;
        }

        /**
         * Factory called once per event, so each notification gets its own instance.
         */
        public static UpdateInfo Create(StatisticsHandler handler) {
            return new UpdateInfo(handler);
        }

        public StatisticsHandler getHandler() {
            return mHandler;
        }

        public String getEvent() {
            return mEvent;
        }

        public UpdateInfo setEvent(String event) {
            mEvent = event;

            return this;
        }

        public AdNetwork getAdNetwork() {
            return mAdNetwork;
        }

        public UpdateInfo setAdNetwork(AdNetwork adNetwork) {
            mAdNetwork = adNetwork;

            return this;
        }

        public Number getRevenue() {
            return mRevenue;
        }

        public UpdateInfo setRevenue(Number revenue) {
            mRevenue = revenue;

            return this;
        }
    }

    public interface Listener {
        void statisticsUpdate(UpdateInfo info);
    }

    private Type mType;
    private String mName;
    private Listener mListener;
    private UpdateInfo mUpdateInfo;

    /**
     * Fixed per-event amounts attached as revenue. The value depends only on the placement type,
     * never on the ad network.
     */
    public static final double AMOUNT_BANNER = 0.00022d;
    public static final double AMOUNT_FULLSCREEN = 0.00286d;

    // attach to a banner placement
    public static StatisticsHandler Banner(String name, Listener listener) {
        StatisticsHandler instance = new StatisticsHandler(name, listener);
        instance.mType = Type.Banner;

        return instance;
    }

    // attach to a fullscreen placement
    public static StatisticsHandler Fullscreen(String name, Listener listener) {
        StatisticsHandler instance = new StatisticsHandler(name, listener);
        instance.mType = Type.Fullscreen;

        return instance;
    }

    /**
     * Private so that a type can only be set through the two factories.
     */
    private StatisticsHandler(String name, Listener listener) {
        mName = name;
        mListener = listener;
        mUpdateInfo = new UpdateInfo(this);
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    /**
     * A Banner type yields 0.00022 and a Fullscreen type yields 0.00286, each autoboxed to Double.
     * The final return null is not reached by either current type.
     */
    private Number getRevenue() {
        switch (mType) {
            case Banner:
                return AMOUNT_BANNER;
            case Fullscreen:
                return AMOUNT_FULLSCREEN;
        }

        return null;
    }

    /**
     * Calls the listener on the same thread that delivered the AATKit callback.
     */
    private void notify(UpdateInfo info) {
        mListener.statisticsUpdate(info);
    }

    // region Interface AATKit.StatisticsListener
    @Override
    public void countedVimpression(Placement placement, AdNetwork adNetwork) {
        // A fresh UpdateInfo is built per call, so a listener that keeps an earlier info does not
        // see it change.
        notify(UpdateInfo
                .Create(this)
                .setEvent("VImpression")
                .setAdNetwork(adNetwork)
                .setRevenue(getRevenue())
        );
    }

    @Override
    public void countedAdSpace(Placement placement) {}

    @Override
    public void countedRequest(Placement placement, AdNetwork adNetwork) {}

    @Override
    public void countedResponse(Placement placement, AdNetwork adNetwork) {}

    @Override
    public void countedImpression(Placement placement, AdNetwork adNetwork) {}

    @Override
    public void countedDirectDealImpression(Placement placement, AdNetwork adNetwork) {}

    @Override
    public void countedClick(Placement placement, AdNetwork adNetwork) {}

    @Override
    public void countedNimpression(Placement placement, AdNetwork adNetwork) {}

    @Override
    public void countedMediationCycle(Placement placement) {}
}
