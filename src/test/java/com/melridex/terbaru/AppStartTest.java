package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Binds hand the screen the binder the service itself returns, as the system does. */
	private void serve(Intent intent, Class<? extends Service> type) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				Robolectric.buildService(type, intent).create().get().onBind(intent));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void fixedScreenStartsShowingTheTracksOfItsArrays() {
		serve(new Intent("com.melridex.terbaru.audio.action.START", null, app, AudioService.class), AudioService.class);
		serve(new Intent(app, AudioCacheService.class), AudioCacheService.class);
		Audio237279 activity = Robolectric.buildActivity(Audio237279.class).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio237279_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
			assertEquals(titles[i], row.getText().toString());
		}
	}
}
