/*
 * Puts a floating flashlight panel on screen as an overlay window and lets the user move it,
 * resize it, recolour it and step its brightness and opacity. onCreate inflates the layout, adds
 * it through the WindowManager and wires one touch listener and one click listener per control.
 * Every listener shares the single layoutParams object and the committed
 * flashlightWidth/flashlightHeight. Each change is pushed with updateViewLayout.
 * availableWidth/availableHeight are the bounds for clamping: onCreate sets them and the
 * orientation listener refreshes them. onDestroy disables that listener and removes the window.
 */
package dorletor.screenflashlight;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FlashlightService2 extends Service {
  /**
   * The inflated panel that becomes the overlay window's root view; dragging it moves the whole
   * window.
   */
  RelativeLayout rootLayout;
  /**
   * Last committed window size, which onCreate also gives the window at first. Resize drags are
   * measured from these values, so they must be updated whenever a size is committed.
   */
  int flashlightHeight = 400;
  int flashlightWidth = 480;
  /**
   * Bounds used to clamp window size and position. onCreate sets them and every orientation
   * callback rewrites them from the display metrics.
   */
  int availableHeight, availableWidth;
  /**
   * Both start at full (1) and are stepped by 0.1 per button press. brightness feeds
   * layoutParams.screenBrightness and transparency feeds layoutParams.alpha.
   */
  float brightness = 1, transparency = 1;
  /**
   * Index of the colour the colour button applies next, cycled 0 to 4.
   */
  int colorIndex = 0;
  /**
   * Stays null below Lollipop, and that null sends the colour button to setBackgroundColor instead
   * of recolouring the shape.
   */
  GradientDrawable backgroundShape;

  Button exitButton, changeSizeButton, increaseBrightButton, decreaseBrightButton,
      increaseTransparentButton, decreaseTransparentButton, colorButton;
  TextView infoText;

  private WindowManager windowManager;

  OrientationEventListener orientationListener;

  // Height of the system status bar, or 0 if the resource is not available
  public int getStatusBarHeight() {
    // getIdentifier returns 0 when no resource of that name exists, so the check below leaves the
    // result at 0 in that case.
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }


  /**
   * Bound to the main looper so the posted text updates run on the UI thread that owns infoText.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posts to the main looper, so it may be called from any thread. Each call schedules its own
   * clear after 1000 ms and cancels the earlier call's pending text and clear, so newer text is
   * not blanked early.
   */
  void showTemporaryText(final String text) {
    handler.removeCallbacksAndMessages(null);
    handler.post(new Runnable() {
      @Override
      public void run() {
        infoText.setText(text);
      }
    });

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        infoText.setText("");
      }
    }, 1000);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public void onCreate() {
    super.onCreate();

    // OrientationEventListener reports sensor angle changes, not only rotations, so the bounds are
    // re-read often while the device moves.
    orientationListener = new OrientationEventListener(this) {
      @Override
      public void onOrientationChanged(int i) {
        availableHeight = FlashlightService2.this.getResources().getDisplayMetrics().heightPixels;
        availableWidth = FlashlightService2.this.getResources().getDisplayMetrics().widthPixels;
      }
    };
    orientationListener.enable();

    // Inflated with no parent because the WindowManager becomes the view's parent in addView
    // below.
    rootLayout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.flashlight, null);

    final WindowManager.LayoutParams layoutParams;
    // From Oreo on, overlays must use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
    // FLAG_NOT_FOCUSABLE leaves key focus with the app underneath. FLAG_LAYOUT_NO_LIMITS lets the
    // window extend past the screen edges, which the drag limits below rely on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      layoutParams = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT
      );
    }
    else {
      layoutParams = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT
      );
    }
    // x/y are offsets from the top-left corner.
    layoutParams.gravity = Gravity.TOP | Gravity.START;
    layoutParams.x = 0;
    layoutParams.y = 500;
    layoutParams.height = flashlightHeight;
    layoutParams.width = flashlightWidth;
    // Drives the display at full brightness while this window is shown.
    layoutParams.screenBrightness = 1;

    // Height here excludes the status bar; width uses the full display width.
    availableHeight = getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();
    availableWidth = getResources().getDisplayMetrics().widthPixels;

    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Adding an overlay window needs the draw-over-other-apps permission that MainActivity asks
    // for.
    windowManager.addView(rootLayout, layoutParams);

    // Drag the overlay window around the screen
    rootLayout.setOnTouchListener(new View.OnTouchListener() {
      private int startX, startY;
      private float touchX, touchY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
          case MotionEvent.ACTION_DOWN:
            // Shrinks a committed size that no longer fits the current bounds before dragging
            // starts. For example, after rotating to a display 720 px tall, a 1000 px tall window
            // becomes 720.
            if(flashlightHeight > availableHeight){
              layoutParams.height = availableHeight;
              flashlightHeight = availableHeight;
              windowManager.updateViewLayout(rootLayout, layoutParams);
            }
            if(flashlightWidth > availableWidth) {
              layoutParams.width = availableWidth;
              flashlightWidth = availableWidth;
              windowManager.updateViewLayout(rootLayout, layoutParams);
            }
            // Remembers the window origin and the raw finger position, so each move places the
            // window at origin plus finger delta. Example: x 0, touch at 300 and finger now at 420
            // gives x 120.
            startX = layoutParams.x;
            startY = layoutParams.y;
            touchX = event.getRawX();
            touchY = event.getRawY();
            return true;
          case MotionEvent.ACTION_MOVE:
            layoutParams.x = startX + (int) (event.getRawX() - touchX);
            layoutParams.y = startY + (int) (event.getRawY() - touchY);
            // Only the top is limited while moving, allowing up to 100 px of the window above the
            // screen.
            if(layoutParams.y < -100){
              layoutParams.y = -100;
            }
            windowManager.updateViewLayout(rootLayout, layoutParams);
            return true;
          case MotionEvent.ACTION_UP:
            // On release, x is clamped so the window lies fully within the width. Example: width
            // 1080 and window 480 allow x up to 600. y may end up to 150 px past the bottom, e.g.
            // height 1800 and window 400 allow y up to 1550.
            if(layoutParams.x < 0){
              layoutParams.x = 0;
            }
            if(layoutParams.x > availableWidth - flashlightWidth){
              layoutParams.x = availableWidth - flashlightWidth;
            }
            if(layoutParams.y > availableHeight - flashlightHeight + 150){
              layoutParams.y = availableHeight - flashlightHeight + 150;
            }
            windowManager.updateViewLayout(rootLayout, layoutParams);
            return true;
        }
        return false;
      }
    });

    infoText = rootLayout.findViewById(R.id.tvInfo);
    changeSizeButton = rootLayout.findViewById(R.id.btChangeSize);
    exitButton = rootLayout.findViewById(R.id.btExit);
    increaseBrightButton = rootLayout.findViewById(R.id.btIncreaseBright);
    decreaseBrightButton = rootLayout.findViewById(R.id.btDecreaseBright);
    increaseTransparentButton = rootLayout.findViewById(R.id.btIncreaseTransparent);
    decreaseTransparentButton = rootLayout.findViewById(R.id.btDecreaseTransparent);
    colorButton = rootLayout.findViewById(R.id.btColor);

    // getDrawable(int) needs API 21, so the rounded shape background exists only there.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      backgroundShape = (GradientDrawable) getDrawable(R.drawable.shape);
      rootLayout.setBackground(backgroundShape);
    }

    // Resize the overlay window by dragging the size button
    changeSizeButton.setOnTouchListener(new View.OnTouchListener() {
      private int startX, startY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
          case MotionEvent.ACTION_DOWN:
            // Raw screen coordinates are used because the button moves with the window while it
            // resizes.
            startX = (int) event.getRawX();
            startY = (int) event.getRawY();
            return true;
          case MotionEvent.ACTION_MOVE:
            // Size is the committed size plus the drag delta since touch-down, and it is committed
            // only on release. Example: committed width 480, touch at 500 and finger at 560 gives
            // width 540.
            layoutParams.width = flashlightWidth + ((int) event.getRawX() - startX);
            layoutParams.height = flashlightHeight + ((int) event.getRawY() - startY);
            // At the 150 px floor the size is held at 150 while the committed size stays, so
            // dragging back in the same gesture regains it. This move skips the relayout.
            if(layoutParams.height < 150){
              layoutParams.height = 150;
              return true;
            }
            if(layoutParams.width < 150){
              layoutParams.width = 150;
              return true;
            }
            // Only relayout on some move events to limit updates
            if(layoutParams.height % 3 == 0 || layoutParams.width % 3 == 0){
              windowManager.updateViewLayout(rootLayout, layoutParams);
            }
            return true;
          case MotionEvent.ACTION_UP:
            // Clamps each dimension to between 150 and the available bound, then commits it.
            // Example: a drag to height 2000 with 1800 available commits 1800.
            if(layoutParams.height < 150){
              layoutParams.height = 150;
              flashlightHeight = 150;
            }
            else if(layoutParams.height < availableHeight){
              flashlightHeight = layoutParams.height;
            }
            else{
              layoutParams.height = availableHeight;
              flashlightHeight = availableHeight;
            }

            if(layoutParams.width < 150){
              layoutParams.width = 150;
              flashlightWidth = 150;
            }
            else if(layoutParams.width < availableWidth){
              flashlightWidth = layoutParams.width;
            }
            else{
              layoutParams.width = availableWidth;
              flashlightWidth = availableWidth;
            }
            windowManager.updateViewLayout(rootLayout, layoutParams);
            return true;
        }
        return false;
      }
    });

    exitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // stopSelf leads to onDestroy, which removes the overlay window.
        FlashlightService2.this.stopSelf();
      }
    });

    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Applies the colour for the current index, then advances the index. The first press gives
        // red, and the cycle runs red, green, blue, yellow, white and back to red.
        if (backgroundShape == null){
          if (colorIndex == 0) {
            rootLayout.setBackgroundColor(Color.RED);
          }
          if (colorIndex == 1) {
            rootLayout.setBackgroundColor(Color.GREEN);
          }
          if (colorIndex == 2) {
            rootLayout.setBackgroundColor(Color.BLUE);
          }
          if (colorIndex == 3) {
            rootLayout.setBackgroundColor(Color.YELLOW);
          }
          if (colorIndex == 4) {
            rootLayout.setBackgroundColor(Color.WHITE);
          }
        }
        else {
          if (colorIndex == 0) {
            backgroundShape.setColor(Color.RED);
          }
          if (colorIndex == 1) {
            backgroundShape.setColor(Color.GREEN);
          }
          if (colorIndex == 2) {
            backgroundShape.setColor(Color.BLUE);
          }
          if (colorIndex == 3) {
            backgroundShape.setColor(Color.YELLOW);
          }
          if (colorIndex == 4) {
            backgroundShape.setColor(Color.WHITE);
          }
        }
        // Wraps at 5 so the index stays within the five colours handled above.
        colorIndex += 1;
        if(colorIndex == 5) colorIndex = 0;
      }
    });

    increaseBrightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // At the maximum, the press only shows the current value; the percentage text truncates
        // brightness*100 to an int.
        if (brightness >= 1){
          showTemporaryText("Brightness " + (int)(brightness*100) + "%");
          return;
        }
        // The compound assignment updates the field and the window parameter in one step; the
        // change takes effect only after updateViewLayout.
        layoutParams.screenBrightness = brightness += 0.1;
        showTemporaryText("Brightness " + (int)(brightness*100) + "%");
        windowManager.updateViewLayout(rootLayout, layoutParams);
      }
    });
    decreaseBrightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Decreasing stops once brightness is at or below 0.3.
        if (brightness <= 0.3){
          showTemporaryText("Brightness " + (int)(brightness*100) + "%");
          return;
        }
        layoutParams.screenBrightness = brightness -= 0.1;
        showTemporaryText("Brightness " + (int)(brightness*100) + "%");
        windowManager.updateViewLayout(rootLayout, layoutParams);
      }
    });
    increaseTransparentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Here transparency is the window alpha, so 1 means fully opaque and higher values show
        // less of what lies behind.
        if (transparency >= 1){
          showTemporaryText("Transparent " + (int)(transparency*100) + "%");
          return;
        }
        layoutParams.alpha = transparency += 0.1;
        showTemporaryText("Transparent " + (int)(transparency*100) + "%");
        windowManager.updateViewLayout(rootLayout, layoutParams);
      }
    });
    decreaseTransparentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The check runs before the step, so the last allowed press takes the alpha just below
        // 0.5.
        if (transparency < 0.5){
          showTemporaryText("Transparent " + (int)(transparency*100) + "%");
          return;
        }
        layoutParams.alpha = transparency -= 0.1;
        showTemporaryText("Transparent " + (int)(transparency*100) + "%");
        windowManager.updateViewLayout(rootLayout, layoutParams);
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stops the sensor callbacks; the view is removed only if onCreate got as far as inflating it.
    orientationListener.disable();
    if (rootLayout != null) {
      windowManager.removeView(rootLayout);
    }
  }
}
