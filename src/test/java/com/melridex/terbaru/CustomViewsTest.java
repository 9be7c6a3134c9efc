/*
 * Exercises the app's custom views directly under Robolectric: each view is built from an
 * attribute set, then measured, tinted, touched or drawn. The aspect-ratio and tint checks compare
 * measured sizes and colour filters. The nested-scroll check wraps the WebView's internal provider
 * in reflective proxies to see the touch positions the WebView itself handles. The texture check
 * writes MaxTextureSize's static fields, so it resets them first.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.content.res.AppCompatResources;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aspectRatioFollowsDrawableAndAncestorCapsIt() {
		// The width and height ratios cap the view to fractions of the ancestor named by parentId,
		// and only while that ancestor sits above it.
		AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.flags, "adjustHeight|adjustWidth")
				.addAttribute(R.attr.parentId, "@id/podcast_pref_content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.2").build());
		GradientDrawable picture = new GradientDrawable();
		picture.setSize(200, 100);
		view.setImageDrawable(picture);
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		// With no such ancestor, the 2:1 drawable fills the 300 at-most width, giving 300x150.
		assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());

		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.podcast_pref_content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout middle = new FrameLayout(app);
		ancestor.addView(middle);
		middle.addView(view);
		view.measure(spec, spec);
		// Capped to 0.5 of the ancestor's 400, which is 200 wide, and 0.2 of 400, which is 80
		// tall. A 2:1 shape 200 wide would need 100 in height, so the height limits it: 80 tall
		// gives 160 wide.
		assertEquals("160x80", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());

		// In a vertical scroll container the height is unspecified: the width alone sets the size.
		view.measure(spec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals("160x80", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
		// Once detached from the ancestor the cap no longer applies, and the size returns to
		// 300x150.
		ancestor.removeView(middle);
		view.measure(spec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void tintComesFromColourOrStateListAndSetTint() {
		TintableImageView red = new TintableImageView(app,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ffff0000").build());
		// A plain colour tint becomes a SRC_IN colour filter.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), red.getColorFilter());

		TintableImageView view = new TintableImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
		ColorStateList states = AppCompatResources.getColorStateList(app, R.color.abc_primary_text_material_light);
		int enabled = states.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
		int disabled = states.getColorForState(new int[0], 0);
		// The enabled and disabled colours differ, so the filter can be seen following the view's
		// enabled state.
		assertNotEquals(enabled, disabled);
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
		view.setTint(null, PorterDuff.Mode.SRC_IN);
		// A null tint clears the filter entirely.
		assertNull(view.getColorFilter());
	}

	@Test
	public void webViewOffersPreScrollThenItsUnconsumedPartToParent() throws Exception {
		final List<String> seen = new ArrayList<>();
		// Records each nested-scroll callback. It accepts only vertical scrolls, and each
		// pre-scroll consumes half of dy and moves the WebView by that much.
		class Parent extends FrameLayout implements NestedScrollingParent {
			Parent() {
				super(app);
			}

			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return axes == View.SCROLL_AXIS_VERTICAL;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				seen.add("pre " + dy);
				// Integer halving: 40 gives 20, 10 gives 5, -30 gives -15.
				consumed[1] = dy / 2;
				target.offsetTopAndBottom(-consumed[1]);
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				seen.add("scroll " + dyConsumed + " " + dyUnconsumed);
			}
		}
		Parent parent = new Parent();
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
		NestedScrollWebView web = new NestedScrollWebView(app, Robolectric.buildAttributeSet().build());
		parent.addView(web);
		// The WebView's own handler: records where it sees each touch.
		List<Integer> touches = new ArrayList<>();
		// The proxy over the view delegate forwards every call and notes the y of each touch the
		// delegate receives.
		Object provider = ReflectionHelpers.getField(web, "mProvider");
		Object handler = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
		Class<?> handlerType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
		Object recording = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] {handlerType}, (proxy, method, args) -> {
			if (method.getName().equals("onTouchEvent")) {
				touches.add((int) ((MotionEvent) args[0]).getY());
			}
			return method.invoke(handler, args);
		});
		Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
		// Swaps in a provider proxy that hands out the recording delegate and forwards every other
		// call to the real provider.
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? recording : method.invoke(provider, args)));
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 60},
				{MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_UP, 80}}) {
			// Positions are given in screen terms by subtracting the WebView's current top, which
			// the parent keeps shifting.
			web.onTouchEvent(MotionEvent.obtain(0, 0, touch[0], 0, touch[1] - web.getTop(), 0));
		}
		// dy is the finger's movement since the last event. 100 to 60 gives 40: the parent takes
		// 20 and the rest is consumed as scroll. 60 to 50 gives 10, split 5 and 5. 50 to 80 gives
		// -30: the parent takes -15 and the remaining -15 is reported unconsumed.
		assertEquals(Arrays.asList("pre 40", "scroll 20 0", "pre 10", "scroll 5 0", "pre -30", "scroll 0 -15"), seen);
		// Down and up where the finger is on screen; each move there too, shifted by what the parent moved the view then.
		assertEquals(Arrays.asList(100, 40, 45, 95, 80), touches);
		// Lifting the finger ends the nested scroll.
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void firstHardwareDrawRecordsMaximumBitmapSize() {
		// The maximum sizes are static and shared, so they are reset first.
		MaxTextureSize.maxWidth = 0;
		MaxTextureSize.maxHeight = 0;
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, Robolectric.buildAttributeSet().build());
		// A software bitmap canvas records nothing.
		layout.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertEquals(0, MaxTextureSize.maxWidth);
		// A canvas that claims hardware acceleration supplies the limits the layout records on
		// draw.
		layout.draw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 8192;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 4096;
			}
		});
		assertEquals("8192x4096", MaxTextureSize.maxWidth + "x" + MaxTextureSize.maxHeight);
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void slidingPanelReadsDurationAndHidesWhenFadeEnds() {
		SlidingPanel panel = new SlidingPanel(app,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// duration comes from the attribute, and is 300 when the attribute is absent.
		assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
		assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(app, Robolectric.buildAttributeSet().build()), "duration"));
		// Ending the fade animation hides the panel as GONE, not merely invisible.
		panel.animationListener.onAnimationEnd(ReflectionHelpers.getField(panel, "fadeAnimation"));
		assertEquals(View.GONE, panel.getVisibility());
	}
}
