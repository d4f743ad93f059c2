/*
 * Quick Settings tile: a tap marks it active, sets MyApp.backgroundRequested and launches
 * MainActivity. MainActivity's onResume then starts the flashlight and moves itself to the back.
 * The tile returns to inactive whenever it starts listening again.
 */
package dorletor.screenflashlight;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class MyQSTileService extends TileService {
  @Override
  public void onClick() {
    super.onClick();
    getQsTile().setState(Tile.STATE_ACTIVE);
    getQsTile().updateTile();

    ((MyApp)getApplication()).backgroundRequested = true;
    // NEW_TASK is needed because the activity is started from a service context.
    startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @Override
  public void onStartListening() {
    super.onStartListening();
    getQsTile().setState(Tile.STATE_INACTIVE);
    getQsTile().updateTile();
  }
}
