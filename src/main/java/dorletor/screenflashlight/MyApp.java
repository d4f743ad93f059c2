package dorletor.screenflashlight;

import android.app.Application;

/**
 * Process-wide flags that the Quick Settings tile and MainActivity.onResume share.
 */
public class MyApp extends Application {
  boolean finishRequested = false;
  boolean backgroundRequested = false;
}
