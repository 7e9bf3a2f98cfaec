/*
 * Drives the 4x2 birthday widget from a single receiver, branching on the intent's action string.
 * The "allwidgetupdate" broadcast and onUpdate both fan out one "widgetrefresh42" broadcast per
 * widget id. The refresh button sends that broadcast for its own widget. "widgetrefresh42" does
 * the real work: it builds the RemoteViews with a list adapter served by WidgetUpdateService_4_2,
 * a header chosen from preferences and the click bindings, then pushes them to the widget.
 * "goapp42" opens BirthdayListActivity. Refreshes therefore always go back through a broadcast to
 * this class rather than updating views directly.
 */
package org.cybemex.birthdaymanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;


public class WidgetAggregatorProvider_4_2 extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Common.log("WidgetAggregatorProvider_4_2 onReceive:" + action);

        // INVALID_APPWIDGET_ID (0) is used when the intent carries no widget id, as with the
        // fan-out broadcast, which is handled without needing one.
        int appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Common.log(new StringBuilder("appWidgetId:").append(String.valueOf(appWidgetId)).toString());

        if ("org.cybemex.birthdaymanager.allwidgetupdate".equals(action)) {
            // request the intent for each widget
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            // Only ids bound to this provider class are refreshed; widgets of other providers are
            // left alone.
            int[] appWidgetIds42 = mgr.getAppWidgetIds(new ComponentName(context,
                    WidgetAggregatorProvider_4_2.class));
            for (int id42 : appWidgetIds42) {
                Intent i = new Intent();

                i.setAction("org.cybemex.birthdaymanager.widgetrefresh42");
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id42);
                // Setting the package keeps the refresh broadcast inside this app and lets it
                // reach this receiver.
                i.setPackage("org.cybemex.birthdaymanager");
                context.sendBroadcast(i);
            }
        } else if ("org.cybemex.birthdaymanager.widgetrefreshbtn".equals(action)) {
            Intent i = new Intent();

            i.setAction("org.cybemex.birthdaymanager.widgetrefresh42");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            i.setPackage("org.cybemex.birthdaymanager");
            context.sendBroadcast(i);

            SharedPreferences p = context.getSharedPreferences(
                    "org.cybemex.birthdaymanager_preferences", Context.MODE_PRIVATE);
            // Vibration is off unless the preference has been set to true.
            if (p.getBoolean("pref_key_vibrator", false)) {
                Common.playVibrator(context);
            }
        } else if ("org.cybemex.birthdaymanager.widgetrefresh42"
                .equals(action)) {
            // update the context of widget.
            Common.log("widget_refresh_4_2");

            RemoteViews views = new RemoteViews(
                    context.getPackageName(), R.layout.widget_4_2);

            // Set adapter for listview
            Intent svcIntent = new Intent(context,
                    WidgetUpdateService_4_2.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);

            // The intent's own URI is set as its data so that each widget's service intent is
            // different. Intent equality ignores extras, so without this, widgets with different
            // ids could share one list factory.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            views.setRemoteAdapter(R.id.listBirthday, svcIntent);
            // txtEmpty is shown in place of the list whenever the adapter returns no rows.
            views.setEmptyView(R.id.listBirthday, R.id.txtEmpty);

            // get option - total or month
            SharedPreferences p = context.getSharedPreferences(
                    "org.cybemex.birthdaymanager_preferences", Context.MODE_PRIVATE);
            // "Display2" gives the current month's header and "Display3" the favorites header. Any
            // other value, or a missing preference, gives the total header.
            String itemDisplayOption = p.getString(
                    "pref_key_item_display",
                    null);

            if(itemDisplayOption != null) {
                if(itemDisplayOption.equals("Display2")) {
                    //get current month and set string
                    Calendar cal = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. For example, March
                    // gives 2 + 1 = 3, which selects R.string.march.
                    int month = cal.get(Calendar.MONTH) + 1;
                    int monthId = 0;

                    switch(month) {
                        case 1: monthId = R.string.january; break;
                        case 2: monthId = R.string.february; break;
                        case 3: monthId = R.string.march; break;
                        case 4: monthId = R.string.april; break;
                        case 5: monthId = R.string.may; break;
                        case 6: monthId = R.string.june; break;
                        case 7: monthId = R.string.july; break;
                        case 8: monthId = R.string.august; break;
                        case 9: monthId = R.string.september; break;
                        case 10: monthId = R.string.october; break;
                        case 11: monthId = R.string.november; break;
                        case 12: monthId = R.string.december; break;
                        // this could not be happened
                        default: monthId = R.string.birthday; break;
                    }

                    // When this flag is true, the header is only the month name. Otherwise
                    // titlemonthwidget is formatted with the month name and the "this year"
                    // string.
                    boolean displayElapse = p.getBoolean("pref_key_displayelaspse", false);

                    if(displayElapse) {
                        views.setTextViewText(R.id.txtHeader, context.getString(monthId));
                    } else {
                        views.setTextViewText(R.id.txtHeader,
                                context.getString(R.string.titlemonthwidget,
                                        context.getString(monthId),
                                        context.getString(R.string.thisyear)));
                    }

                } else if(itemDisplayOption.equals("Display3")) {
                    views.setTextViewText(R.id.txtHeader,
                            context.getString(R.string.favoritebirthday));
                } else {
                    views.setTextViewText(R.id.txtHeader,
                            context.getString(R.string.totalbirthday));
                }
            } else {
                views.setTextViewText(R.id.txtHeader,
                        context.getString(R.string.totalbirthday));
            }

            // Bind listener to parent widget.
            Intent clickMainIntent = new Intent(context,
                    WidgetAggregatorProvider_4_2.class);

            clickMainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);

            // All three broadcast PendingIntents here use appWidgetId as the request code, which
            // keeps each widget's intents apart. Their different actions keep them apart from one
            // another. FLAG_UPDATE_CURRENT replaces the extras on every refresh.
            PendingIntent mainPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, clickMainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // refresh framework
            views.setOnClickPendingIntent(R.id.imgRefresh, mainPendingIntent);
            // For each view, the last setOnClickPendingIntent call takes effect. imgRefresh is
            // rebound to the refresh-button intent below, and txtHeader and imgSetting to the
            // go-app intent.
            views.setOnClickPendingIntent(R.id.txtHeader, mainPendingIntent);
            views.setOnClickPendingIntent(R.id.imgSetting, mainPendingIntent);

            // refresh button event
            Intent clickRefreshBtnIntent = new Intent(context,
                    WidgetAggregatorProvider_4_2.class);

            clickRefreshBtnIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // A tap on this intent comes back into onReceive and re-broadcasts "widgetrefresh42"
            // for this one widget.
            clickRefreshBtnIntent.setAction("org.cybemex.birthdaymanager.widgetrefreshbtn");

            PendingIntent refreshBtnPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, clickRefreshBtnIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.imgRefresh, refreshBtnPendingIntent);
            // end of refresh button event

            // Bind listener to go to application
            Intent clickSettingIntent = new Intent(context,
                    WidgetAggregatorProvider_4_2.class);

            clickSettingIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickSettingIntent.setAction("org.cybemex.birthdaymanager.goapp42");

            PendingIntent goAppPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, clickSettingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.imgSetting, goAppPendingIntent);
            views.setOnClickPendingIntent(R.id.txtHeader, goAppPendingIntent);

            // Bind the click intent for the row template
            Intent clickrowIntentTemplate = new Intent(context,
                    BirthdayListActivity.class);

            // Starting an activity from a non-activity context needs NEW_TASK. CLEAR_TASK starts
            // the list on a fresh task.
            clickrowIntentTemplate.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The row template has to be mutable so that the fill-in intents set on each list row
            // can be merged into it. The other PendingIntents are immutable because nothing fills
            // them in.
            PendingIntent clickPendingIntentTemplate = PendingIntent
                    .getActivity(
                            context,
                            0,
                            clickrowIntentTemplate,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            views.setPendingIntentTemplate(R.id.listBirthday,
                    clickPendingIntentTemplate);

            // update view
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // This call tells the list factory to reload its data, so a refresh also updates the
            // rows and not only the header.
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listBirthday);

            // The list is made visible and the progress bar hidden in the same update that is
            // pushed below.
            views.setViewVisibility(R.id.listViewLayout, android.view.View.VISIBLE);
            views.setViewVisibility(R.id.progressBar, android.view.View.GONE);

            // Each refresh scrolls the list back to the first row.
            views.setScrollPosition(R.id.listBirthday, 0);
            widgetManager.updateAppWidget(appWidgetId, views);

        } else if ("org.cybemex.birthdaymanager.goapp42".equals(action)) {
            // This intent is started from a receiver context, so it needs the NEW_TASK flag. The
            // widget id goes along in the extras bundle.
            Intent clickSettingIntent = new Intent(context, BirthdayListActivity.class);
            clickSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Bundle b = new Bundle();
            b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickSettingIntent.putExtras(b);

            context.startActivity(clickSettingIntent);

            SharedPreferences p = context.getSharedPreferences(
                    "org.cybemex.birthdaymanager_preferences", Context.MODE_PRIVATE);
            if (p.getBoolean("pref_key_vibrator", false)) {
                Common.playVibrator(context);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            Common.log("app widget value deleted");
        }
        // The superclass call comes after the custom actions. It turns the standard widget
        // broadcasts, such as the update action, into calls like onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // request the intent for each widget
        Common.log("WidgetAggregatorProvider_4_2 onUpdate");
        // The system passes the ids that need updating. Each one gets its own targeted refresh
        // broadcast instead of being updated here.
        for (int widgetId : appWidgetIds) {
            Intent intent = new Intent();

            intent.setAction("org.cybemex.birthdaymanager.widgetrefresh42");

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.setPackage("org.cybemex.birthdaymanager");
            context.sendBroadcast(intent);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
