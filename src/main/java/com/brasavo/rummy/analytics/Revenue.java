/*
 * Mutable holder for one revenue event: ad network name and type, event name, amount, currency and
 * placement. Setters return this so calls chain, e.g.
 * Revenue.Create().setEventName(n).setRevenueValue(0.5).setCurrency(c); any field never set stays
 * null.
 */
package com.brasavo.rummy.analytics;

public class Revenue {

	private String mNetworkName;
	private String mNetworkType;
    private String mEventName;
    /**
     * Number accepts any boxed numeric type, such as Integer or Double. Readers must convert it
     * themselves, and it is null until set.
     */
    private Number mRevenueValue;
    private String mCurrency;
	private String mPlacementName;

	public static Revenue Create() {
		return new Revenue();
	}

	public Revenue() { }

	public String getNetworkName() {
		return mNetworkName;
	}

	public Revenue setNetworkName(String networkName) {
		this.mNetworkName = networkName;
		return this;
	}

	public String getNetworkType() {
		return mNetworkType;
	}

	public Revenue setNetworkType(String networkType) {
		this.mNetworkType = networkType;
		return this;
	}

	public String getEventName() {
		return mEventName;
	}

	public Revenue setEventName(String eventName) {
		this.mEventName = eventName;
		return this;
	}

	public Number getRevenueValue() {
		return mRevenueValue;
	}

	public Revenue setRevenueValue(Number revenueValue) {
		this.mRevenueValue = revenueValue;
		return this;
	}

	public String getPlacementName() {
		return mPlacementName;
	}

	public Revenue setPlacementName(String placementName) {
		this.mPlacementName = placementName;
		return this;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public Revenue setCurrency(String currency) {
		this.mCurrency = currency;
		return this;
	}
}
