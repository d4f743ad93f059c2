/*
 * Launcher screen that asks for overlay permission, starts the flashlight service and posts an
 * ongoing notification with start, second-start and stop buttons. Those buttons send broadcasts
 * back to stateReceiver. The receiver is registered in onCreate and unregistered in onDestroy, so
 * they work only while this activity exists. onResume picks one path: request the permission, show
 * a one-time notice, finish when MyApp.finishRequested is set, or start the service. It then sends
 * the task to the back when MyApp.backgroundRequested is set. A launch counter in preferences
 * turns on interstitial ads.
 */
package dorletor.screenflashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity {
  NotificationManager notificationManager;
  RemoteViews notificationView;
  NotificationCompat.Builder notificationBuilder;
  SharedPreferences prefs;
  InterstitialAd interstitialAd;

  BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The view id of the pressed notification button travels in extra "2". The default -2
      // matches no button and so falls into the stop branch.
      int id = intent.getIntExtra("2", -2);
      if(id == R.id.btStart){
        Toast.makeText(context,  "Screen flashlight started!" , Toast.LENGTH_SHORT).show();
        startService(new Intent(MainActivity.this, FlashlightService.class));
      }
      else if(id == R.id.btStart2){
        Toast.makeText(context,  "Screen flashlight started!" , Toast.LENGTH_SHORT).show();
        startService(new Intent(MainActivity.this, FlashlightService2.class));
      }
      else{
        // Stop ends both flashlight services, so it works whichever start button was used, and
        // removes the notification.
        stopService(new Intent(MainActivity.this, FlashlightService.class));
        stopService(new Intent(MainActivity.this, FlashlightService2.class));
        notificationManager.cancel(1125);
      }
    }

    @Override
    public String toString() {
      return super.toString();
    }
  };

  // Broadcast sent by the notification button with the given view id
  private PendingIntent createPendingIntent(int viewId) {
    // The action must match the IntentFilter registered in onCreate for the receiver to get it.
    Intent intent = new Intent("screenflashlight.ACTION_CONTROL");
    intent.putExtra("2", viewId);
    // Extras do not make intents distinct for PendingIntent matching, so the view id as request
    // code keeps each button's PendingIntent and its extra separate.
    return PendingIntent.getBroadcast(this, viewId, intent, 0);
  }

  /**
   * Links the permission request made in onResume with the check in onActivityResult.
   */
  static final int REQUEST_CODE = 156;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == REQUEST_CODE){
      // This runs only after the M+ request in onResume. Without the permission the activity
      // finishes; with it, the flashlight starts and the notification is posted.
      if(!Settings.canDrawOverlays(MainActivity.this)){
        finish();
      }
      else{
        startService(new Intent(MainActivity.this, FlashlightService.class));
        notificationManager.notify(1125, notificationBuilder.build());
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Backgrounding rather than finishing keeps the receiver registered and the notification up,
    // since onDestroy tears both down.
    moveTaskToBack(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("");

    prefs = getSharedPreferences("setting", MODE_PRIVATE);
    // Counts creates until ads are on. The default 1 means the first launch stores 2, so the fifth
    // create stores 6, which exceeds 5 and sets showAds. After that the count stops changing.
    if(!prefs.getBoolean("showAds", false)){
      prefs.edit().putInt("count", prefs.getInt("count", 1) + 1).apply();
    }
    if(prefs.getInt("count", 0) > 5){
      prefs.edit().putBoolean("showAds", true).apply();
    }

    MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    // The interstitial is only requested once showAds is set; onResume shows it only if it has
    // loaded.
    if(prefs.getBoolean("showAds", false)){
      AdRequest adRequest = new AdRequest.Builder()
          .build();
      interstitialAd.loadAd(adRequest);
    }

    setContentView(R.layout.activity_main);

    registerReceiver(stateReceiver,new IntentFilter("screenflashlight.ACTION_CONTROL"));

    Intent intentMainLanding = new Intent(this, MainActivity.class);
    // Tapping the notification body reopens this activity.
    PendingIntent pendingIntentMainLanding = PendingIntent.getActivity(this, 0, intentMainLanding, 0);

    notificationView = new RemoteViews(getPackageName(), R.layout.notification_layout);
    notificationView.setOnClickPendingIntent(R.id.btStart, createPendingIntent(R.id.btStart));
    notificationView.setOnClickPendingIntent(R.id.btStart2, createPendingIntent(R.id.btStart2));
    notificationView.setOnClickPendingIntent(R.id.btStop, createPendingIntent(R.id.btStop));

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist from Oreo on. IMPORTANCE_LOW posts the notification without sound.
      NotificationChannel notificationChannel = new NotificationChannel("ChannelID-01", "Channel", NotificationManager.IMPORTANCE_LOW);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    notificationBuilder = new NotificationCompat.Builder(this, "ChannelID-01");
    notificationBuilder.setSmallIcon(R.drawable.ic_noti_icon);
    notificationBuilder.setContent(notificationView);
    notificationBuilder.setContentIntent(pendingIntentMainLanding);
    // Ongoing, so it cannot be swiped away; the stop button and onDestroy cancel it by id 1125.
    notificationBuilder.setOngoing(true);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // The add-to-Quick-Settings button is shown only on N and later, where tile services exist.
      findViewById(R.id.btAddToQS).setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(stateReceiver);
    notificationManager.cancel(1125);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The permission dialog comes first. "No" finishes the activity, and "yes" opens the system
    // overlay settings and resumes in onActivityResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      new AlertDialog.Builder(this)
          .setIcon(R.drawable.launcher_icon)
          .setTitle("Screen flashlight")
          .setMessage(getString(R.string.askPermisson))
          .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
          })
          .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              finish();
            }
          })
          .show();
      // Returning here also skips the backgroundRequested check at the end.
      return;
    }
    else{
      // The notice appears once: showNotice is cleared right after the dialog is shown, whether or
      // not OK is pressed.
      if(prefs.getBoolean("showAds", false) && prefs.getBoolean("showNotice", true)) {
        new AlertDialog.Builder(this)
            .setIcon(R.drawable.launcher_icon)
            .setTitle("Screen flashlight")
            .setMessage(getString(R.string.showNotice))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
                startService(new Intent(MainActivity.this, FlashlightService.class));
                notificationManager.notify(1125, notificationBuilder.build());
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
              }
            })
            .show();
        prefs.edit().putBoolean("showNotice", false).apply();
      }
      else {
        // A pending finish request clears both MyApp flags and closes the activity, showing a
        // loaded interstitial first when ads are on.
        if(((MyApp)getApplication()).finishRequested){
          if(prefs.getBoolean("showAds", false) && interstitialAd.isLoaded()) {
            interstitialAd.show();
          }
          ((MyApp)getApplication()).finishRequested = false;
          ((MyApp)getApplication()).backgroundRequested = false;
          finish();
          return;
        }
        startService(new Intent(MainActivity.this, FlashlightService.class));
        notificationManager.notify(1125, notificationBuilder.build());
      }
    }
    // Set by the Quick Settings tile, so a tile tap starts the flashlight without leaving this
    // screen in front.
    if(((MyApp)getApplication()).backgroundRequested){
      moveTaskToBack(true);
    }
  }

  public void openGuide(View view){
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/flashlight-guide")));
  }

  public void openGuideAddToQS(View view){
    startActivity(new Intent(this, GuideActivity.class));
  }

  public void share(View view){
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.screenflashlight");
    intent.setType("text/plain");
    startActivity(intent);
  }
}
