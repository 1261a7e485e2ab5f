/*
 * Robolectric tests of GL2VarFloatMetaData, which derives several vars from one value: its speed,
 * its damped value and damped speed, and timers for rest, for change and for each sign of change.
 * Each derived var is stored in the pool under a name built from the value's name.
 * GL2TouchController feeds the touch point through such vars. Each update takes a new value and
 * the seconds elapsed.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import android.view.MotionEvent;

import com.google.gson.Gson;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2Controller;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2TouchController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GL2VarFloatMetaDataTest
{
	private final GL2VarPool mPool = new GL2VarPool();

	private static GL2Controller.Conf[] confs(String json)
	{
		return new Gson().fromJson(json, GL2Controller.Conf[].class);
	}

	private void check(String name, float expected)
	{
		assertEquals(name, expected, mPool.get(name, null).get(), 1e-4f);
	}

	@Test
	public void touchControllerTracksTheTouchPoint()
	{
		GL2TouchController controller = new GL2TouchController();
		// valueDampCoef 0.5 is given as a string, as controller confs are.
		controller.declareVars(mPool, null, confs("[{\"name\":\"valueDampCoef\",\"value\":\"0.5\"}]"));
		controller.onSurfaceChange(1000, 2000);
		// 700 of 1000 and 500 of 2000 give 0.7 and 0.25, from a start of 0.5.
		controller.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 500, 0));
		controller.update(0.1f);
		// x: 0.5 -> 0.7 in 0.1 s
		check("touchX", 0.7f);
		// A change of 0.2 in 0.1 s is a speed of 2.
		check("touchXSpeed", 2f);
		check("touchXPosSpeedMagnitude", 2f);
		check("touchXTimeInPositiveChange", 0.1f);
		check("touchXDampedSpeed", 2f);
		// y: 0.5 -> 0.25
		check("touchYNegSpeedMagnitude", 2.5f);
		check("touchYTimeInNegativeChange", 0.1f);
		check("touchYDampedTimeInChange", 0.1f);
	}

	@Test
	public void timersFollowRestChangeAndSignFlips()
	{
		// Starts at 0 with a change threshold of 0.01 and no conf.
		GL2VarFloatMetaData x = new GL2VarFloatMetaData(mPool, "x", 0f, 0.01f, null);
		x.update(0.005f, 1f);
		// under the threshold counts as rest, the speed is still the change
		check("xSpeed", 0.005f);
		check("xTimeInRest", 1f);
		check("xTimeInChange", 0f);
		x.update(0.105f, 1f);
		// Steps of 0.1 and 0.095 both pass the threshold, so both seconds count as positive
		// change.
		x.update(0.2f, 1f);
		check("xTimeInRest", 0f);
		check("xTimeInPositiveChange", 2f);
		x.update(0.1f, 1f);
		// the flip keeps time in change and restarts the signed timers
		check("xTimeInChange", 3f);
		check("xTimeInPositiveChange", 0f);
		check("xTimeInNegativeChange", 1f);
		check("xSpeed", -0.1f);
		check("xPosSpeedMagnitude", 0f);
		check("xNegSpeedMagnitude", 0.1f);
		// No change: rest restarts at 1 s and time in change resets to 0.
		x.update(0.1f, 1f);
		check("xTimeInRest", 1f);
		check("xTimeInChange", 0f);
	}

	@Test
	public void confSetsDampingAndUnparsableValueKeepsDefault()
	{
		GL2VarFloatMetaData.Conf conf = new GL2VarFloatMetaData.Conf();
		// "x1" does not parse, so valueDampCoef keeps its default.
		conf.set(confs("[{\"name\":\"speedDampCoef\",\"value\":\"0.5\"},{\"name\":\"valueDampCoef\",\"value\":\"x1\"}]"));
		GL2VarFloatMetaData y = new GL2VarFloatMetaData(mPool, "y", 0f, 0.0001f, conf);
		// 0 to 1 in 0.1 s is a speed of 10.
		y.update(1f, 0.1f);
		check("ySpeed", 10f);
		// rate 2 from the conf; the value keeps rate 1 / 0.25
		check("yDampedSpeed", 10f * 2 * 0.1f);
		// At rate 4 the damped value covers 4 * 0.1 = 0.4 of the step from 0 to 1.
		check("yDamped", 4 * 0.1f);
	}
}
