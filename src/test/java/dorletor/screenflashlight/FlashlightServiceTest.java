/*
 * Drives FlashlightService, the floating panel drawn over other apps, under Robolectric on a 1080
 * x 1920 screen, and checks how touches and button clicks change its window. JUnit builds a fresh
 * instance for each test method, so the field initializers create and start a new service for
 * every test. The window field holds the panel's WindowManager.LayoutParams from the start, and
 * the assertions read that one object after each action, so they depend on the service changing it
 * in place. drag feeds raw touch events to a view, clickAndReadInfo clicks a button and runs
 * queued main-looper work before reading the info text, and views lists what the shadow window
 * manager holds.
 */
package dorletor.screenflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// A 1080 x 1920 px screen; the status bar leaves the panel 1920 - 24 = 1896 px of height.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class FlashlightServiceTest {
  Application app = RuntimeEnvironment.getApplication();
  ServiceController<FlashlightService> controller =
      Robolectric.buildService(FlashlightService.class, new Intent(app, FlashlightService.class)).create().startCommand(0, 1);
  FlashlightService service = controller.get();
  WindowManager.LayoutParams window = (WindowManager.LayoutParams) service.rootLayout.getLayoutParams();

  List<View> views() {
    // Shadow.extract returns Robolectric's shadow of the window service, which records each view
    // added to it.
    ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    return windowManager.getViews();
  }

  void drag(View view, int fromX, int fromY, int toX, int toY, boolean release) {
    // All events share one timestamp, because only their coordinates matter here.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
    // Without ACTION_UP the gesture stays open, so a test can see the position before any
    // correction made on release.
    if (release) {
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }
  }

  String clickAndReadInfo(int buttonId) {
    service.rootLayout.findViewById(buttonId).performClick();
    // idle runs the tasks the click posted, so the text is current, while delayed tasks stay
    // queued.
    shadowOf(Looper.getMainLooper()).idle();
    return ((TextView) service.rootLayout.findViewById(R.id.tvInfo)).getText().toString();
  }

  @Test
  public void createAddsPanelOverOtherApps() {
    assertEquals(1, views().size());
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);
    assertEquals(480, window.width);
    assertEquals(400, window.height);
    assertEquals(0, window.x);
    assertEquals(0, window.y);
    assertEquals(Gravity.TOP | Gravity.START, window.gravity);
    assertEquals(1f, window.screenBrightness, 0);
    assertTrue(service.rootLayout.getBackground() instanceof GradientDrawable);
  }

  @Test
  public void dragMovesPanelAndReleaseKeepsItOnScreen() {
    // Each drag starts in the panel's empty middle, where no button takes the touch.
    drag(service.rootLayout, 240, 200, 440, 500, false);
    // A move 200 px right and 300 px down shifts the window by the same amounts from 0, 0.
    assertEquals(200, window.x);
    assertEquals(300, window.y);
    // The -200, -500 move from 200, 300 would give y -200, but -100 is expected, so the vertical
    // move is held at -100 even before release.
    drag(service.rootLayout, 240, 200, 40, -300, false);
    assertEquals(0, window.x);
    assertEquals(-100, window.y);

    // With release, a 500 px move left from x 0 still ends at 0, so the left edge is a floor, and
    // y -100 is kept.
    drag(service.rootLayout, 240, 200, -260, 200, true);
    assertEquals(0, window.x);
    assertEquals(-100, window.y);
    drag(service.rootLayout, 240, 200, 5000, 5000, true);
    // x is held at 1080 - 480 = 600 so the right edge stays on screen, while y reaches 1646, which
    // lets the bottom 150 px of the 400 px panel run past the usable 1896 px.
    assertEquals(1080 - 480, window.x);
    assertEquals(1896 - 400 + 150, window.y);
  }

  @Test
  public void resizeDragIsKeptBetween150AndTheScreen() {
    View resize = service.rootLayout.findViewById(R.id.btChangeSize);
    // Width and height grow by the drag distance: 480 + 30 = 510 and 400 + 60 = 460.
    drag(resize, 100, 100, 130, 160, true);
    assertEquals(510, window.width);
    assertEquals(460, window.height);
    // A move without release already resizes: 510 + 10 = 520.
    drag(resize, 100, 100, 110, 100, false);
    assertEquals(520, window.width);

    // A drag of -1000 px would make both sides negative, but both stop at 150.
    drag(resize, 1000, 1000, 0, 0, true);
    assertEquals(150, window.height);
    assertEquals(150, window.width);
    // A 5000 px drag stops at the full width and the usable height.
    drag(resize, 0, 0, 5000, 5000, true);
    assertEquals(1080, window.width);
    assertEquals(1896, window.height);
  }

  @Test
  public void colorButtonCyclesFiveColors() {
    GradientDrawable background = (GradientDrawable) service.rootLayout.getBackground();
    // The colors are ARGB values for red, green, blue, yellow and white, and the sixth entry shows
    // the cycle returning to red.
    int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFFFFFFFF, 0xFFFF0000};
    for (int color : colors) {
      service.rootLayout.findViewById(R.id.btColor).performClick();
      assertEquals(color, background.getColor().getDefaultColor());
    }
  }

  @Test
  public void brightnessStepsDownToItsFloorAndShowsItForASecond() {
    // Increasing at full brightness leaves it at 100%.
    assertEquals("Brightness 100%", clickAndReadInfo(R.id.btIncreaseBright));
    assertEquals(1f, window.screenBrightness, 0);
    assertEquals("Brightness 90%", clickAndReadInfo(R.id.btDecreaseBright));
    // Ten more decreases from 0.9 would go below zero, yet brightness stops at 0.3.
    for (int i = 0; i < 10; i++) {
      clickAndReadInfo(R.id.btDecreaseBright);
    }
    assertEquals(0.3f, window.screenBrightness, 0.01);
    clickAndReadInfo(R.id.btIncreaseBright);
    assertEquals(0.4f, window.screenBrightness, 0.01);

    // The info text is cleared by work delayed one second, which idle alone did not run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("", ((TextView) service.rootLayout.findViewById(R.id.tvInfo)).getText().toString());
  }

  @Test
  public void transparencyStepsWithinItsLimits() {
    assertEquals("Transparent 100%", clickAndReadInfo(R.id.btIncreaseTransparent));
    assertEquals(1f, window.alpha, 0);
    for (int i = 0; i < 10; i++) {
      clickAndReadInfo(R.id.btDecreaseTransparent);
    }
    // Float steps of 0.1 drift: the fifth step gives 0.4999999, under 0.5, and stepping stops.
    assertEquals(0.5f, window.alpha, 0.01);
    // The percent drops its fraction, so this refused decrease still shows 49 for 0.4999999, and
    // one 0.1 step up gives about 0.5999999, shown as 59.
    assertEquals("Transparent 49%", clickAndReadInfo(R.id.btDecreaseTransparent));
    assertEquals("Transparent 59%", clickAndReadInfo(R.id.btIncreaseTransparent));
  }

  @Test
  public void exitRemovesPanelAndReopensMainActivityToFinish() {
    service.rootLayout.findViewById(R.id.btExit).performClick();
    assertTrue(shadowOf(service).isStoppedBySelf());
    // The shadow only records stopSelf, so destroy runs onDestroy to let the teardown happen
    // before the checks.
    controller.destroy();

    assertTrue(views().isEmpty());
    assertTrue(((MyApp) app).finishRequested);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // Starting an activity from a service, which has no task, needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void secondPanelSitsLowerAndItsExitOnlyRemovesIt() {
    // The service is built without an intent or startCommand, so onCreate alone adds its panel.
    ServiceController<FlashlightService2> second = Robolectric.buildService(FlashlightService2.class).create();
    View panel = second.get().rootLayout;
    // The second panel starts 500 px down, and it and the first make two windows.
    assertEquals(500, ((WindowManager.LayoutParams) panel.getLayoutParams()).y);
    assertEquals(2, views().size());

    panel.findViewById(R.id.btExit).performClick();
    assertTrue(shadowOf(second.get()).isStoppedBySelf());
    second.destroy();
    assertFalse(views().contains(panel));
    // Its exit neither requests a finish nor opens any activity.
    assertFalse(((MyApp) app).finishRequested);
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
