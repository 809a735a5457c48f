/*
 * Drives ReadTV, the camera reader that Check starts: it draws an address into a grey NV21 frame,
 * passes frames through the shadow camera and returns ReadTV's result to Check. The first run must
 * read the address; the second, fed blank frames, must end with ReadTV.UNCLEAR once looper time
 * has passed.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadTVTest {
    /** An NV21 640x480 frame (the preview size ReadTV picks from the shadow's sizes) with text in large black digits on white. */
    static byte[] frame(String text) {
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(80);
        new Canvas(shot).drawText(text, 320, 268, paint);
        int[] pixels = new int[640 * 480];
        shot.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        // NV21 is a full-size luma plane followed by a half-size plane of interleaved chroma:
        // 640×480 = 307200 bytes plus 153600, giving 460800.
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour and only the luma bytes carry the
        // picture.
        Arrays.fill(nv21, (byte) 128);
        // Casting to byte keeps the low 8 bits, the blue channel. For black drawn on white, R, G
        // and B are equal, so this equals the brightness: 255 for the background and 0 for the
        // digits.
        for (int i = 0; i < pixels.length; i++) nv21[i] = (byte) pixels[i];
        return nv21;
    }

    /** Starts the ReadTV that Check asked for, gives its TextureView a SurfaceTexture and feeds it frames. */
    static ReadTV read(Check check, byte[] frame, int frames, long idleMillis) throws Exception {
        // peek leaves the request queued, so the getNext call at 664 still finds it.
        Intent asked = shadowOf(check).peekNextStartedActivityForResult().intent;
        assertEquals(ReadTV.class.getName(), asked.getComponent().getClassName());
        // setup takes ReadTV through create, start and resume, using the intent that Check built.
        ReadTV tv = Robolectric.buildActivity(ReadTV.class, asked).setup().get();
        TextureView preview = ReflectionHelpers.getField(tv, "preview");
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // Does by hand what a real TextureView does once its surface exists; the camera field is
        // read only after this call.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        // Stops feeding frames as soon as ReadTV finishes, so at most `frames` frames are passed.
        for (int i = 0; i < frames && !tv.isFinishing(); i++) {
            Camera camera = ReflectionHelpers.getField(tv, "camera");
            shadowOf(camera).invokePreviewCallback(frame);
            // Waits for an empty task on tv.processor, so work queued there before it gets its
            // turn before the looper runs.
            tv.processor.submit(() -> {}).get();
            // Advances the main looper 200 ms per frame, letting results posted back from frame
            // work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // idleMillis moves only the looper clock. At 45_000 it lets ReadTV's time limit pass
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
        assertTrue(tv.isFinishing());
        // Passes ReadTV's result code and intent to Check, as the framework does when the activity
        // returns.
        shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivityForResult().intent,
                shadowOf(tv).getResultCode(), shadowOf(tv).getResultIntent());
        return tv;
    }

    @Test public void readsAddressOffCameraFramesThenGivesUpOnBlankOnes() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera, at index 0, for ReadTV to find.
        ShadowCamera.addCameraInfo(0, back);
        Phone.wifi();
        Check check = Robolectric.setupActivity(Check.class);
        Phone.click(check, "选择电视或盒子品牌");
        Phone.click(check, "TCL");
        Phone.click(check, "只看到 USB 调试");
        Phone.click(check, "已经试过，扫一扫电视");
        Phone.click(check, "打开相机扫一扫");
        assertEquals(Manifest.permission.CAMERA, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric doesn't deliver the permission callback by itself, so the test grants the
        // permission first and then calls the callback with the same request code.
        check.onRequestPermissionsResult(Check.READ_TV, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ReadTV tv = read(check, frame("192.168.77.2"), 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(tv).getResultCode());
        assertEquals("192.168.77.2", shadowOf(tv).getResultIntent().getStringExtra("picked"));
        assertNotNull(Phone.texts(check.page).toString(), Phone.find(check.page, "读到了电视上的地址"));
        assertNotNull(Phone.find(check.page, "连接这台电视"));

        Phone.click(check, "重新扫一扫");
        Phone.click(check, "打开相机扫一扫");
        // An empty string leaves the frame all white, so none of the 3 frames can give an address.
        tv = read(check, frame(""), 3, 45_000);
        assertEquals(ReadTV.UNCLEAR, shadowOf(tv).getResultCode());
        assertNotNull(Phone.find(check.page, "没能看清"));
    }
}
