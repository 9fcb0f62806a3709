package com.nortevia.app;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nortevia.app.common.MainApp;

/**
 * Starts the app the way the launcher does (README: "start the app"), against the backend replacement: the
 * Application, then IndexAct, following each screen that the app starts until it settles; prints that screen's activity
 * and visible texts and saves a picture of it as target/app-start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter extends AppTestCase {

	@Test
	public void startTheApp() throws Exception {
		if (Boolean.getBoolean("visited")) {
			MainApp.setVisited();
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().visible().get();
		while (true) {
			System.out.println("[app] " + screen.getClass().getName());
			Intent next = null;
			for (int i = 0; i < 150 && next == null; i++) {
				waitFor("the screen", () -> true);
				next = shadowOf(screen).getNextStartedActivity();
				Thread.sleep(20);
			}
			if (next == null) {
				break;
			}
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("[app] settled on " + screen.getClass().getName() + ", showing: " + texts(root));
		Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File out = new File(System.getProperty("app.picture", "target/app-start.png"));
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("[app] picture: " + out.getAbsolutePath());
	}
}
