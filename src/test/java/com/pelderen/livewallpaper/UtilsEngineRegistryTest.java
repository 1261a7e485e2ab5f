/*
 * Checks Utils' renderer registry, a static SparseArray of numbered slots, each tied to a referrer
 * object. Slots are taken with createRenderer and freed with destroyRenderer or
 * destroyRendererByReferrer. Each test first empties the array through reflection and afterwards
 * frees every referrer it registered, because the registry is static and outlives a single test.
 * The stale-slot case relies on the registry not keeping a referrer reachable, so the garbage
 * collector can take it while its slot is still held.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.util.SparseArray;

import com.pelderen.livewallpaper.tb_wallpaper.TBWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UtilsEngineRegistryTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Every referrer passed to register, freed after each test; holding them here also keeps them
	 * reachable.
	 */
	private final List<Object> mReferrers = new ArrayList<>();

	// slots that other tests' engines hold are freed first
	@Before
	public void clearSlots()
	{
		((SparseArray<?>) ReflectionHelpers.getStaticField(Utils.class, "sRendererList")).clear();
	}

	@After
	public void freeSlots()
	{
		for (Object referrer : mReferrers)
			Utils.destroyRendererByReferrer(referrer);
	}

	private TMERenderer register(Object referrer)
	{
		mReferrers.add(referrer);
		// Returns null once no slot is free, and slotsRunOut counts on that.
		return Utils.createRenderer(mContext, referrer);
	}

	private Object newEngine()
	{
		// A real wallpaper engine, unlike the plain Objects also registered; only referrers like
		// this one are reached by callOnAllEngines.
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
			// A renderer that is not the one registered for this id must make createNative throw a
			// RuntimeException.
			Utils.createNative(mContext, new TMERenderer(mContext, id), id);
			fail("a renderer that isn't the slot's must not get a native engine");
		}
		catch (RuntimeException expected)
		{
		}
		// Emptied so the list shows only the native engine created by the next call.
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
		// mReferrers index 2 is the third referrer registered, the new engine, and it gets the id
		// freed just before.
		assertEquals(id, Utils.getEngineIdByReferrer(mReferrers.get(2)));
	}

	@Test
	public void slotsRunOut()
	{
		int registered = 0;
		// Counts registrations until createRenderer returns null; the setup emptied the array, so
		// this is the full capacity of 40.
		while (register(new Object()) != null)
			registered++;
		assertEquals(40, registered);
	}

	/**
	 * A slot whose referrer was collected, standing before the one asked for, is pruned and the
	 * asked-for slot is removed all the same.
	 */
	@Test
	public void destroyRemovesTheAskedSlotPastACollectedOne()
	{
		Object target = newEngine();
		// Frees by renderer here and by referrer below, so both paths are checked past a stale
		// slot.
		Utils.destroyRenderer(registerPastStale(target));
		assertEquals(-1, Utils.getEngineIdByReferrer(target));

		registerPastStale(target);
		Utils.destroyRendererByReferrer(target);
		assertEquals(-1, Utils.getEngineIdByReferrer(target));
	}

	/**
	 * Registers a referrer and then the target after it; the first referrer is collected only once
	 * the target holds its slot.
	 */
	private TMERenderer registerPastStale(Object target)
	{
		// Registered directly, not through register, because mReferrers would keep it reachable
		// and it could never be collected.
		Object stale = new Object();
		assertNotNull(Utils.createRenderer(mContext, stale));
		TMERenderer renderer = register(target);
		WeakReference<Object> reference = new WeakReference<>(stale);
		stale = null;
		// A single System.gc() call need not collect the object, so it is repeated up to 100
		// times.
		for (int i = 0; i < 100 && reference.get() != null; i++)
			System.gc();
		assertNull(reference.get());
		return renderer;
	}
}
