/*
 * Tracks one float over time and publishes derived variables into a pool: its per-frame speed,
 * speed magnitude split by sign, and how long it has been at rest or changing up or down, plus a
 * damped copy of each. The constructor declares all eighteen variables as the base name plus a
 * suffix, so a base name x yields xSpeed, xDampedTimeInRest and so on. Each update is fed the new
 * raw value and the frame time; it diffs against the previous value still held in the base
 * variable, writes the raw results, then steps every damper toward them. Conf supplies the damping
 * times read at construction.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2Controller;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2LinearlyDampedValue;

import java.lang.reflect.Field;

public class GL2VarFloatMetaData {

	/**
	 * Appended to the base name to form each derived variable's pool name, so changing one renames
	 * what readers must look up.
	 */
	static protected String SPEED_SUFFIX = "Speed";
	static protected String SPEED_MAGNITUDE_SUFFIX = "SpeedMagnitude";
	static protected String NEGATIVE_SPEED_MAGNITUDE_SUFFIX = "NegSpeedMagnitude";
	static protected String POSITIVE_SPEED_MAGNITUDE_SUFFIX = "PosSpeedMagnitude";
	static protected String TIME_IN_REST_SUFFIX = "TimeInRest";
	static protected String TIME_IN_CHANGE_SUFFIX = "TimeInChange";
	static protected String TIME_IN_POSITIVE_CHANGE_SUFFIX = "TimeInPositiveChange";
	static protected String TIME_IN_NEGATIVE_CHANGE_SUFFIX = "TimeInNegativeChange";
	
	static protected String DAMPED_SUFFIX = "Damped";
	static protected String DAMPED_SPEED_SUFFIX = "DampedSpeed";
	static protected String DAMPED_SPEED_MAGNITUDE_SUFFIX = "DampedSpeedMagnitude";
	static protected String DAMPED_NEGATIVE_SPEED_MAGNITUDE_SUFFIX = "DampedNegSpeedMagnitude";
	static protected String DAMPED_POSITIVE_SPEED_MAGNITUDE_SUFFIX = "DampedPosSpeedMagnitude";
	static protected String DAMPED_TIME_IN_REST_SUFFIX = "DampedTimeInRest";
	static protected String DAMPED_TIME_IN_CHANGE_SUFFIX = "DampedTimeInChange";
	static protected String DAMPED_TIME_IN_POSITIVE_CHANGE_SUFFIX = "DampedTimeInPositiveChange";
	static protected String DAMPED_TIME_IN_NEGATIVE_CHANGE_SUFFIX = "DampedTimeInNegativeChange";
	
	static protected float DAMP_COEF_VALUE = 0.25f; // hardcoded
	static protected float DAMP_COEF = 0.05f; // hardcoded
	
	/**
	 * A frame whose change is below this counts as rest. The constructor replaces it with the
	 * sensitivity argument.
	 */
	protected float mThreshold = 0.0001f;
	
	/**
	 * Damping time per derived value, handed to the damper constructor, which stores its inverse
	 * as a rate; 0.25 gives rate 4 and 0.005 gives rate 200, so smaller times follow faster.
	 */
	static public class Conf {
		
		protected float valueDampCoef = 0.25f;
		protected float speedDampCoef = 0.005f;
		protected float speedMagnitudeDampCoef = 0.005f;
		protected float negativeSpeedMagnitudeDampCoef = 0.005f;
		protected float positiveSpeedMagnitudeDampCoef = 0.005f;
		protected float timeInRestDampCoef = 0.005f;
		protected float timeInChangeDampCoef = 0.005f;
		protected float timeInPositiveChangeDampCoef = 0.005f;
		protected float timeInNegativeChangeDampCoef = 0.005f;
		
		/**
		 * Matches each conf name against the fields declared on the runtime class and parses its
		 * value as a float; unmatched names are ignored, a value that fails to parse is printed
		 * and skipped, and a later conf with the same name overwrites an earlier one.
		 */
		public void set(GL2Controller.Conf[] confs){
			// 1 - get the fields
			Field[] fields = this.getClass().getDeclaredFields();
			// 2 - do a search
			for( GL2Controller.Conf conf : confs ){
				for( Field f : fields ){
					if( f.getName().equals(conf.getName()) ){
						try {
							f.setFloat(this, Float.parseFloat(conf.getValue()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * These initial dampers use the class constants, but the constructor replaces every one with a
	 * damper built from Conf.
	 */
	protected GL2LinearlyDampedValue mDamperValue = new GL2LinearlyDampedValue(0.0f, DAMP_COEF_VALUE);
	protected GL2LinearlyDampedValue mDamperSpeed = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperSpeedMagnitude = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperNegativeSpeedMagnitude = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperPositiveSpeedMagnitude = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperTimeInRest = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperTimeInChange = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperTimeInPositiveChange = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	protected GL2LinearlyDampedValue mDamperTimeInNegativeChange = new GL2LinearlyDampedValue(0.0f, DAMP_COEF);
	
	protected GL2VarFloat mValue, mSpeed, mSpeedMagnitude, mNegativeSpeedMagnitude, mPositiveSpeedMagnitude, mTimeInRest, mTimeInChange, mTimeInPositiveChange, mTimeInNegativeChange;
	protected GL2VarFloat mDampedValue;
	protected GL2VarFloat mDampedSpeed, mDampedSpeedMagnitude, mDampedNegativeSpeedMagnitude, mDampedPositiveSpeedMagnitude, mDampedTimeInRest, mDampedTimeInChange, mDampedTimeInPositiveChange, mDampedTimeInNegativeChange;
	
	public GL2VarFloatMetaData(GL2VarPool pool, String name, float val, float sensitivity, Conf dampingConf){
		// A null Conf falls back to the defaults above.
		if( dampingConf == null ){ dampingConf = new Conf(); }
		
		mDamperValue = new GL2LinearlyDampedValue(0.0f, dampingConf.valueDampCoef);
		mDamperSpeed = new GL2LinearlyDampedValue(0.0f, dampingConf.speedDampCoef);
		mDamperSpeedMagnitude = new GL2LinearlyDampedValue(0.0f, dampingConf.speedMagnitudeDampCoef);
		mDamperNegativeSpeedMagnitude = new GL2LinearlyDampedValue(0.0f, dampingConf.negativeSpeedMagnitudeDampCoef);
		mDamperPositiveSpeedMagnitude = new GL2LinearlyDampedValue(0.0f, dampingConf.positiveSpeedMagnitudeDampCoef);
		mDamperTimeInRest = new GL2LinearlyDampedValue(0.0f, dampingConf.timeInRestDampCoef);
		mDamperTimeInChange = new GL2LinearlyDampedValue(0.0f, dampingConf.timeInChangeDampCoef);
		mDamperTimeInPositiveChange = new GL2LinearlyDampedValue(0.0f, dampingConf.timeInPositiveChangeDampCoef);
		mDamperTimeInNegativeChange = new GL2LinearlyDampedValue(0.0f, dampingConf.timeInNegativeChangeDampCoef);
		
		// The base variable starts at val and later holds the previous frame's value that update
		// diffs against.
		mValue = pool.declare(name, val);
		mSpeed = pool.declare(name + SPEED_SUFFIX, 0.0f);
		mSpeedMagnitude = pool.declare(name + SPEED_MAGNITUDE_SUFFIX, 0.0f);
		mNegativeSpeedMagnitude = pool.declare(name + NEGATIVE_SPEED_MAGNITUDE_SUFFIX, 0.0f);
		mPositiveSpeedMagnitude = pool.declare(name + POSITIVE_SPEED_MAGNITUDE_SUFFIX, 0.0f);
		mTimeInRest = pool.declare(name + TIME_IN_REST_SUFFIX, 0.0f);
		mTimeInChange = pool.declare(name + TIME_IN_CHANGE_SUFFIX, 0.0f);
		mTimeInPositiveChange = pool.declare(name + TIME_IN_POSITIVE_CHANGE_SUFFIX, 0.0f);
		mTimeInNegativeChange = pool.declare(name + TIME_IN_NEGATIVE_CHANGE_SUFFIX, 0.0f);

		// The damped copy also starts at val, while the other derived variables start at zero.
		mDampedValue = pool.declare(name + DAMPED_SUFFIX, val);
		mDampedSpeed = pool.declare(name + DAMPED_SPEED_SUFFIX, 0.0f);
		mDampedSpeedMagnitude = pool.declare(name + DAMPED_SPEED_MAGNITUDE_SUFFIX, 0.0f);
		mDampedNegativeSpeedMagnitude = pool.declare(name + DAMPED_NEGATIVE_SPEED_MAGNITUDE_SUFFIX, 0.0f);
		mDampedPositiveSpeedMagnitude = pool.declare(name + DAMPED_POSITIVE_SPEED_MAGNITUDE_SUFFIX, 0.0f);
		mDampedTimeInRest = pool.declare(name + DAMPED_TIME_IN_REST_SUFFIX, 0.0f);
		mDampedTimeInChange = pool.declare(name + DAMPED_TIME_IN_CHANGE_SUFFIX, 0.0f);
		mDampedTimeInPositiveChange = pool.declare(name + DAMPED_TIME_IN_POSITIVE_CHANGE_SUFFIX, 0.0f);
		mDampedTimeInNegativeChange = pool.declare(name + DAMPED_TIME_IN_NEGATIVE_CHANGE_SUFFIX, 0.0f);
		
		// Snaps the value damper to val so the damped output starts there instead of easing up
		// from zero.
		mDamperValue.setTarget(val, true);
		// Sensitivity becomes the rest threshold, compared against the raw per-frame change, not
		// the speed.
		mThreshold = sensitivity;
	}
	
	/**
	 * Call once per frame; the first call measures change from the constructor's val.
	 */
	public void update(float value, float dt){
		// regularized dt 
		if( dt < 0.000001f ){ dt = 0.000001f; }
		// get change value
		float deltaValue = value - mValue.get();
		// speed
		float speed = deltaValue / dt;
		// Speed is change per unit time: 2 to 2.5 over dt 0.1 gives speed 5, magnitude 5, positive
		// 5, negative 0; dt below 1e-6 was raised to 1e-6 so the division stays finite.
		float speedMagnitude = Math.abs(speed);
		float speedMagnitudePositive = (speed> 0) ? speedMagnitude : 0.0f;
		// Zero speed leaves both signed magnitudes at zero.
		float speedMagnitudeNegative = (speed< 0) ? speedMagnitude : 0.0f;
		
		// check if there is change
		if( Math.abs(deltaValue) < mThreshold ){ // rest - no change
			// Below the threshold the frame counts as rest: rest time accumulates and all three
			// change timers reset; with threshold 0.0001, a change of 0.00005 is rest.
			mTimeInRest.set( mTimeInRest.get() + dt );
			mTimeInChange.set(0);
			mTimeInPositiveChange.set(0);
			mTimeInNegativeChange.set(0);
		} else { // change
			// A larger change resets rest time; total change time keeps growing across sign flips
			// while only the timer for the current sign accumulates, e.g. two rising frames then
			// one falling frame of dt 0.1 give change 0.3, positive 0, negative 0.1.
			if( deltaValue > 0 ){ // positive change
				mTimeInRest.set( 0 );
				mTimeInChange.set( mTimeInChange.get() + dt );
				mTimeInPositiveChange.set( mTimeInPositiveChange.get() + dt );
				mTimeInNegativeChange.set( 0 );		
			} else { // negative change
				mTimeInRest.set( 0 );
				mTimeInChange.set( mTimeInChange.get() + dt );
				mTimeInPositiveChange.set( 0 );
				mTimeInNegativeChange.set( mTimeInNegativeChange.get() + dt );
			}
		}
		
		// commit to vals
		mValue.set(value);
		// The base variable was overwritten just above, so the next call diffs against this
		// frame's value.
		mSpeed.set(speed);
		mSpeedMagnitude.set(speedMagnitude);
		mPositiveSpeedMagnitude.set(speedMagnitudePositive);
		mNegativeSpeedMagnitude.set(speedMagnitudeNegative);
		
		// update dampedValues
		mDamperValue.setTarget(mValue.get(), false);
		// Targets are set before stepping so each damper moves toward this frame's raw result
		// rather than the last one.
		mDamperSpeed.setTarget(mSpeed.get(), false);
		mDamperSpeedMagnitude.setTarget(mSpeedMagnitude.get(), false);
		mDamperNegativeSpeedMagnitude.setTarget(mNegativeSpeedMagnitude.get(), false);
		mDamperPositiveSpeedMagnitude.setTarget(mPositiveSpeedMagnitude.get(), false);
		mDamperTimeInRest.setTarget(mTimeInRest.get(), false);
		mDamperTimeInChange.setTarget(mTimeInChange.get(), false);
		mDamperTimeInPositiveChange.setTarget(mTimeInPositiveChange.get(), false);
		mDamperTimeInNegativeChange.setTarget(mTimeInNegativeChange.get(), false);
		
		// advance the time
		mDamperValue.update(dt);
		// Each damper covers a capped fraction of its gap: at the default rate 200 any dt of 0.005
		// or more snaps straight to the raw target, while the value damper at rate 4 and dt 0.016
		// closes about 6.4%.
		mDamperSpeed.update(dt);
		mDamperSpeedMagnitude.update(dt);
		mDamperNegativeSpeedMagnitude.update(dt);
		mDamperPositiveSpeedMagnitude.update(dt);
		mDamperTimeInRest.update(dt);
		mDamperTimeInChange.update(dt);
		mDamperTimeInPositiveChange.update(dt);
		mDamperTimeInNegativeChange.update(dt);
		
		// commit to associated vars
		mDampedValue.set(mDamperValue.get());
		// Damped results are copied into the pool last, after every damper has stepped.
		mDampedSpeed.set(mDamperSpeed.get());
		mDampedSpeedMagnitude.set(mDamperSpeedMagnitude.get());
		mDampedNegativeSpeedMagnitude.set(mDamperNegativeSpeedMagnitude.get());
		mDampedPositiveSpeedMagnitude.set(mDamperPositiveSpeedMagnitude.get());
		mDampedTimeInRest.set(mDamperTimeInRest.get());
		mDampedTimeInChange.set(mDamperTimeInChange.get());
		mDampedTimeInPositiveChange.set(mDamperTimeInPositiveChange.get());
		mDampedTimeInNegativeChange.set(mDamperTimeInNegativeChange.get());
		
	}
	
}
