package com.pelderen.livewallpaper;

import android.content.Context;

import com.pelderen.livewallpaper.tb_wallpaper.TBWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UtilsEngineRegistryTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<Object> mReferrers = new ArrayList<>();

	@After
	public void freeSlots()
	{
		for (Object referrer : mReferrers)
			Utils.destroyRendererByReferrer(referrer);
	}

	private TMERenderer register(Object referrer)
	{
		mReferrers.add(referrer);
		return Utils.createRenderer(mContext, referrer);
	}

	private Object newEngine()
	{
		return Robolectric.setupService(TBWallpaperService.class).onCreateEngine();
	}

	@Test
	public void enginesAreRegisteredCreatedCalledAndFreed()
	{
		Object engine = newEngine();
		TMERenderer renderer = register(engine);
		int id = Utils.getEngineIdByReferrer(engine);
		Object other = new Object();
		register(other);

		try
		{
			Utils.createNative(mContext, new TMERenderer(mContext, id), id);
			fail("a renderer that isn't the slot's must not get a native engine");
		}
		catch (RuntimeException expected)
		{
		}
		Native.engines.clear();
		Utils.createNative(mContext, renderer, id);
		assertEquals(Collections.singletonList(id), Native.engines);

		// only wallpaper engines are called
		final List<Integer> called = new ArrayList<>();
		Utils.callOnAllEngines(new Utils.RunnableWithEngineId()
		{
			@Override
			public void runOnEngine(int engineId)
			{
				called.add(engineId);
			}
		});
		assertEquals(Collections.singletonList(id), called);

		Utils.destroyRendererByReferrer(engine);
		assertEquals(-1, Utils.getEngineIdByReferrer(engine));
		// the freed id is handed out again
		register(newEngine());
		assertEquals(id, Utils.getEngineIdByReferrer(mReferrers.get(2)));
	}

	@Test
	public void slotsRunOut()
	{
		int registered = 0;
		while (register(new Object()) != null)
			registered++;
		assertTrue(registered <= 40);
		assertNull(Utils.createRenderer(mContext, new Object()));
	}

	/**
	 * A slot whose referrer was collected, standing before the one asked for, is pruned and the
	 * asked-for slot is removed all the same.
	 */
	@Test
	public void destroyRemovesTheAskedSlotPastACollectedOne()
	{
		Object target = newEngine();
		WeakReference<Object> stale = registerStale();
		TMERenderer renderer = register(target);
		collect(stale);
		Utils.destroyRenderer(renderer);
		assertEquals(-1, Utils.getEngineIdByReferrer(target));

		stale = registerStale();
		register(target);
		collect(stale);
		Utils.destroyRendererByReferrer(target);
		assertEquals(-1, Utils.getEngineIdByReferrer(target));
	}

	private WeakReference<Object> registerStale()
	{
		Object referrer = new Object();
		assertNotNull(Utils.createRenderer(mContext, referrer));
		return new WeakReference<>(referrer);
	}

	private static void collect(WeakReference<Object> reference)
	{
		for (int i = 0; i < 100 && reference.get() != null; i++)
			System.gc();
		assertNull(reference.get());
	}
}
