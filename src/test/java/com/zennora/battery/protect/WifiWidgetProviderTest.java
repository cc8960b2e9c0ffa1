/*
 * Robolectric tests for the Wi-Fi widget provider. They place widgets through the shadow widget
 * manager, click the widget's button, send broadcasts or fire alarms, and then check the label,
 * the icon, the scheduled alarm and the Wi-Fi state. Every helper that triggers the provider idles
 * the main looper before returning, so queued work has run before anything is asserted. The toggle
 * state is shared by all placed widgets.
 */
package com.zennora.battery.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiWidgetProviderTest.LauncherShadow.class)
public class WifiWidgetProviderTest {

    /** Does the launcher's part: the provider updates its widgets by component. */
    @Implements(AppWidgetManager.class)
    public static class LauncherShadow extends ShadowAppWidgetManager {
        /**
         * Looks up every widget id placed for the provider and applies the views to each of them,
         * so a component-wide update appears in every placed widget's view.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Places widgets and reads back their rendered views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Exposes the alarms the provider schedules or cancels.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    /**
     * Places one widget for the provider and returns its rendered view.
     */
    private View place() {
        return widgets.getViewFor(widgets.createWidget(WifiWidgetProvider.class, R.layout.widget_layout));
    }

    private static void click(View widget) {
        widget.findViewById(R.id.imgButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String state(View widget) {
        return ((TextView) widget.findViewById(R.id.state)).getText().toString();
    }

    /**
     * Setting the class makes the broadcast explicit, so only the provider receives it.
     */
    private void send(Intent intent) {
        context.sendBroadcast(intent.setClass(context, WifiWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedWidgetsAreEachWiredToTheProvider() {
        // Clicking either of the two widgets changes the other's label, which shows that both read
        // one shared state and that updates reach every widget.
        int[] ids = widgets.createWidgets(WifiWidgetProvider.class, R.layout.widget_layout, 2);
        click(widgets.getViewFor(ids[0]));
        assertEquals("ON", state(widgets.getViewFor(ids[1])));
        click(widgets.getViewFor(ids[1]));
        assertEquals("OFF", state(widgets.getViewFor(ids[0])));
    }

    @Test
    public void clicksToggleTheWidgetAndItsAlarm() {
        View widget = place();
        // Taken before the click. The first trigger is expected at now plus 300000 ms (five
        // minutes), within a 1000 ms tolerance.
        long now = System.currentTimeMillis();
        click(widget);
        assertEquals("ON", state(widget));
        assertEquals(R.drawable.wifi_ico_on, iconOf(widget));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(300000, alarm.getIntervalMs());
        assertEquals(now + 300000, alarm.getTriggerAtMs(), 1000);
        // The saved intent shows that the alarm calls back into the provider with the
        // widget-update action.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.zennora.battery.protect.UPDATE_WIDGET", fired.getAction());
        assertEquals(WifiWidgetProvider.class.getName(), fired.getComponent().getClassName());

        // A broadcast with a widget id but no action must leave the widget ON.
        send(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        assertEquals("ON", state(widget));

        // The second click turns the widget off and must remove the repeating alarm.
        click(widget);
        assertEquals("OFF", state(widget));
        assertEquals(R.drawable.wifi_ico_off, iconOf(widget));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Returns the drawable resource that the button's image was created from.
     */
    private static int iconOf(View widget) {
        ImageView button = widget.findViewById(R.id.imgButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void alarmSwitchesOffWifiOnlyWhenNotConnected() {
        View widget = place();
        click(widget);
        // While Wi-Fi reports connected, the alarm leaves it enabled. Once it reports
        // disconnected, the alarm turns it off.
        wifiConnected(NetworkInfo.State.CONNECTED);
        fireAlarm();
        assertTrue(wifi.isWifiEnabled());

        wifiConnected(NetworkInfo.State.DISCONNECTED);
        fireAlarm();
        assertFalse(wifi.isWifiEnabled());
        // Toggles the widget once more, back to OFF.
        click(widget);
    }

    /**
     * Builds the detailed state from the plain state's name, so CONNECTED maps to CONNECTED. The
     * arguments give type Wi-Fi, subtype 0 and available true.
     */
    private void wifiConnected(NetworkInfo.State state) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.valueOf(state.name()),
                        ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Fires the earliest scheduled alarm, so a widget must be toggled on first.
     */
    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removingTheWidgetCancelsTheAlarm() {
        View widget = place();
        click(widget);
        // Deleting the widget by id must cancel the alarm. The click that follows toggles the
        // state again.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        click(widget);

        click(widget);
        // Disabling the provider, after the widget is clicked on again, must also clear the alarm.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        click(widget);
    }
}
