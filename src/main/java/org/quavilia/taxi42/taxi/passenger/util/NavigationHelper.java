/*
 * Keeps a static list of navigator apps and builds launch intents from each app's URI template.
 * The placeholders for driver, pickup and destination latitude and longitude are replaced with
 * coordinates formatted by a per-thread DecimalFormat. An ACTION_VIEW intent is then aimed at that
 * app's package. Until setNavigators has run, hasNavigators returns false and getNavigators
 * returns null.
 */
package org.quavilia.taxi42.taxi.passenger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.quavilia.taxi42.model.AppLink;

public class NavigationHelper {
	private static List<AppLink> navigators;
	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own instance. The pattern keeps up
	 * to five decimals and uses '.' whatever the locale, so 55.7558261 becomes "55.75583" and 37.0
	 * becomes "37".
	 */
	private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>() {
		protected DecimalFormat createDecimalFormat() {
			final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			return new DecimalFormat("0.#####", dfs);
		}
		
		@Override
		protected DecimalFormat initialValue() {
			return createDecimalFormat();
		}
	};
	
	public static void setNavigators(final List<AppLink> links) {
		navigators = links;
	}
	
	public static void launchNavigation(final AppLink navigator, final Context context, final double curLat, final double curLon, final double fromLat,
			final double fromLon, final double toLat, final double toLon) {
		// The method returns silently when the app is not installed or its template is empty.
		if (!isNavigatorInstalled(navigator, context.getPackageManager()))
			return;

		final String defLink = navigator.getUriTemplate();
		if (defLink == null || defLink.isEmpty())
			return;
		final DecimalFormat df = DECIMAL_FORMAT.get();
		final String scurLat = df.format(curLat);
		final String scurLon = df.format(curLon);
		final String sfromLat = df.format(fromLat);
		final String sfromLon = df.format(fromLon);
		final String stoLat = df.format(toLat);
		final String stoLon = df.format(toLon);
		
		// Pattern.quote is needed because brackets and braces are regex metacharacters. The
		// formatted numbers contain no '$' or '\\', so the replacement side needs no quoting.
		final String uri = defLink.replaceAll(Pattern.quote("[{Driver-Lat}]"), scurLat)
				.replaceAll(Pattern.quote("[{Driver-Lon}]"), scurLon)
				.replaceAll(Pattern.quote("[{From-Lat}]"), sfromLat)
				.replaceAll(Pattern.quote("[{From-Lon}]"), sfromLon)
				.replaceAll(Pattern.quote("[{To-Lat}]"), stoLat)
				.replaceAll(Pattern.quote("[{To-Lon}]"), stoLon);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(navigator.getPackageName());
		intent.setData(Uri.parse(uri));
		context.startActivity(intent);
	}

	public static boolean hasNavigators() {
		return navigators != null && !navigators.isEmpty();
	}
	
	/**
	 * A zero coordinate counts as missing, but only when the template uses that placeholder. For
	 * example, a template with only To placeholders stays available when curLat is 0.
	 */
	public static boolean isNavigationAvailable(final AppLink link, final double curLat, final double curLon, final double fromLat, final double fromLon, 
			final double toLat, final double toLon) {
		
		final String defLink = link.getUriTemplate();
		if (defLink == null || defLink.isEmpty())
			return false;
		if (curLat == 0 && defLink.contains("[{Driver-Lat}]"))
			return false;
		if (curLon == 0 && defLink.contains("[{Driver-Lon}]"))
			return false;
		if (fromLat == 0 && defLink.contains("[{From-Lat}]"))
			return false;
		if (fromLon == 0 && defLink.contains("[{From-Lon}]"))
			return false;
		if (toLat == 0 && defLink.contains("[{To-Lat}]"))
			return false;
		if (toLon == 0 && defLink.contains("[{To-Lon}]"))
			return false;
		
		return true;
	}

	/**
	 * A NameNotFoundException from the package manager is treated as not installed.
	 */
	public static boolean isNavigatorInstalled(final AppLink app, PackageManager pm) {
		if (pm == null || app == null)
			return false;
		
		boolean result = false;
		
		try {
			PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
			result = pi != null;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		
		return result;
	}

	public static List<AppLink> getNavigators() {
		// Returns a read-only view, or null when no list has been set, so callers check
		// hasNavigators first.
		return navigators == null ? null : Collections.unmodifiableList(navigators);
	}
}
