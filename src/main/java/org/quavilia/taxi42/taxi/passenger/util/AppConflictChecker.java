/*
 * Decides whether a parameter map describes an order or a conflict with other installed apps.
 * findConflictForQuery parses a query string into a map with PassengerDataParser and passes it to
 * findConflict. findConflict splits the comma-separated "fa" value into package names and asks
 * countInstalledPackages how many of them are installed. Any match yields a PassengerOrder built
 * with 101, whose comment comes from "fam" or from a string resource; otherwise the map goes to
 * PassengerDataParser.parsePassengerState.
 */
package org.quavilia.taxi42.taxi.passenger.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.PassengerDataParser;

public class AppConflictChecker {
	/**
	 * Names are compared in lower case, so two names that differ only in case count once. A null
	 * or empty set, or an empty installed list, gives 0.
	 */
	public static int countInstalledPackages(Context ctx, Set<String> packageNames) {
		int count = 0;
		
		if (packageNames != null && !packageNames.isEmpty()) {
			PackageManager pm = ctx.getPackageManager();
			List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_META_DATA);
			if (apps != null && !apps.isEmpty()) {
				Set<String> allPackages = new HashSet<String>();
				for (final PackageInfo pi : apps) {
					if (pi.packageName != null && !pi.packageName.isEmpty()) {
						allPackages.add(pi.packageName.toLowerCase());
					}
				}
				Set<String> packs = new HashSet<String>();
				for (String s : packageNames) {
					packs.add(s.toLowerCase());
				}
				// Keeps only the requested names that are also installed: {"Com.A","com.b"}
				// against installed {"com.a"} leaves {"com.a"}, so the count is 1.
				packs.retainAll(allPackages);
				count = packs.size();
			}
		}
		
		return count;
	}
	
	public static PassengerOrder findConflictForQuery(final Context ctx, final String query) {
		// A null or empty query returns null without parsing.
		return (query == null || query.isEmpty()) ? null : findConflict(ctx, PassengerDataParser.toMap(query));
	}
	
	public static PassengerOrder findConflict(final Context ctx, final Map<String, String> params) {
		PassengerOrder passengerState = null;
		
		if (params != null && !params.isEmpty()) {
			boolean hasConflict = false;

			if (params.containsKey("fa")) {
				String incompatNames = params.get("fa");
				if (incompatNames != null && !incompatNames.isEmpty()) {
					// Trims spaces around commas, so "com.a , com.b" gives ["com.a","com.b"].
					String[] packageNames = incompatNames.split("\\s*,\\s*");
					if (packageNames != null && packageNames.length > 0) {
						Set<String> packs = new HashSet<String>(Arrays.asList(packageNames));
						int count = countInstalledPackages(ctx, packs);
						hasConflict = count > 0;
					}
				}
			}

			if (hasConflict) {
				passengerState = new PassengerOrder(101);
				
				// A null or empty "fam" value falls back to the resource text, the same as when
				// the key is absent.
				if (params.containsKey("fam")) {
					String msg = params.get("fam");
					if (msg != null && !msg.isEmpty()) {
						passengerState.setComment(msg);
					}
					else {
						passengerState.setComment(ctx.getString(R.string.incompatibleApplicationsInstalled));
					}
				}
				else {
					passengerState.setComment(ctx.getString(R.string.incompatibleApplicationsInstalled));
				}
			}
			else {
				passengerState = PassengerDataParser.parsePassengerState(params);
			}
		}
		
		return passengerState;
	} 
}
