/*
 * Shows a floating overlay window that the user can drag, resize, recolor, and step through
 * brightness and opacity levels. onCreate inflates the layout and adds it to the WindowManager
 * with one LayoutParams object. Every listener changes that shared object and pushes it back
 * through updateViewLayout. The viewWidth/viewHeight and screenWidth/screenHeight fields carry the
 * committed size and the screen bounds between gestures, and the orientation listener keeps the
 * bounds current. onDestroy removes the overlay, sets a flag on the application object and starts
 * MainActivity.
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

public class FlashlightService  extends Service {
    /**
     * Root of the inflated overlay. onDestroy removes it from the window manager only when it is
     * non-null.
     */
    RelativeLayout rootLayout;
    private WindowManager windowManager;

    /**
     * Bounds used by the drag and resize clamps. onCreate sets the height minus the status bar;
     * the orientation listener later overwrites both with the raw display metrics.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Committed overlay size. Resize drags add finger movement to these, and they are updated only
     * when a gesture ends or a clamp applies, so they start equal to the initial layout size.
     */
    int viewHeight = 400;
    int viewWidth = 480;

    Button alphaUpButton;
    Button alphaDownButton;
    Button brightUpButton;
    Button brightDownButton;
    Button resizeButton;
    Button exitButton;
    Button colorButton;
    GradientDrawable background;

    /**
     * Starts at 1.0 to match the screenBrightness of 1f given to the window in onCreate. The
     * buttons step it by 0.1.
     */
    float brightness = 1.0f;
    /**
     * Written to layout.alpha, so higher values make the overlay more opaque.
     */
    float transparency = 1.0f;
    /**
     * Index of the next color to apply, cycling through 0 to 4.
     */
    int colorIndex = 0;
    TextView infoText;
    /**
     * Bound to the main looper so showMessage can update the label from any thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when no such
     * resource id exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    // Shows the message in the info label and clears it after a second.
    void showMessage(final String message) {
        // Posting to the main looper lets this be called from any thread. Each call cancels the
        // earlier call's pending text and clear, so a newer message stays its full second.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                infoText.setText(message);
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
    /**
     * Kept in a field so onDestroy can disable it.
     */
    OrientationEventListener orientationListener;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Refreshes the bounds each time the sensor reports a new orientation, so later
                // drags and resizes clamp to the rotated screen.
                screenHeight = getResources().getDisplayMetrics().heightPixels;
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            }
        };
        orientationListener.enable();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is attached straight to the window manager.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.flashlight, null);

        WindowManager.LayoutParams layout;

        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 on, and TYPE_PHONE is
        // used below that. NOT_FOCUSABLE leaves key input to the windows underneath.
        // LAYOUT_NO_LIMITS lets the window extend past the screen edges, which the drag code
        // relies on for negative y.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        else {
            layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // Top-start gravity makes x and y offsets from the top-left corner, which is what the
        // clamp arithmetic assumes.
        layout.gravity = Gravity.TOP | Gravity.START;
        layout.x = 0;
        layout.y = 0;
        layout.height = viewHeight;
        layout.width = viewWidth;
        // Forces full display brightness while this window is shown.
        layout.screenBrightness = 1f;
        // Subtracts the status bar so the bottom clamp is measured against the usable height.
        screenHeight = getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(rootLayout, layout);

        // Drags the overlay around and keeps it within the screen on release.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float downRawX, downRawY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Before a drag starts, a view larger than the current screen, for example
                        // after rotation, is shrunk to fit. With screenHeight 360 and viewHeight
                        // 400, both the window and the field become 360.
                        if (viewHeight > screenHeight) {
                            layout.height = screenHeight;
                            viewHeight = screenHeight;
                            windowManager.updateViewLayout(rootLayout, layout);
                        }
                        if (viewWidth > screenWidth) {
                            layout.width = screenWidth;
                            viewWidth = screenWidth;
                            windowManager.updateViewLayout(rootLayout, layout);
                        }
                        // Records the window position and the raw finger position so moves apply
                        // as deltas and the window does not jump under the finger.
                        startX = layout.x;
                        startY = layout.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // On release, x is clamped into [0, screenWidth - viewWidth]. Only the
                        // bottom of y is limited, allowing 150 px beyond the edge. With
                        // screenHeight 1800 and viewHeight 400, y is capped at 1550.
                        if (layout.x < 0) {
                            layout.x = 0;
                        }
                        if (layout.x > screenWidth - viewWidth) {
                            layout.x = screenWidth - viewWidth;
                        }
                        if (layout.y > screenHeight - viewHeight + 150) {
                            layout.y = screenHeight - viewHeight + 150;
                        }
                        windowManager.updateViewLayout(rootLayout, layout);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // For example, start x 100, down raw x 500 and current raw x 560 give x =
                        // 160.
                        layout.x = startX + (int) (event.getRawX() - downRawX);
                        layout.y = startY + (int) (event.getRawY() - downRawY);
                        // The top limit is enforced while moving, so the overlay can hang up to
                        // 100 px above the top edge.
                        if (layout.y < -100) {
                            layout.y = -100;
                        }
                        windowManager.updateViewLayout(rootLayout, layout);
                        return true;
                }
                // Other actions, such as a cancel, are not consumed.
                return false;
            }
        });

        infoText = rootLayout.findViewById(R.id.tvInfo);
        resizeButton = rootLayout.findViewById(R.id.btChangeSize);
        exitButton = rootLayout.findViewById(R.id.btExit);
        brightUpButton = rootLayout.findViewById(R.id.btIncreaseBright);
        brightDownButton = rootLayout.findViewById(R.id.btDecreaseBright);
        alphaUpButton = rootLayout.findViewById(R.id.btIncreaseTransparent);
        alphaDownButton = rootLayout.findViewById(R.id.btDecreaseTransparent);
        colorButton = rootLayout.findViewById(R.id.btColor);
        // Context.getDrawable(int) is only available from API 21. On older versions background
        // stays null, and the color button falls back to setBackgroundColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background = (GradientDrawable) getDrawable(R.drawable.shape);
            rootLayout.setBackground(background);
        }
        // Resizes the overlay, limited to at least 150 px and at most the screen size.
        resizeButton.setOnTouchListener(new View.OnTouchListener() {
            // Raw finger position at the start of a resize gesture.
            private int downX, downY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int)event.getRawX();
                        downY = (int)event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Commits the new size, clamped to between 150 px and the screen size, so
                        // the next gesture grows from it. A height of 1000 with screenHeight 900
                        // sets both the window and the field to 900.
                        if (layout.height < 150)
                            layout.height = viewHeight = 150;
                        else if (layout.height < screenHeight)
                            viewHeight = layout.height;
                        else
                            layout.height = viewHeight = screenHeight;

                        if (layout.width < 150)
                            layout.width = viewWidth = 150;
                        else if (layout.width < screenWidth)
                            viewWidth = layout.width;
                        else
                            layout.width = viewWidth = screenWidth;

                        windowManager.updateViewLayout(rootLayout, layout);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // New size equals the committed size plus the finger offset. viewWidth
                        // 480, downX 300 and raw x 350 give a width of 530.
                        layout.width = viewWidth + (int)event.getRawX() - downX;
                        layout.height = viewHeight + (int)event.getRawY() - downY;

                        // Falling under 150 holds the size at 150 and returns without updating
                        // the window, so the width check is skipped for that event; the base
                        // stays, so dragging back in the same gesture regains the size.
                        if (layout.height < 150) {
                            layout.height = 150;
                            return true;
                        }

                        if (layout.width < 150) {
                            layout.width = 150;
                            return true;
                        }

                        // Only every third height or width updates the layout while dragging.
                        if (layout.height % 3 == 0 || layout.width % 3 == 0) {
                            windowManager.updateViewLayout(rootLayout, layout);
                        }
                        return true;
                }
                return false;
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service runs onDestroy, which removes the overlay and reopens
                // MainActivity.
                stopSelf();
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null background means the pre-Lollipop path, so the plain view color is set
                // instead of the shape drawable's fill.
                if (background == null){
                    if (colorIndex == 0)
                        rootLayout.setBackgroundColor(Color.RED);
                    if (colorIndex == 1)
                        rootLayout.setBackgroundColor(Color.GREEN);
                    if (colorIndex == 2)
                        rootLayout.setBackgroundColor(Color.BLUE);
                    if (colorIndex == 3)
                        rootLayout.setBackgroundColor(Color.YELLOW);
                    if (colorIndex == 4)
                        rootLayout.setBackgroundColor(Color.WHITE);
                }
                else {
                    // setColor changes the GradientDrawable's fill, so the drawable stays in place
                    // as the background.
                    if (colorIndex == 0)
                        background.setColor(Color.RED);
                    if (colorIndex == 1)
                        background.setColor(Color.GREEN);
                    if (colorIndex == 2)
                        background.setColor(Color.BLUE);
                    if (colorIndex == 3)
                        background.setColor(Color.YELLOW);
                    if (colorIndex == 4)
                        background.setColor(Color.WHITE);
                }
                // Advances through red, green, blue, yellow and white, then wraps from 5 back to
                // 0. The first press always applies red.
                colorIndex++;
                if (colorIndex == 5)
                    colorIndex = 0;
            }
        });
        brightUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At or above 1 the value is left unchanged, but the current level is still shown.
                if (brightness >= 1) {
                    showMessage("Brightness " + (int)(brightness * 100) + "%");
                    return;
                }
                // The chained assignment keeps the field and the window parameter equal. The sum
                // is computed in double and cast back to float.
                layout.screenBrightness = brightness = (float) (brightness + 0.1);
                showMessage("Brightness " + (int)(brightness * 100) + "%");
                windowManager.updateViewLayout(rootLayout, layout);
            }
        });
        brightDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs before subtracting, so a value just above 0.3 still drops one
                // more step.
                if (brightness <= 0.3) {
                    showMessage("Brightness " + (int)(brightness * 100) + "%");
                    return;
                }
                layout.screenBrightness = brightness = (float) (brightness - 0.1);
                showMessage("Brightness " + (int)(brightness * 100) + "%");
                windowManager.updateViewLayout(rootLayout, layout);
            }
        });
        alphaUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha stops rising once it reaches 1, which is fully opaque.
                if (transparency >= 1) {
                    showMessage("Transparent " + (int)(transparency * 100) + "%");
                    return;
                }
                layout.alpha = transparency = (float) (transparency + 0.1);
                showMessage("Transparent " + (int)(transparency * 100) + "%");
                windowManager.updateViewLayout(rootLayout, layout);
            }
        });
        alphaDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs before subtracting, so a value at or just above 0.5 still drops
                // one more step.
                if (transparency < 0.5f) {
                    showMessage("Transparent " + (int)(transparency * 100) + "%");
                    return;
                }
                layout.alpha = transparency = (float) (transparency - 0.1);
                showMessage("Transparent " + (int)(transparency * 100) + "%");
                windowManager.updateViewLayout(rootLayout, layout);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks so they no longer update the bounds after the service ends.
        orientationListener.disable();
        if (rootLayout != null) windowManager.removeView(rootLayout);
        ((MyApp)getApplication()).finishRequested = true;
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a Service context, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
