package com.belnovex.android;

import android.icu.util.Region;

import java.util.Locale;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BelnoVexCountryCode.java
 * 국가 코드 목록 : {"cd_2": ISO 3166 2자리, "cd_3": 3자리, "cd_num": 숫자 코드}, 플랫폼의 국가 데이터로 만든다.
 */
public class BelnoVexCountryCode {

	protected static JSONArray getCountryCodes() throws JSONException {
		JSONArray codes = new JSONArray();
		for (String cd2 : Locale.getISOCountries()) {
			try {
				JSONObject code = new JSONObject();
				code.put("cd_2", cd2);
				code.put("cd_3", new Locale("", cd2).getISO3Country());
				code.put("cd_num", Region.getInstance(cd2).getNumericCode());
				codes.put(code);
			} catch (MissingResourceException | IllegalArgumentException e) {
				// 플랫폼에 3자리 또는 숫자 코드가 없는 국가는 제외
			}
		}
		return codes;
	}
}
