/*
 * Checks that the app's image loading setup decodes an opaque JPEG into an ARGB_8888 bitmap. The
 * test writes an 8x8 RGB JPEG to the cache directory and asks Glide for a bitmap. It then polls
 * the main looper until the target has recorded either the bitmap config or the load exception.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideDecodesOpaqueImagesAsArgb8888() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File jpeg = new File(app.getCacheDir(), "opaque.jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// One-slot array so the anonymous target can hand back its result: a Bitmap.Config on
		// success or the Exception on failure. On failure the assertion then prints the exception
		// instead of a bare null.
		final Object[] result = new Object[1];
		Glide.with(app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
				result[0] = bitmap.getConfig();
			}

			@Override
			public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
				result[0] = e;
			}
		});
		// At most 500 rounds of 10 ms, about 5 s. Glide decodes on a background thread and
		// delivers to the main looper, which Robolectric runs only when it is idled.
		for (int i = 0; result[0] == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Bitmap.Config.ARGB_8888, result[0]);
	}
}
