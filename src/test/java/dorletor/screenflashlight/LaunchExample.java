/*
 * Prints, rather than asserts, what a launch produces. The launcher activity is looked up from the
 * manifest and started. Then either the showing dialog or the main screen's texts are printed,
 * followed by each started service and the texts of each posted notification. The overlay
 * permission follows the canDrawOverlays system property, so one test shows either the dialog path
 * or the panel path.
 */
package dorletor.screenflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: opens the app as a phone's launcher does and prints what the screen shows, the
 * services started and the notifications posted. The draw-over-apps permission is granted only
 * with -DcanDrawOverlays=true, as a person would grant it in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Boolean.getBoolean reads a JVM system property and is false when it is absent, so a default
    // run shows the dialog.
    ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("canDrawOverlays"));

    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // Resolving the launcher intent picks whichever activity the manifest marks as the launcher,
    // rather than naming a class here.
    String activityName = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
    Activity activity = Robolectric.buildActivity(
        Class.forName(activityName).asSubclass(Activity.class), launcher).setup().get();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // When a dialog is showing, its title, message and two button labels stand in for the screen.
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
      System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
          + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    } else {
      System.out.println("Main screen:" + texts(activity.findViewById(android.R.id.content)));
    }
    Intent service;
    // Each call removes one intent from the recorded queue, so the loop prints each started
    // service once and ends on null.
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      System.out.println("Service started: " + service.getComponent().getClassName());
    }
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      // apply inflates the notification's custom RemoteViews into real views so their texts can be
      // walked.
      View content = posted.getNotification().contentView.apply(app, null);
      System.out.println("Notification " + posted.getId() + " on " + posted.getNotification().getChannelId()
          + ":" + texts(content));
    }
  }

  // The texts of the visible views under the given one, each in brackets.
  private static String texts(View view) {
    // A view that is invisible or gone hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    // Buttons extend TextView, so their labels are printed here as well.
    if (view instanceof TextView) {
      return " [" + ((TextView) view).getText() + "]";
    }
    StringBuilder texts = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts.toString();
  }
}
