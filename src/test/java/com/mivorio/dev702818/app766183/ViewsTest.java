/*
 * Checks how two custom views read their XML attributes, and that Glide picks up the app's module,
 * reading private fields by reflection where no getter exists. Attribute sets are built with
 * Robolectric so each view is constructed as inflation would construct it.
 */
package com.mivorio.dev702818.app766183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void slidingPanelReadsItsDuration() throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "750").build();
		// 750 comes from android:duration; with no attribute, the panel falls back to 300.
		assertEquals(750, field(new SlidingPanel(app, attrs), SlidingPanel.class, "duration"));
		AttributeSet none = Robolectric.buildAttributeSet().build();
		assertEquals(300, field(new SlidingPanel(app, none), SlidingPanel.class, "duration"));
	}

	@Test
	public void tintableImageViewTintsByState() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/now_playing_tint").build();
		TintableImageView view = new TintableImageView(app, attrs);
		view.setImageResource(R.drawable.now_playing_mark);
		// Makes the view apply the tint for its current state, which with no state set gives the
		// default filter.
		view.refreshDrawableState();
		assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setActivated(true);
		assertEquals(new PorterDuffColorFilter(0xFF2E7D32, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		// Activated is cleared first so that only the selected state decides the third colour.
		view.setActivated(false);
		view.setSelected(true);
		assertEquals(new PorterDuffColorFilter(0xFFF9A825, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void glideTakesTheManifestModule() throws Exception {
		Glide glide = Glide.get(app);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, Glide.class, "decodeFormat"));
		// The expected format differs from the default, so the first check can only pass if the
		// module ran.
		assertNotEquals(DecodeFormat.PREFER_ARGB_8888, DecodeFormat.DEFAULT);
	}
}
