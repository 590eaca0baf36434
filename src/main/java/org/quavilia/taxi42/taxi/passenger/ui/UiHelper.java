/*
 * Static helpers for the passenger UI. They build title-less dialogs from app layouts, inflate a
 * tab view, format fare labels and start external navigation apps. A navigation request starts in
 * showNavigationMethodsDialog, whose rows call navigateWithMethod on click. That method either
 * sends the user to launchExternalApp when the navigator is not installed, or checks location data
 * and then launches navigation through NavigationHelper. Failures on this path appear as long
 * toasts instead of being thrown. Every dialog builder returns its Dialog without showing it, so
 * callers must call show() themselves.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.quavilia.taxi42.model.AppLink;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.util.NavigationHelper;

public class UiHelper {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static final SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Always prints two decimals and at least one integer digit, so 5 formats as "5.00" and 0.5 as
     * "0.50".
     */
    public static final NumberFormat priceFormat = new DecimalFormat("0.00");

    /**
     * Returns null without creating a dialog when no navigators exist, so callers must null-check
     * before show(). The coordinates are captured unchanged and passed through to
     * navigateWithMethod.
     */
    public static Dialog showNavigationMethodsDialog(final Context context, final double currentLat, final double currentLng, final double fromLat,
            final double fromLng, final double toLat, final double toLng) {

        if (!NavigationHelper.hasNavigators()) {
            return null;
        }

        List<AppLink> navigators = NavigationHelper.getNavigators();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.navigation_methods_dialog);

        ListView navigationMethodsList = (ListView) dialog.findViewById(R.id.navigation_methods_list);
        navigationMethodsList.setAdapter(new ArrayAdapter<AppLink>(context, R.layout.simple_text_list_item, navigators) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final AppLink item = getItem(position);
                // Each row is inflated afresh and the recycled convertView is ignored. The
                // inflated root is cast to TextView on the next lines, so the row layout's root
                // must be a TextView.
                View result = convertView = LayoutInflater.from(context).inflate(R.layout.simple_text_list_item, parent, false);

                TextView tv = (TextView) convertView;
                tv.setText(item.getName());
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first closes the picker whichever branch navigateWithMethod
                        // then takes, including the branches that only show a toast.
                        dialog.dismiss();
                        navigateWithMethod(context, item, currentLat, currentLng, fromLat, fromLng, toLat, toLng);
                    }
                });
                return result;
            }
        });

        return dialog;
    }

    public static Dialog showMessageDialog(Context context, String header, String text, final DialogInterface.OnDismissListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_messagebox_dialog);

        TextView headerView = (TextView) dialog.findViewById(R.id.dialog_header);
        headerView.setText(header);

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_text);
        textView.setText(text);

        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        // Wraps the caller's listener so that a null listener is tolerated. The wrapper runs on
        // every dismissal, not only the OK click, because this dialog stays cancelable.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onDismiss(d);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * The dialog is non-cancelable and neither button gets a click listener here. The caller must
     * find yes_button and no_button and attach handlers that dismiss it, or the dialog cannot be
     * closed.
     */
    public static Dialog showYesNoDialog(Context context, String header, String text, String yesLabel, String noLabel) {
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_yes_no_dialog);

        TextView headerView = (TextView) dialog.findViewById(R.id.dialog_header);
        headerView.setText(header);

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_text);
        textView.setText(text);

        Button yesButton = (Button) dialog.findViewById(R.id.yes_button);
        Button noButton = (Button) dialog.findViewById(R.id.no_button);

        yesButton.setText(yesLabel);
        noButton.setText(noLabel);
        return dialog;
    }

    public static View createTabView(Activity context, String text) {
        View tab = context.getLayoutInflater().inflate(R.layout.tab, null);
        TextView tv = (TextView) tab.findViewById(R.id.tab_text);
        tv.setText(text);
        return tab;
    }

    // Builds a short fare label; returns null when there is nothing to show
    public static String formatFareLabel(int fare, int extraCharge, boolean hasPaymentTypeCash) {
        // The fare is taken to include the extra charge, which is split out only when it is
        // strictly smaller. For example, fare 150, extra 30 and cash give "120+30р.(К)". Fare 30
        // with extra 30 fails this test and yields "30р.". Fare 0 with extra 20 gives "+20р.".
        // Both zero without cash returns null.
        if (fare > 0 && extraCharge > 0 && fare > extraCharge) {
            return "" + (fare - extraCharge) + "+" + extraCharge + "р." + (hasPaymentTypeCash ? "(К)" : "");
        } else if (fare > 0) {
            return "" + fare + "р." + (hasPaymentTypeCash ? "(К)" : "");
        } else {
            if (extraCharge > 0) {
                return "+" + extraCharge + "р." + (hasPaymentTypeCash ? "(К)" : "");
            } else if (hasPaymentTypeCash) {
                return "К";
            }
        }
        return null;
    }

    // Opens the app's market page, falling back to the given URL if the market is unavailable
    public static void launchExternalApp(Context context, String packageId, String url, String appName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // If no app handles the market URI, startActivity throws. That exception is caught
            // below as any Exception.
            intent.setData(Uri.parse("market://details?id=" + packageId));
            context.startActivity(intent);
        } catch (Exception e) {
            // When the URL is null or empty there is no fallback, and the toast reports the market
            // attempt's error message.
            if (url != null && !url.isEmpty()) {
                try {
                    Intent intentForUrl = new Intent(Intent.ACTION_VIEW);
                    intentForUrl.setData(Uri.parse(url));
                    context.startActivity(intentForUrl);
                } catch (Exception e1) {
                    // This toast reports the error from the URL attempt, not the earlier market
                    // failure.
                    String errorMsg = String.format("Не удалось запустить внешнее приложение \"%s\": %s", appName, e1.getMessage());
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMsg = String.format("Не удалось запустить внешнее приложение \"%s\": %s", appName, e.getMessage());
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void navigateWithMethod(Context context, AppLink navigator, double currentLat, double currentLng, double fromLat,
            double fromLng, double toLat, double toLng) {

        // A missing navigator sends the user to install it instead of attempting navigation.
        if (!NavigationHelper.isNavigatorInstalled(navigator, context.getPackageManager())) {
            launchExternalApp(context, navigator.getPackageName(), navigator.getUrl(), navigator.getName());
        } else {
            // NavigationHelper decides, per navigator, whether the given coordinates are enough to
            // navigate. If they are not, only a toast is shown.
            if (!NavigationHelper.isNavigationAvailable(navigator, currentLat, currentLng, fromLat, fromLng, toLat, toLng)) {
                String errorMsg = "Не достаточно данных о местоположении. Навигация невозможна";
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Any exception from the launch is turned into a toast naming the navigator,
                    // so callers never see it.
                    NavigationHelper.launchNavigation(navigator, context, currentLat, currentLng, fromLat, fromLng, toLat, toLng);
                } catch (Exception e) {
                    String errorMsg = String.format("Не удалось запустить внешнее приложение \"%s\": %s", navigator.getName(), e.getMessage());
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets the adapter directly, replacing any adapter the list already had.
     */
    public static void bindListAdapter(ListView listView, BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
