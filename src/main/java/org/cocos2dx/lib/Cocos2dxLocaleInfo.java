package org.cocos2dx.lib;

import java.util.Currency;
import java.util.Locale;

/**
 * Snapshot of the default locale, taken once at construction; later locale changes are not
 * reflected.
 */
public class Cocos2dxLocaleInfo {
	private String mCountry;
	private String mLanguage;
	private String mDisplayName;
	private String mCurrencyCode;
	private String mCurrencySymbol;
	
	public Cocos2dxLocaleInfo(){
		Locale loc = Locale.getDefault();
		mCountry = loc.getDisplayCountry();
		mLanguage = loc.getDisplayLanguage();
		mDisplayName = loc.getDisplayName();
		// Currency.getInstance throws IllegalArgumentException for locales without a supported
		// country, and gives null for a region without a currency; both leave the currency empty.
		Currency currency = null;
		try {
			currency = Currency.getInstance(loc);
		} catch (IllegalArgumentException e) {
		}
		mCurrencyCode = currency != null ? currency.getCurrencyCode() : "";
		mCurrencySymbol = currency != null ? currency.getSymbol() : "";
	}
	
	public String getCountry() {
		return mCountry;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public String getCurrencySymbol() {
		return mCurrencySymbol;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getLanguage() {
		return mLanguage;
	}
}
