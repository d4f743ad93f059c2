/*
 * Checks the guide screen and the quick settings tile under Robolectric. The guide must show text
 * about adding the tile and have an action bar. A tile click must mark the tile active, set
 * MyApp.backgroundRequested and open MainActivity in a new task, and the test reads that flag
 * through the shared Application.
 */
package dorletor.screenflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideAndTileTest {
  Application app = RuntimeEnvironment.getApplication();

  @Test
  public void guideShowsHowToAddTheTile() {
    AppCompatActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
    // The content frame's first child is the root of the guide's layout, which must be a TextView
    // here.
    TextView text = (TextView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(text.getText().toString().contains("quick settings"));
    assertNotNull(guide.getSupportActionBar());
  }

  @Test
  public void tileIsInactiveWhileListeningAndClickOpensAppInBackground() {
    MyQSTileService tile = Robolectric.setupService(MyQSTileService.class);
    // Listening leaves the tile inactive, so the active state can only come from the click.
    tile.onStartListening();
    assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

    tile.onClick();
    assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    // The flag tells MainActivity to move itself to the back once opened.
    assertTrue(((MyApp) app).backgroundRequested);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
