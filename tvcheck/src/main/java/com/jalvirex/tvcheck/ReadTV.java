/*
 * Shows the rear camera preview with a framed strip, pulls one preview frame at a time, crops the
 * strip and reads it with NumberLine on a worker thread, and returns once two consecutive frames
 * give the same address. The result is RESULT_OK with the "picked" extra, UNCLEAR after a 45
 * second timeout, or UNAVAILABLE when the camera fails. start opens the camera only when the
 * activity is resumed and the texture exists; either event can come first, so both call it. close
 * releases the camera and increments turn, and any callback holding an older turn value drops its
 * work.
 */
package com.jalvirex.tvcheck;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small camera view that reads a numeric TV IP address offline. */
public final class ReadTV extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Custom result codes, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    static final int UNCLEAR = 3;
    static final int UNAVAILABLE = 2;

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs tasks in submission order, so prepare finishes before any read, and reads of
     * the shared reader never overlap.
     */
    final ExecutorService processor = Executors.newSingleThreadExecutor();
    final NumberLine reader = new NumberLine();
    private FrameLayout frame;
    private TextureView preview;
    private TextView help;
    private Camera camera;
    /**
     * The previous frame's reading, possibly null; the result needs the same non-null text twice
     * in a row.
     */
    private String last;
    private boolean resumed;
    /**
     * turn counts camera sessions; width and height are the crop size in upright preview pixels;
     * rotation is in degrees.
     */
    private int turn, rotation, previewWidth, previewHeight, width, height;

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    /**
     * Adds a full-width text band at the given gravity; the insets listener later adds the system
     * bar heights to its padding.
     */
    private TextView caption(String text, int size, int gravity) {
        TextView view = new TextView(this);
        view.setTextColor(0xffffffff);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(size);
        view.setText(text);
        view.setPadding(dp(18), dp(22), dp(18), dp(22));
        view.setBackgroundColor(0xeb103d2a);
        frame.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SECURE);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        frame.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        frame.addView(new View(this) {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                // The box is 90% of the view width and a fifth as tall, the same proportions start
                // uses for the crop. Because the preview is scaled to the view width, the box
                // covers the pixels that are read.
                float size = getWidth() * .9f, field = size / 5f,
                        x = (getWidth() - size) / 2f, y = (getHeight() - field) / 2f;
                pen.setStyle(Paint.Style.FILL);
                pen.setColor(0x9a071812);
                canvas.drawRect(0, 0, getWidth(), y, pen);
                canvas.drawRect(0, y + field, getWidth(), getHeight(), pen);
                canvas.drawRect(0, y, x, y + field, pen);
                canvas.drawRect(x + size, y, getWidth(), y + field, pen);
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(dp(3));
                pen.setColor(0xffc4f4b0);
                canvas.drawRoundRect(x, y, x + size, y + field, dp(8), dp(8), pen);
            }
        }, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        help = caption("对准电视的「IP 地址」\n框里只留这一行数字和小点", 19, Gravity.TOP);
        TextView manual = caption("取消，返回查找", 18, Gravity.BOTTOM);
        manual.setOnClickListener(v -> finish());
        frame.setOnApplyWindowInsetsListener((v, insets) -> {
            help.setPadding(dp(18), dp(22) + insets.getSystemWindowInsetTop(), dp(18), dp(22));
            manual.setPadding(dp(18), dp(22), dp(18),
                    dp(22) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(frame);
        // Building templates is queued before any frame can be submitted, so it runs first.
        processor.execute(() -> prepare(reader));
        preview.setSurfaceTextureListener(this);
    }

    /**
     * Draws each digit in four font families, plain and bold, white on black into a 64x72 bitmap,
     * giving 80 templates. The low byte of each ARGB pixel is blue, which tracks the antialiased
     * white level, and template thresholds it at 128.
     */
    static void prepare(NumberLine reader) {
        Bitmap mask = Bitmap.createBitmap(64, 72, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTextSize(52);
        byte[] img = new byte[64 * 72];
        int[] pixels = new int[img.length];
        String[] fonts = {"sans-serif", "sans-serif-condensed", "monospace", "serif"};
        for (String font : fonts)
            for (int style = 0; style <= 1; ++style) {
                paint.setTypeface(Typeface.create(font, style));
                for (int i = 0; i < 10; ++i) {
                    mask.eraseColor(Color.BLACK);
                    canvas.drawText(Character.toString((char)('0' + i)), 32, 54, paint);
                    mask.getPixels(pixels, 0, 64, 0, 0, 64, 72);
                    for (int p = 0; p < img.length; ++p) img[p] = (byte)pixels[p];
                    reader.template(i, img, 64);
                }
            }
        mask.recycle();
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        start();
    }
    @Override public void onPause() {
        resumed = false;
        close();
        super.onPause();
    }
    @Override public void onDestroy() {
        // Drops queued frames and interrupts the worker; results posted after this are ignored
        // because the activity is finishing.
        processor.shutdownNow();
        super.onDestroy();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        start();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture once the camera is closed.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        close();
        return true;
    }

    private void close() {
        // Invalidates pending frame callbacks and worker results from this session, and clears the
        // timers and the delayed next.
        ++turn;
        last = null;
        ui.removeCallbacksAndMessages(null);
        Camera old = camera;
        camera = null;
        if (old != null) {
            try { old.stopPreview(); } catch (RuntimeException ignored) {}
            finally { old.release(); }
        }
    }

    private void failed() {
        close();
        setResult(UNAVAILABLE);
        finish();
    }

    private void start() {
        // Returns early unless every precondition holds and no camera is open, so repeated calls
        // from onResume and onSurfaceTextureAvailable are harmless.
        if (!resumed || camera != null || !preview.isAvailable() || isFinishing()) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = 0;
            for (; id < Camera.getNumberOfCameras(); ++id) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            }
            if (id == Camera.getNumberOfCameras()) { failed(); return; }
            // getRotation returns 0 to 3 quarter turns. A sensor at 90 gives 90 with the display
            // upright, and (90-90+360)%360 = 0 when the display is turned one step.
            rotation = (info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90) + 360;
            rotation %= 360;
            camera = Camera.open(id);
            camera.setErrorCallback((code, view) -> {
                // Errors from a camera that has already been replaced or released are ignored.
                if (camera == view) failed();
            });
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes())
                if (best == null || Math.abs(size.width - 1280) < Math.abs(best.width - 1280)) best = size;
            previewWidth = best.width;
            previewHeight = best.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(rotation);
            int viewWidth = frame.getWidth(), rotatedWidth = rotation % 180 == 0 ?
                    previewWidth : previewHeight, rotatedHeight = rotation % 180 == 0 ?
                    previewHeight : previewWidth;
            // For a 1280x720 preview at 90 degrees, rotatedWidth is 720, giving a 648x129 crop.
            width = Math.round(rotatedWidth * .9f);
            height = width / 5;
            preview.setLayoutParams(new FrameLayout.LayoutParams(viewWidth,
                    viewWidth * rotatedHeight / rotatedWidth, Gravity.CENTER));
            camera.setPreviewTexture(preview.getSurfaceTexture());
            camera.startPreview();
            // The hint changes after 8 seconds; after 45 seconds the activity gives up with
            // UNCLEAR.
            ui.postDelayed(() -> help.setText("靠近一点，保持手机平稳\n数字要完整，避开反光和文字"), 8000);
            ui.postDelayed(() -> { setResult(UNCLEAR); close(); finish(); }, 45000);
            next();
        } catch (Exception failure) {
            failed();
        }
    }

    private void next() {
        // session records the current turn, so frames and results that arrive after a close are
        // dropped.
        int session = turn;
        if (camera == null || isFinishing()) return;
        try {
            camera.setOneShotPreviewCallback((frame, source) -> {
                if (source != camera || session != turn || isFinishing()) return;
                // A frame shorter than the luma plane cannot be cropped and ends the activity as
                // UNAVAILABLE.
                if (frame == null || frame.length < previewWidth * previewHeight) {
                    failed();
                    return;
                }
                // The crop size is captured here so the worker uses the values of this frame.
                int width = this.width;
                int height = this.height;
                byte[] crop = NumberLine.strip(frame, previewWidth, previewHeight,
                        rotation, width, height);
                processor.execute(() -> {
                    String address = reader.read(crop, width, height);
                    ui.post(() -> {
                        if (session != turn || isFinishing()) return;
                        // A match with the previous frame ends the activity; any other reading,
                        // null included, becomes last, and the next frame is requested 160 ms
                        // later.
                        if (address != null && address.equals(last)) {
                            setResult(RESULT_OK, new Intent().putExtra("picked", address));
                            close();
                            finish();
                        } else {
                            last = address;
                            ui.postDelayed(this::next, 160);
                        }
                    });
                });
            });
        } catch (RuntimeException failure) {
            failed();
        }
    }
}
