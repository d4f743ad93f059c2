/*
 * Launches MainActivity under Robolectric and follows what it starts: the overlay panel services,
 * notification 1125 and its buttons, the permission dialog and the settings round trip, the ad
 * notice on the fifth launch, and the main screen's buttons. Tests that need the panel grant the
 * overlay permission through ShadowSettings before building the activity. The others leave it
 * denied and get the dialog. nextStartedService pops one recorded start at a time, and click runs
 * main-looper work after each click so dialogs, toasts and started components are in place before
 * checks.
 */
package dorletor.screenflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  Application app = RuntimeEnvironment.getApplication();
  NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  String nextStartedService() {
    Intent started = shadowOf(app).getNextStartedService();
    // The queue returns null once every start has been read, and this method passes that null on.
    return started == null ? null : started.getComponent().getClassName();
  }

  void click(View view) {
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launchWithPermissionStartsPanelAndPostsNotification() {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(FlashlightService.class.getName(), nextStartedService());
    // The notification is found by its id, 1125, and tapping it must reopen MainActivity.
    Notification notification = shadowOf(manager).getNotification(1125);
    assertEquals("ChannelID-01", notification.getChannelId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btAddToQS).getVisibility());
  }

  @Test
  public void withoutPermissionDialogYesOpensSettingsAndGrantStartsPanel() {
    // The permission is not granted here, so the launch must show the dialog and start no service.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.askPermisson), shadowOf(dialog).getMessage());
    assertNull(nextStartedService());

    click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    // Yes asks the system settings screen, for result code 156, to manage this package's overlay
    // permission.
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(156, settings.requestCode);
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
    assertEquals("package:dorletor.screenflashlight", settings.intent.getDataString());

    ShadowSettings.setCanDrawOverlays(true);
    // The result is CANCELED yet the panel starts, so the activity checks the permission again and
    // ignores the result code.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertEquals(FlashlightService.class.getName(), nextStartedService());
    assertNotNull(shadowOf(manager).getNotification(1125));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void withoutPermissionDialogNoOrRefusalFinishes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
    assertTrue(activity.isFinishing());

    // A second launch in the same test covers the other refusal: Yes, then back from settings
    // without granting.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertTrue(activity.isFinishing());
    assertNull(nextStartedService());
  }

  @Test
  public void notificationButtonsStartEachPanelAndStopEndsBoth() {
    ShadowSettings.setCanDrawOverlays(true);
    Robolectric.buildActivity(MainActivity.class).setup();
    // Drains the start made by the launch, so the next reads see only what the notification
    // buttons start.
    nextStartedService();
    // Clicks go to views inflated from the notification's RemoteViews, not to the system shade.
    View buttons = shadowOf(manager).getNotification(1125).contentView.apply(app, null);

    click(buttons.findViewById(R.id.btStart));
    assertEquals(FlashlightService.class.getName(), nextStartedService());
    assertEquals("Screen flashlight started!", ShadowToast.getTextOfLatestToast());

    click(buttons.findViewById(R.id.btStart2));
    assertEquals(FlashlightService2.class.getName(), nextStartedService());

    click(buttons.findViewById(R.id.btStop));
    assertEquals(FlashlightService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Stop ends both panels in this order and cancels the notification.
    assertEquals(FlashlightService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(manager).getNotification(1125));
  }

  @Test
  public void fifthLaunchLoadsAnAdAndShowsNoticeOnce() {
    ShadowSettings.setCanDrawOverlays(true);
    for (int launch = 1; launch < 5; launch++) {
      // Each of the first four launches runs the full lifecycle and, with the permission granted,
      // shows no dialog.
      Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }
    SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
    assertFalse(prefs.getBoolean("showAds", false));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    ActivityController<MainActivity> fifth = Robolectric.buildActivity(MainActivity.class).setup();
    // Only the fifth launch turns on showAds, starts loading an interstitial ad and shows the
    // notice.
    assertTrue(prefs.getBoolean("showAds", false));
    assertTrue(fifth.get().interstitialAd.isLoading());
    AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.showNotice), shadowOf(notice).getMessage());
    // The launch already started the panel, so clearing lets the next read show the start made by
    // the notice's button.
    shadowOf(app).clearStartedServices();
    click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
    assertEquals(FlashlightService.class.getName(), nextStartedService());
    assertNotNull(shadowOf(manager).getNotification(1125));
    // After the panel starts, the activity opens the home screen.
    assertTrue(shadowOf(fifth.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

    ShadowAlertDialog.reset();
    fifth.pause().resume();
    // Resuming again shows no new notice, so it appears once.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    MyApp myApp = (MyApp) app;
    myApp.finishRequested = true;
    myApp.backgroundRequested = true;
    // On resume both flags are read and cleared, and finishRequested makes the activity finish.
    fifth.pause().resume();
    assertFalse(myApp.finishRequested);
    assertFalse(myApp.backgroundRequested);
    assertTrue(fifth.get().isFinishing());
  }

  @Test
  public void backAndTileRequestMoveTaskToBack() {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackPressed();
    // Back moves the task behind others instead of finishing.
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());

    ((MyApp) app).backgroundRequested = true;
    // With the flag set before launch, the new activity moves to the back on its own.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void mainScreenButtonsOpenGuideQuickSettingsGuideAndShare() {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first child of the content frame holds the buttons, and two of them are reached by
    // index, 0 for the guide video and 2 for sharing.
    ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    click(buttons.getChildAt(0));
    Intent guide = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, guide.getAction());
    assertEquals("https://video.example/flashlight-guide", guide.getDataString());

    click(activity.findViewById(R.id.btAddToQS));
    assertEquals(GuideActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    click(buttons.getChildAt(2));
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    // Sharing sends plain text that starts with the app's store page address.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details"));
  }
}
