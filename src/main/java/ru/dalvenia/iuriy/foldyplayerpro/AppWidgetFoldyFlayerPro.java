/*
 * Keeps the home-screen widgets current by passing the work to UpdateServiceFoldyPlayerPro. Every
 * broadcast the provider receives is routed into onUpdate, which looks up this provider's widget
 * ids itself and starts that service with the update action and the id array as an extra.
 */
package ru.dalvenia.iuriy.foldyplayerpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppWidgetFoldyFlayerPro extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Refresh all widgets of this provider on every received broadcast
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,AppWidgetFoldyFlayerPro.class));
        this.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids passed in are overwritten by a fresh lookup, so the service is sent every widget
        // of this provider whatever the caller supplied.
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,AppWidgetFoldyFlayerPro.class));
        Intent intentUpdate = new Intent(context.getApplicationContext(), UpdateServiceFoldyPlayerPro.class);
        intentUpdate.setAction("ru.dalvenia.iyriy.foldy_player_pro.ACTION_UPDATE_FOLDY_PLAYER_PRO");
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intentUpdate);
    }
}
