/*
 * Launches Audio237279 under Robolectric and checks that its list shows one row per entry of the
 * Audio237279_track_titles array, in the same order.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLauncher.PhoneContext.class)
public class AppStartTest {

	@Test
	@Config(qualifiers = "h1000dp")
	public void fixedScreenStartsShowingTheTracksOfItsArrays() {
		PhoneLauncher.reset();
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
