/*
 * Launches one screen chosen by the screen system property, the same way ScreensTest.launch does,
 * but by class name, so any Activity in the package can be named. It lets a ServiceHost settle the
 * screen, prints its title, rows, playback state and times, and draws the window into a PNG. The
 * server started around each run supplies the remote lists.
 */
package com.mivorio.dev702818.app766183;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a screen as the launcher would: mvn -q test -Dtest=Start -Dscreen=Audio280693
 * It runs the stub server, lets the screen load its list and play, prints what it shows and
 * saves target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	private StubServer stub;

	@Before
	public void startStub() throws Exception {
		stub = StubServer.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	@Test
	public void run() throws Exception {
		// With no -Dscreen, the tone screen Audio280692 is used.
		String screen = System.getProperty("screen", "Audio280692");
		ServiceHost host = new ServiceHost();
		// The property must be a simple class name in this package; a class that is not an
		// Activity fails in asSubclass.
		Activity activity = Robolectric.buildActivity(Class.forName("com.mivorio.dev702818.app766183." + screen)
				.asSubclass(Activity.class)).setup().get();
		host.pump();

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		System.out.println("Screen:      " + screen + " - " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			AudioItem item = ((AudioListAdapter) list.getAdapter()).getItem(i);
			System.out.println("Row " + (i + 1) + ":       " + item.title + " - " + item.description + " (" + item.uri + ")");
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
				+ " [" + host.service(AudioService.class).getState() + "]");
		System.out.println("Time:        " + ((TextView) activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
		// Only the play button is read: visible means not playing, printed as "play".
		System.out.println("Buttons:     " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
				+ ", prev, next, shuffle, repeat");

		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes the draw produce real pixels; the window size comes from the
		// 360 by 640 dp xhdpi qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written relative to the working directory, so the target folder must already exist
		// there.
		File png = new File("target", screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved:       " + png.getAbsolutePath());
	}
}
