package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.google.gson.GsonBuilder;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2AngleRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GL2LayoutTest
{
	private static final float E = 1e-4f;
	// keys 0 and 1 stretched to the duration 2, x going 0 to 1 (a share of the screen)
	private static final String KEYS = "keyFramesContainers:[{name:'k',duration:2,keyFrames:[{x:0},{deltaKey:1,x:1}]},"
			+ "{name:'e',duration:2,keyFrames:[{timing:'easeOut'},{deltaKey:1,x:1}]}]";

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final GL2VarPool mGlobals = new GL2VarPool();

	@Before
	public void clearNative()
	{
		Native.draws.clear();
	}

	// Gson reads layouts leniently, so names here go unquoted; linked as GL2LayoutFactory.build does, on 100x200
	private GL2Layout build(String json)
	{
		GL2Layout layout = new GsonBuilder().create().fromJson(json, GL2Layout.class);
		layout.linkAndFinalize(mContext, mGlobals);
		layout.onSurfaceChange(0, 100, 200, false, true);
		return layout;
	}

	private static String layout(String rest)
	{
		return "{layers:[{width:100,height:100,slices:[{name:'s',width:10,height:10},{name:'a',width:20,height:40}]}]," + rest + "}";
	}

	private static String animRoot(String keys, String conf)
	{
		return "{slice:'s',applyAnimPackages:[{name:'default',anims:[{name:'" + keys + "'," + conf + "}]}]}";
	}

	// one update and draw: the quads of every draw in order
	private static List<float[]> frame(GL2Layout layout, float dt)
	{
		Native.draws.clear();
		layout.update(dt, true);
		layout.draw();
		List<float[]> quads = new ArrayList<>();
		for (Native.Draw draw : Native.draws)
			quads.addAll(draw.quads);
		return quads;
	}

	@Test
	public void dashboardLayoutIsReadLinkedAndDrawn()
	{
		GL2Layout layout = GL2LayoutFactory.build(mContext, "gllayouts/dashboard.json", new GL2VarPool());
		layout.onSurfaceChange(0, 1080, 1920, false, true);
		layout.update(0.016f, true);
		layout.draw();

		// only the background layer has a leaf; the 512 px slice is fitted to the 1080 px width
		assertEquals(1, Native.draws.size());
		float[] quad = Native.draws.get(0).quads.get(0);
		assertEquals(0f, quad[0], 1e-4f);
		assertEquals((1920 - 1080) / 2f / 1920, quad[1], 1e-4f);
		assertEquals(1f, quad[2], 1e-4f);
		assertEquals(1080f / 1920, quad[5], 1e-4f);
	}

	@Test
	public void screenSliceIsContainedCoveredOrFreeTimesItsScale()
	{
		// the 10 px slice on 100x200: 10 times fits the width, 20 times fills the height; then halved
		String[] fits = {"contained", "cover", "free"};
		float[] scales = {5, 10, .5f};
		for (int i = 0; i < fits.length; i++)
		{
			GL2Layout layout = build(layout("screenSlice:'s',screenSliceFit:'" + fits[i] + "',screenSliceScale:.5,items:[{slice:'s'}]"));
			assertEquals(fits[i], scales[i] * 10 / 100, frame(layout, 0).get(0)[2], E);
		}
	}

	@Test
	public void rootsArePlacedOnTheScreenAndAroundTheirAnchor()
	{
		// the anchor covers x 20..40 and y 60..100 of the 100x200 screen; each root is at .5,.5 of its area
		String[] sides = {"inside", "right", "upRight", "up", "upLeft", "left", "downLeft", "down", "downRight"};
		float[] expected = {30, 80, 70, 80, 70, 30, 30, 30, 10, 30, 10, 80, 10, 150, 30, 150, 70, 150};
		StringBuilder items = new StringBuilder("{name:'a',slice:'a',pose:{x:.2,y:.3}}");
		for (String side : sides)
			items.append(",{slice:'s',anchor:'a',locationToAnchor:'").append(side).append("',pose:{x:.5,y:.5}}");
		List<float[]> quads = frame(build(layout("items:[" + items + "]")), 0);
		assertEquals(.2f, quads.get(0)[0], E);
		assertEquals(.3f, quads.get(0)[1], E);
		for (int i = 0; i < sides.length; i++)
		{
			assertEquals(sides[i], expected[2 * i] / 100, quads.get(i + 1)[0], E);
			assertEquals(sides[i], expected[2 * i + 1] / 200, quads.get(i + 1)[1], E);
		}
	}

	@Test
	public void varModifiersMapTheVarThroughTheirRangesEachFrameAnew()
	{
		GL2VarFloat v = mGlobals.declare("v", .5f);
		GL2Layout layout = build(layout("items:[{slice:'s',applyVars:{xRatio:'v',xRange:{min:0,max:.5},yRatio:'v',yRange:{min:.2,max:.4},"
				+ "angleRatio:'v',angleRange:{min:0,max:180},scaleRatio:'v',scaleRange:{min:1,max:3}}}]"));
		// angle 90 and scale 2: the x axis points down, the y axis left, 20 px each
		assertArrayEquals(new float[]{.25f, .3f, 0, .1f, -.2f, 0}, frame(layout, 0).get(0), E);
		v.set(1);
		assertArrayEquals(new float[]{.5f, .4f, -.3f, 0, 0, -.15f}, frame(layout, 0).get(0), E);
	}

	@Test
	public void keyFramesFollowDelaySpeedDirectionAndCount()
	{
		// delay .5 and speed 2: the runs' time is (t - .5) * 2
		String[] directions = {"normal", "reverse", "alternate", "alternateReverse"};
		StringBuilder items = new StringBuilder();
		for (String d : directions)
			items.append(items.length() > 0 ? "," : "").append(animRoot("k", "delay:.5,speed:2,count:2,direction:'" + d + "'"));
		GL2Layout layout = build(layout(KEYS + ",items:[" + items + "]"));
		// times .5 (first run), 2.5 (second run), 4.5 (both runs done: where the last run ended)
		float[] dts = {.75f, 1, 1};
		float[][] expected = {{.25f, .75f, .25f, .75f}, {.25f, .75f, .75f, .25f}, {1, 0, 0, 1}};
		for (int f = 0; f < dts.length; f++)
		{
			List<float[]> quads = frame(layout, dts[f]);
			for (int i = 0; i < directions.length; i++)
				assertEquals(directions[i] + " " + f, expected[f][i], quads.get(i)[0], E);
			assertEquals(f == 2, layout.isTimeAnimFinished());
		}
	}

	@Test
	public void keyFrameEaseWinsOverTheTimingAndPackagesSwitch()
	{
		GL2Layout layout = build(layout(KEYS + ",items:[" + animRoot("k", "timing:'easeIn'") + "," + animRoot("e", "timing:'easeIn'")
				+ "," + animRoot("k", "timing:'bogus'") + ",{name:'p',slice:'s',applyAnimPackages:[{name:'other',anims:[{name:'k',speed:2}]},"
				+ "{name:'default',anims:[{name:'k'}]}]}]"));
		// halfway: easeIn, the keyframe's own easeOut, an unknown timing blends linearly, "default" runs unasked
		List<float[]> quads = frame(layout, 1);
		assertEquals(.25f, quads.get(0)[0], E);
		assertEquals(.75f, quads.get(1)[0], E);
		assertEquals(.5f, quads.get(2)[0], E);
		assertEquals(.5f, quads.get(3)[0], E);

		GL2SliceRoot p = layout.getRoot("p");
		p.setAnimPackage("other", false);
		assertEquals(.5f, frame(layout, .5f).get(3)[0], E);
		// back to "default" from its start, not from the 1 s it had run
		p.setAnimPackage("default", true);
		assertEquals(.25f, frame(layout, .5f).get(3)[0], E);
	}

	@Test
	public void animatedVarWritesAVarThatALeafReadsInTheSameUpdate()
	{
		mGlobals.declare("ax", 0);
		GL2Layout layout = build(layout(KEYS + ",animatedVars:[{pose:{x:.1},applyAnimPackages:[{name:'default',anims:[{name:'k'}]}],mapXAs:'ax'}],"
				+ "items:[{slice:'s',applyVars:{xRatio:'ax',xRange:{min:0,max:1}}}]"));
		// the pose's .1 plus the keyframes' .25 at .5 s
		assertEquals(.35f, frame(layout, .5f).get(0)[0], E);
		assertEquals(.35f, mGlobals.get("ax", null).get(), E);
	}

	@Test
	public void sliceMapFrameMovesWithItsVarsAndIsSetAnew()
	{
		mGlobals.declare("v", .5f);
		GL2Layout layout = build("{layers:[{width:128,height:128,slices:[{name:'m',x:32,width:32,height:32,pivotX:32,"
				+ "applyVars:{xRatio:'v',xRange:{min:0,max:64}}},{name:'n',x:32,width:32,height:32,pivotX:32}]}],items:[{slice:'m'}]}");
		frame(layout, 0);
		// the slice's own 32 px plus the var's 32 px on the 128 px layer; its width stays a quarter
		GL2ExpandedFrame map = layout.getLayer(0).getSlice("m").getMapExpandedFrame();
		assertEquals(.5f, map.getX(), E);
		assertEquals(.25f, map.getXAxis().x, E);

		// a slice without vars set again to its own place stays there
		layout.getLayer(0).getSlice("n").set(32, 0, 32, 32, 32, 0);
		assertEquals(.25f, layout.getLayer(0).getSlice("n").getMapExpandedFrame().getX(), E);
	}

	// keeps the value of the last glUniform1f
	@Implements(GLES20.class)
	public static class UniformShadow
	{
		static float sValue;

		@Implementation
		protected static void glUniform1f(int location, float value)
		{
			sValue = value;
		}
	}

	@Test
	@Config(shadows = UniformShadow.class)
	public void shaderUniformSendsItsVarWhenTheLayerIsDrawn()
	{
		GL2Layout layout = build("{layers:[{width:100,height:100,shader:{vertexShader:'shader.vp',fragmentShader:'shader.fp',"
				+ "uniforms:[{name:'glow',defaultValue:.7}]},slices:[{name:'s',width:10,height:10}]}],items:[{slice:'s'}]}");
		frame(layout, 0);
		assertEquals(.7f, UniformShadow.sValue, 0);
		layout.getLocalVarPool().get("glow", null).set(.2f);
		frame(layout, 0);
		assertEquals(.2f, UniformShadow.sValue, 0);
	}

	@Test
	public void touchControllerFeedsTouchVarsWithTheConfiguredDamping()
	{
		GL2Layout layout = build(layout("controllerClass:'GL2TouchController',controllerConf:[{name:'valueDampCoef',value:'0.5'}],"
				+ "items:[{slice:'s',applyVars:{xRatio:'touchX',xRange:{min:0,max:1}}}]"));
		layout.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 150, 0));
		assertEquals(.25f, frame(layout, .1f).get(0)[0], E);
		GL2VarPool local = layout.getLocalVarPool();
		assertEquals(.75f, local.get("touchY", null).get(), E);
		// damping time .5: a fifth of the way from .5 to .25 in .1 s (the default .25 would go two fifths)
		assertEquals(.45f, local.get("touchXDamped", null).get(), E);

		assertNull(build(layout("controllerClass:'NoSuchController',items:[{slice:'s'}]")).getController());
	}

	@Test
	public void drawHandsVisibleLeavesToTheirLayerWithItsBlend()
	{
		GL2Layout layout = build("{layers:[{srcBlend:'one',dstBlend:'zero',width:100,height:100,slices:[{name:'s',width:10,height:10}]},"
				+ "{width:100,height:100,slices:[{name:'t',width:10,height:10}]}],items:[{slice:'s',pose:{x:.5,y:.5},"
				+ "childs:[{slice:'t',pose:{x:10}},{slice:'s',pose:{visible:0},childs:[{slice:'t'}]}]}]}");
		frame(layout, 0);
		assertEquals(2, Native.draws.size());
		Native.Draw first = Native.draws.get(0), second = Native.draws.get(1);
		assertEquals(1, first.quads.size());
		assertEquals(GLES20.GL_ONE, first.srcBlend);
		assertEquals(GLES20.GL_ZERO, first.dstBlend);
		assertEquals(1, second.quads.size());
		assertEquals(GLES20.GL_SRC_ALPHA, second.srcBlend);
		assertEquals(GLES20.GL_ONE_MINUS_SRC_ALPHA, second.dstBlend);
		// the child sits 10 px right of its parent
		assertEquals(.6f, second.quads.get(0)[0], E);
		assertEquals(.5f, second.quads.get(0)[1], E);
	}

	@Test
	public void angleRangeSweepsFromTheMinPointToTheMaxPoint()
	{
		// min point below the centre (y down: 90); the same point as the max: a full turn either way
		float[][] cases = {{10, 20, 1, 450}, {10, 20, 0, -270}};
		GL2AngleRange range = new GL2AngleRange();
		for (float[] c : cases)
		{
			range.set(10, 10, 10, 20, c[0], c[1], c[2] > 0);
			range.linkAndFinalize();
			assertEquals(90, range.getDeg(0), E);
			assertEquals(c[3], range.getDeg(1), E);
		}
	}
}
