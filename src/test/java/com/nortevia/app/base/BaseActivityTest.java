/*
 * Opens a BaseActivityGroup and two BaseActivity screens, calls Exit() on one of them and checks
 * that all three end up finishing.
 */
package com.nortevia.app.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import com.nortevia.app.AppTestCase;

/** The exit broadcast: one screen's Exit() finishes every open BaseActivity and BaseActivityGroup. */
public class BaseActivityTest extends AppTestCase {

	@Test
	public void exitFinishesEveryOpenScreen() {
		BaseActivityGroup group = start(BaseActivityGroup.class, null);
		BaseActivity other = start(BaseActivity.class, null);
		BaseActivity leaving = start(BaseActivity.class, null);
		// Checked before Exit, so the later assertion shows that Exit finished it and start-up did
		// not.
		assertFalse(other.isFinishing());
		leaving.Exit();
		// Lets the main looper deliver the exit before the checks.
		ShadowLooper.idleMainLooper();
		assertTrue(leaving.isFinishing());
		assertTrue(other.isFinishing());
		assertTrue(group.isFinishing());
	}
}
