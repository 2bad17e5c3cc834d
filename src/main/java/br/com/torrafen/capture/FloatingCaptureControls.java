/*
 * Builds a draggable overlay panel with capture and finish buttons and a clock showing elapsed
 * time, image count against its limit, and time remaining. The caller's capture and finish
 * Runnables run on button clicks. show attaches the panel as an application overlay when overlay
 * permission is granted and starts a once-per-second main-thread tick that redraws the clock. hide
 * detaches it and stops the tick; close also blocks any later show. updateCount takes the current
 * image count, refreshes the label and disables capture at the limit.
 */
package br.com.torrafen.capture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class FloatingCaptureControls {
  private static final int INK = Color.rgb(23, 23, 21);
  private static final int CREAM = Color.rgb(250, 247, 237);
  private static final int GOLD = Color.rgb(205, 161, 48);

  private final Context context;
  private final WindowManager windowManager;
  private final LinearLayout panel;
  private final LinearLayout captureButton;
  private final TextView clock;
  /**
   * Main-looper handler, so the tick and clock updates run on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final WindowManager.LayoutParams position;
  /**
   * Compared with SystemClock.elapsedRealtime, so the caller must pass a value in that time base.
   */
  private final long startedAt;
  private final long maxDurationMs;
  private final int maxScreenshots;
  private final boolean imagesOnly;
  /**
   * Touch position and panel position recorded at ACTION_DOWN; each move offsets the panel from
   * these.
   */
  private float dragStartX;
  private float dragStartY;
  private int panelStartX;
  private int panelStartY;
  /**
   * attached tracks whether the panel is currently added to the window manager; closed never goes
   * back to false.
   */
  private boolean attached = false;
  private boolean closed = false;
  private int screenshotCount = 0;

  /**
   * The tick stops rescheduling itself once the panel is hidden or closed.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (closed || !attached) return;
      renderClock();
      handler.postDelayed(this, 1_000L);
    }
  };

  FloatingCaptureControls(Context context,
                          long startedAt,
                          long maxDurationMs,
                          int maxScreenshots,
                          boolean imagesOnly,
                          Runnable capture,
                          Runnable finish) {
    this.context = context;
    this.startedAt = startedAt;
    this.maxDurationMs = maxDurationMs;
    this.maxScreenshots = maxScreenshots;
    this.imagesOnly = imagesOnly;
    windowManager = context.getSystemService(WindowManager.class);

    panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.HORIZONTAL);
    panel.setGravity(Gravity.CENTER_VERTICAL);
    panel.setPadding(dp(6), dp(6), dp(6), dp(6));
    panel.setBackground(background(INK, GOLD, dp(15)));
    panel.setElevation(dp(10));
    panel.setContentDescription("Controles de captura TORRAFEN");

    TextView drag = text("⋮", 24, CREAM);
    drag.setGravity(Gravity.CENTER);
    drag.setContentDescription("Arrastar controles");
    panel.addView(drag, new LinearLayout.LayoutParams(dp(22), dp(52)));

    captureButton = button("Capturar",
        android.R.drawable.ic_menu_camera, GOLD, INK, capture);
    captureButton.setContentDescription("Capturar tela");
    panel.addView(captureButton, new LinearLayout.LayoutParams(dp(80), dp(52)));

    clock = text("", 12, CREAM);
    clock.setGravity(Gravity.CENTER);
    clock.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    clock.setPadding(dp(5), 0, dp(5), 0);
    clock.setContentDescription("Tempo e imagens restantes");
    panel.addView(clock, new LinearLayout.LayoutParams(0, dp(52), 1f));

    LinearLayout stop = button("Finalizar",
        android.R.drawable.ic_media_pause, Color.rgb(61, 60, 54), CREAM, finish);
    stop.setContentDescription("Finalizar captura");
    panel.addView(stop, new LinearLayout.LayoutParams(dp(80), dp(52)));

    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    // Example on a 360dp-wide screen: 360 minus 24 gives 336dp, within 270 to 354, so the panel is
    // 336dp wide. Below 294dp the 270dp minimum can exceed the screen, and x then clamps to 0.
    int width = Math.min(dp(354), Math.max(dp(270), screenWidth - dp(24)));
    // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets key input and touches outside the panel
    // reach the app underneath.
    position = new WindowManager.LayoutParams(width, dp(66),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    position.gravity = Gravity.TOP | Gravity.START;
    position.x = Math.max(0, (screenWidth - width) / 2);
    position.y = dp(88);

    // Dragging the handle or the clock moves the panel, kept inside the screen bounds.
    View.OnTouchListener dragListener = (view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        dragStartX = event.getRawX();
        dragStartY = event.getRawY();
        panelStartX = position.x;
        panelStartY = position.y;
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // Bounds come from the current display metrics on each move, leaving 28dp free at the
        // bottom edge.
        int maxX = Math.max(0, context.getResources().getDisplayMetrics().widthPixels
            - position.width);
        int maxY = Math.max(0, context.getResources().getDisplayMetrics().heightPixels
            - position.height - dp(28));
        position.x = Math.max(0, Math.min(maxX,
            panelStartX + Math.round(event.getRawX() - dragStartX)));
        position.y = Math.max(0, Math.min(maxY,
            panelStartY + Math.round(event.getRawY() - dragStartY)));
        // If the layout update throws, the panel is hidden rather than letting the touch handler
        // crash.
        if (attached) try {
          windowManager.updateViewLayout(panel, position);
        } catch (RuntimeException ignored) {
          hide();
        }
        return true;
      }
      // A release counts as a click for accessibility; every event is consumed so the drag keeps
      // receiving the gesture.
      if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
      return true;
    };
    drag.setOnTouchListener(dragListener);
    clock.setOnTouchListener(dragListener);
    renderClock();
  }

  /**
   * Returns false when closed, when overlay permission is missing or when addView throws; an
   * already attached panel returns true without being added again.
   */
  boolean show() {
    if (closed || !Settings.canDrawOverlays(context)) return false;
    if (attached) return true;
    try {
      renderClock();
      windowManager.addView(panel, position);
      attached = true;
      // Removing pending ticks before posting keeps repeated shows from running several tick
      // loops.
      handler.removeCallbacks(tick);
      handler.post(tick);
      return true;
    } catch (RuntimeException ignored) {
      attached = false;
      return false;
    }
  }

  void hide() {
    // Callbacks are removed before the attached check, so a pending tick is cancelled even when
    // the panel is not attached.
    handler.removeCallbacks(tick);
    if (!attached) return;
    try {
      windowManager.removeViewImmediate(panel);
    } catch (RuntimeException ignored) {
    }
    attached = false;
  }

  void updateCount(int count) {
    screenshotCount = count;
    // Example with a limit of 10: a count of 9 keeps capture enabled, a count of 10 disables it
    // and dims it to 45%.
    captureButton.setEnabled(count < maxScreenshots);
    captureButton.setAlpha(count < maxScreenshots ? 1f : 0.45f);
    renderClock();
  }

  void close() {
    closed = true;
    hide();
  }

  private void renderClock() {
    // Clamped so a start time later than now shows zero instead of a negative time.
    long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
    long remainingTime = Math.max(0L, maxDurationMs - elapsed);
    clock.setText((imagesOnly ? "LITE " : "REC ") + time(elapsed) + "\n"
        + screenshotCount + "/" + maxScreenshots + " · "
        + time(remainingTime));
    clock.setContentDescription("Captura em andamento. " + screenshotCount + " de "
        + maxScreenshots + " imagens. Tempo restante " + time(remainingTime));
  }

  /**
   * Example: 125400 ms gives 125 s, shown as "02:05"; minutes do not wrap, so three hours shows
   * "180:00".
   */
  private static String time(long value) {
    long seconds = value / 1_000L;
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  private LinearLayout button(String label,
                              int icon,
                              int background,
                              int foreground,
                              Runnable action) {
    LinearLayout button = new LinearLayout(context);
    button.setOrientation(LinearLayout.VERTICAL);
    button.setGravity(Gravity.CENTER);
    // Same fill and stroke color, so the button has no visible border.
    button.setBackground(background(background, background, dp(10)));
    ImageView iconView = new ImageView(context);
    iconView.setImageResource(icon);
    iconView.setColorFilter(foreground);
    button.addView(iconView, new LinearLayout.LayoutParams(dp(23), dp(23)));
    TextView text = text(label, 12, foreground);
    text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    text.setGravity(Gravity.CENTER);
    button.addView(text);
    button.setClickable(true);
    button.setFocusable(true);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private TextView text(String value, int sizeSp, int color) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    return view;
  }

  private GradientDrawable background(int fill, int stroke, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(radius);
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * Converts dp to pixels with the display density, rounded to the nearest pixel.
   */
  private int dp(float value) {
    return Math.round(value
        * context.getResources().getDisplayMetrics().density);
  }
}
