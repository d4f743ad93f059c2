package dorletor.screenflashlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  Application app = RuntimeEnvironment.getApplication();

  @Test
  public void launchWithPermissionStartsPanelAndPostsNotification() {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(FlashlightService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(1125);
    assertEquals("ChannelID-01", notification.getChannelId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btAddToQS).getVisibility());
  }
}
