/*
 * Drives the activities under Robolectric, whose shadows record alarms, notifications, dialogs,
 * toasts and web view loads, so each job is checked without a device or network. What one activity
 * stored is read back through a new Settings object or by building the next activity. Each test
 * starts with empty preferences and no recorded dialog. The rate prompt test relies on that when
 * it counts starts.
 */
package de.talvizo.dewpointandroid;

import static de.talvizo.dewpointandroid.AppTestSupport.clickBeside;
import static de.talvizo.dewpointandroid.AppTestSupport.press;
import static de.talvizo.dewpointandroid.AppTestSupport.text;
import static de.talvizo.dewpointandroid.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import de.talvizo.dewpointandroid.helper.Settings;

/** The jobs that need no network: airing alarm, help, settings, rate prompt, ads and consent. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void airingAlarmIsScheduledAndPostsTheCloseWindowNotification() {
        // With exact alarms allowed, the airing dialog offers the timer; the next test sets false
        // to get the permission dialog instead.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Outdoor 12.0, with the other fields as stored, makes the popup offer 12 minutes.
        type(a, R.id.txtTemperatureOut, "12.0");
        a.findViewById(R.id.txtMainAiringTime).performClick();

        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(popup).getMessage().toString().contains("12 Minuten"));
        // Taken just before the press, so the trigger time must lie 12 × 60 000 = 720 000 ms
        // later, give or take 5 s.
        long before = System.currentTimeMillis();
        press(popup, AlertDialog.BUTTON_POSITIVE);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(12 * 60 * 1000, alarm.getTriggerAtMs() - before, 5000);

        alarms.fireAlarm(alarm);
        // The fired alarm's receiver runs on the main looper, so the looper is idled before the
        // first posted notification is read.
        shadowOf(a.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.NotificationCloseWindow), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutExactAlarmPermissionTheDialogAsksForItAndNothingIsScheduled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.txtMainAiringTime).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.alarmPopupSysPermissionsDescription), shadowOf(dialog).getMessage().toString());
        // The positive button sends the user to the system screen for exact alarms, and no alarm
        // exists afterwards.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void helpButtonAndLongClicksOpenTheHelpTextInTheTemplate() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnHelp).performClick();
        assertEquals(R.string.help_App_Overview, shadowOf(a).getNextStartedActivity().getIntExtra("HelpID", 0));
        // A long click on a label opens help as well; its intent is kept and used below to start
        // HelpActivity as the app would.
        a.findViewById(R.id.txtbDewPointOutside).performLongClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.txtbAltitude).performLongClick();
        assertEquals(R.string.help_SettingsMain_Altitude, shadowOf(s).getNextStartedActivity().getIntExtra("HelpID", 0));

        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The page is loaded with loadDataWithBaseURL; the help text sits in a paragraph, and the
        // colours are black on white.
        String page = shadowOf((WebView) h.findViewById(R.id.wvHelp)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<p>" + h.getString(R.string.help_mainPage_dewpoint_outside) + "</p>"));
        assertTrue(page.contains("color:#000000;background-color:#FFFFFF"));
        h.findViewById(R.id.btnHelpClose).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void settingsAreSavedShownAgainAndUsedByTheMainScreen() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        type(s, R.id.txtHumidityOptInLow, "52");
        type(s, R.id.txtHumidityOptInHigh, "");
        type(s, R.id.txtAltitude, "480");
        ((CheckBox) s.findViewById(R.id.chkExtendedMode)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.chkAutoUpdateWeatherData)).setChecked(true);
        // pause stores the fields, and resume reads them back into the same screen.
        c.pause().resume();
        assertEquals("52", text(s, R.id.txtHumidityOptInLow));
        // the empty field keeps its stored value, and the fields after it are still saved
        assertEquals("60", text(s, R.id.txtHumidityOptInHigh));
        assertTrue(((CheckBox) s.findViewById(R.id.chkExtendedMode)).isChecked());
        Settings stored = new Settings(app);
        // Altitude is stored as the number 480.
        assertEquals(480, stored.Altitude);
        assertTrue(stored.AutoRefreshWeatherData);

        // 50 % inside is now below the optimum range (52-60) but within the tolerance: yellow
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The background's resource id shows which colour the indoor humidity field was given.
        assertEquals(R.drawable.edittext_yellow, shadowOf(a.findViewById(R.id.txtHumidityIn).getBackground()).getCreatedFromResId());
        // tableRow3 is shown because extended mode was switched on above.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableRow3).getVisibility());
    }

    @Test
    public void fieldsLeftAsksForARestartAndThenTheLeftLayoutIsUsed() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((CheckBox) c.get().findViewById(R.id.chkShowFieldsLeft)).setChecked(true);
        // The restart notice appears as soon as the box is ticked, before anything is stored; the
        // pause then stores the choice for the next MainActivity.
        assertEquals("Bitte starten sie die App neu, damit die Änderung wirksam wird.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        c.pause();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup row = (ViewGroup) a.findViewById(R.id.txtTemperatureIn).getParent();
        // In the left layout the row starts with a button and ends with the label.
        assertTrue(row.getChildAt(0) instanceof Button);
        assertEquals(row.getChildCount() - 1, row.indexOfChild(a.findViewById(R.id.txtbTemperatureIn)));
    }

    @Test
    public void notificationsNeverStayCheckedInTheFreeVersion() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBox box = c.get().findViewById(R.id.chkShowNotifications);
        box.setChecked(true);
        // Ticking shows a notice for the free version and unticks the box at once, so false is
        // what the pause stores.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Nur Pro-Version"));
        assertFalse(box.isChecked());
        c.pause();
        assertFalse(new Settings(app).ShowNotifications);
    }

    @Test
    public void buyProOpensTheStoreListingAndWebhookButtonTheWebhookScreen() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnBuyProVersion).performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link is the store page of a package other than this app's own.
        assertEquals("market://details?id=com.example.dewpointpro", store.getDataString());

        // The button to the right of the weather station button opens the webhook settings.
        clickBeside(s, R.id.btnSelectWeatherStation, 1);
        assertEquals(SettingsWebhooksActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptComesOnTheFifthStartAndNeverStopsItForGood() {
        // Starts one to four raise the stored counter to 4, below the prompt threshold.
        for (int i = 1; i <= 4; i++)
            Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
        assertEquals(a.getString(R.string.rate_explanation), shadowOf(prompt).getMessage().toString());
        assertEquals(a.getString(R.string.rate_now), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(a.getString(R.string.rate_later), prompt.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The negative button sets the stop flag.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);

        // The old dialog is cleared so that any new one would be seen. Without the flag, each of
        // the six starts would prompt again, since the counter already stands at 5 or more.
        ShadowAlertDialog.reset();
        for (int i = 1; i <= 6; i++)
            Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainScreenStartsThroughTheAdAndConsentStandInsWithTheBanner() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // No consent or rating dialog appeared on this single start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
