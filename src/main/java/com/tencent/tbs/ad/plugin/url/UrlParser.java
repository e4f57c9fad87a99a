/*
 * Pulls a target URL out of a comma-separated key=value argument string, and falls back to a
 * general URL resolver when no url entry is present.
 */
package com.tencent.tbs.ad.plugin.url;

import android.text.TextUtils;

import com.tencent.tbs.common.utils.QBUrlUtils;
import com.tencent.tbscommon.utils.UrlUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParser
{
	/**
	 * A non-empty url entry wins and is URL-decoded only when encoded equals "1"; otherwise the
	 * prefix-stripped input is resolved, and a null or empty result becomes "".
	 */
	public static String resolveUrl(String args)
	{
		String destUrl = "";
		if (!TextUtils.isEmpty(args)) {
			Map<String, String> mapArgs = parseParams(args);
			if (!TextUtils.isEmpty(mapArgs.get("url"))) {
				destUrl = mapArgs.get("url");
				if (mapArgs.containsKey("encoded")
						&& "1".equals(mapArgs.get("encoded"))) {
					destUrl = URLDecoder.decode(destUrl);
				}
				return destUrl;
			}
		}
		destUrl = QBUrlUtils.resolvValidUrl(UrlUtils.deletePrefix(args));
		if (TextUtils.isEmpty(destUrl)) {
			destUrl = "";
		}
		return destUrl;
	}

	// 参数样例
	// externalopen=1, url=<url>, encoded=0
	public static Map<String, String> parseParams(String strParams)
	{
		String params = UrlUtils.deletePrefix(strParams);
		Map<String, String> mapParams = new HashMap<String, String>();
		if (!TextUtils.isEmpty(params)) {
			String[] arrayParams = params.split(",");
			for (String param : arrayParams) {
				// The limit of 2 keeps any '=' inside the value, so url=a=b gives key url and
				// value a=b. Pieces without '=' are dropped, and a later duplicate key overwrites
				// an earlier one.
				String[] arrayKeyValue = param.split("=", 2);
				if (arrayKeyValue.length == 2) {
					mapParams.put(arrayKeyValue[0], arrayKeyValue[1]);
				}
			}
		}
		return mapParams;
	}
}
