/*
 * Boots the app under Robolectric against a GameServer listening on the port taken from the
 * game_url string. It then waits until the launcher screen shows either its new-game button or its
 * closed-login panel, prints every visible text and writes a PNG of the whole window. The main
 * looper is idled by hand throughout, because Robolectric runs posted main-thread work only when
 * told to. The server is started before the activity so the activity's first requests can be
 * answered.
 */
package com.valtavo.fantasymanager.fcbarcelona;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavo.fmcore.R;

import java.io.File;
import java.io.FileOutputStream;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the stand-in game server, launches the launcher activity under Robolectric with the
 * real manifest and resources, prints the texts that the screen shows and saves target/screenshot.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.game_url);
		GameServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1")));
		Inicio screen = Robolectric.buildActivity(Inicio.class).setup().get();
		// Polls for at most 15 seconds. Each pass runs pending main-thread work, then sleeps
		// briefly so server replies on other threads can arrive. Reaching the deadline does not
		// fail the test; the capture simply shows whatever is on screen then.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && screen.findViewById(R.id.log_bot_new_game).getVisibility() != View.VISIBLE
				&& screen.findViewById(R.id.inc_login_closed).getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle, so work posted by the last reply is applied before the texts are printed
		// and the view is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		print(root);
		// The size comes from the laid-out decor view, which the 360x640dp qualifier fixes. A view
		// with zero width or height would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative, so the file lands under target in the working directory. The
		// try-with-resources closes the stream even when compress fails.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order. A hidden view returns at once, so its whole
	 * subtree is skipped and no hidden text is printed.
	 */
	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
