/*
 * Holds the fields of one report and turns them into the query string that is appended to the
 * tracking URL. Optional values go through overloaded helpers: in compact mode these drop null
 * values, otherwise they emit an empty parameter. BigDecimal values are rounded to at most three
 * decimals. Line items become numbered parameters and the device map becomes keyed parameters.
 * Every string value is URL-encoded as UTF-8.
 */
package com.cj;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

class CJTrackInfo {
	public Long     installTimeMillis;
	public String   bundleId;
	public String   aaid;
	public String   hw;
	public String   os;
	public String   lang;
	public String   sdkVersion;

	
	/**
	 * Set by sendToCj when the server answers with a URL.
	 */
	public String cjThankYouHandlerTarget = null;
	public Boolean isLimitAdTrackingEnabled;

	public String eventDiscriminator;

	public BigDecimal amount;
	public BigDecimal discount;

	public String coupon;

	public String currency;

	public String orderId;

	public List<LineItem> lineItems;

	public Map<String, String> extraDeviceInfo;
	
	/**
	 * The order is fixed: app first, then the optional event and order parameters, then lang, hw,
	 * os, sdk-version and when-installed, which are always present, then the device map.
	 * when-installed is concatenated without encoding, so a null shows as "null".
	 */
	public String getCjQueryString(Boolean compactMode) {
		return
		  "?app"       + "=" + encode(bundleId)               + additionalQueryParamOrEmptyString("event", eventDiscriminator, compactMode) 
				       + additionalQueryParamOrEmptyString("aaid", aaid, compactMode)
				       + additionalQueryParamOrEmptyString("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled, compactMode)
				       + additionalQueryParamOrEmptyString("amount", amount, compactMode)
				       + additionalQueryParamOrEmptyString("discount", discount, compactMode)
				       + additionalQueryParamOrEmptyString("coupon", coupon, compactMode)
		               + additionalQueryParamsOrEmptyString(lineItems, compactMode)
				       + additionalQueryParamOrEmptyString("currency", currency, compactMode)
				       + additionalQueryParamOrEmptyString("oid", orderId, compactMode)
				       
		+ "&lang"    + "=" + encode(lang)
		+ "&hw"      + "=" + encode(hw)
		+ "&os"      + "=" + encode(os)
		+ "&sdk-version"   + "=" + encode(sdkVersion)
		+ "&when-installed"   + "=" + installTimeMillis
		               + additionalQueryParamsOrEmptyString(extraDeviceInfo, compactMode);
		               
		                
	}

	/**
	 * Parameters follow the map's own iteration order, which for a HashMap is unspecified.
	 */
	private String additionalQueryParamsOrEmptyString(Map<String, String> infoMap, Boolean compactMode) {
		if(infoMap == null) return "";
		StringBuilder b = new StringBuilder();
		for(Map.Entry<String, String> e : infoMap.entrySet()){
			b.append(additionalQueryParamOrEmptyString(e.getKey(), e.getValue(), compactMode));
		}
		return b.toString();
	}

	/**
	 * Example: 12.34567 has scale 5, min(3, 5) is 3, and HALF_UP gives "&amount=12.346"; 2.5 keeps
	 * scale 1. A negative scale is left unchanged, and BigDecimal.toString may then print exponent
	 * form such as 1E+2.
	 */
	private String additionalQueryParamOrEmptyString(String paramName, BigDecimal paramValue, Boolean compactMode) {
		if(paramValue == null && compactMode) {
			return "";
		} else if (paramValue == null && !compactMode) {
			return "&" + encode(paramName) + "=";
		} else {
			// at most 3 fraction digits are sent
			int scaleTo = Math.min(3, paramValue.scale());
			BigDecimal rounded = paramValue.setScale(scaleTo, RoundingMode.HALF_UP);
			return "&" + encode(paramName) + "=" + encode(rounded.toString());
		}
	}

	/**
	 * Overloads are chosen by static type, so any value that is not declared as BigDecimal lands
	 * here and is sent unrounded through toString.
	 */
	private String additionalQueryParamOrEmptyString(String paramName, Object paramValue, Boolean compactMode) {
		if(paramValue == null && compactMode) {
			return "";
		} else if (paramValue == null && !compactMode) {
			return "&" + encode(paramName) + "=";
		} else {
			return "&" + encode(paramName) + "=" + encode(paramValue.toString());
		}
	}

	
	/**
	 * Each item adds four parameters, numbered from 1: item1, qty1, amt1, dcnt1, then item2 and so
	 * on. In compact mode a null field is skipped, but the numbering still advances.
	 */
	private String additionalQueryParamsOrEmptyString(List<LineItem> lineItems, Boolean compactMode) {
		
		if(lineItems == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			int ctr = 0;
			for(LineItem d : lineItems) {
				ctr++;
				sb.append(additionalQueryParamOrEmptyString("item" + ctr, d.sku, compactMode));
				sb.append(additionalQueryParamOrEmptyString("qty"  + ctr, d.quantity, compactMode));
				sb.append(additionalQueryParamOrEmptyString("amt"  + ctr, d.amount, compactMode));
				sb.append(additionalQueryParamOrEmptyString("dcnt" + ctr, d.discount, compactMode));
			}
			return sb.toString();
		}
		 
	}

	/**
	 * A null becomes the literal text "null". URLEncoder uses form encoding, so spaces become '+'.
	 */
	private String encode(String val) {
		if (val == null) return "null"; 
		
		try {
			return URLEncoder.encode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "encoding_error";
		}
	}
	
	@Override
	public String toString() {
		// Uses compact mode, the same form that sendToCj sends.
		return "CJTrack: " + getCjQueryString(true);
	}
}
