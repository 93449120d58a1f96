/*
 * Turns accelerometer and magnetometer readings into smoothed azimuth, pitch and roll in whole
 * degrees, and passes each raw reading on to an optional callback. start() registers this object
 * for the first sensor of each type at UI rate. Each onSensorChanged stores the newest vector of
 * its type and builds a rotation matrix from the two latest vectors. It then remaps the X and Z
 * axes and blends each new angle into the stored one at a 9:1 weight. stop() unregisters from all
 * sensors and drops the callback.
 */
package net.jallanor.util.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class SensorUtil implements SensorEventListener {
	// クラス定数 //////////////////////////
	
	/**
	* 物理量の次元数。
	*/
	private static final int DIMENSION = 3;
	/**
	* 回転行列のサイズ。
	*/
	private static final int MATRIX_SIZE = 16;

	// インスタンス変数 //////////////////////////
	
	private Context mContext;
	/**
	 * Smoothed angles in degrees, starting at 0, so early readings pull them from 0 a tenth of the
	 * way per event.
	 */
	private int mAzimuthZ; // 方位角
	private int mPitchX; // ピッチ角
	private int mRollY; // ロール角
	/**
	 * Latest raw vectors; each event of the matching type replaces the reference with a fresh
	 * clone, and both stay zero vectors until their sensor first reports.
	 */
	private float[] mMagneticValues = new float[]{0.0f, 0.0f, 0.0f}; // 地磁気
	private float[] mAccelerometerValues = new float[]{0.0f, 0.0f, 0.0f}; // 重力加速度
	private SensorManager mSensorManager;
	private CallBack mCallBack;

	// コンストラクタ //////////////////////////
	
	public SensorUtil(Context context) {
		mContext = context;
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	// インターフェイス //////////////////////////
	
	public interface CallBack {
		/**
		 * Each method gets the x, y and z components of one reading of its sensor, after the
		 * angles have been updated for that event.
		 */
		public void onMagneticChange(float x, float y, float z);
		public void onAccelerometerChange(float x, float y, float z);
	}

	// インスタンスメソッド //////////////////////////
	
	/**
	 * Averages a new reading into the previous angle across the 0/360 wrap, as the azimuth is.
	 */
	private int smoothDegrees(int prev, int cur) {
		// Shifting prev by a full turn when the two differ by more than half a turn makes the
		// average go the short way: prev 350 and cur 10 give prev -10, then (-90+10)/10 = -8,
		// which wraps to 352 instead of the plain average 316.
		if (prev - cur > 180) {
			prev -= 360;
		} else if (prev - cur < -180) {
			prev += 360;
		}
		int value = (prev * 9 + cur) / 10;
		// Integer division truncates toward zero, and these two checks bring the result back into
		// 0 to 359.
		if (value < 0) {
			value += 360;
		}
		if (value >= 360) {
			value -= 360;
		}
		return value;
	}

	/**
	 * ラジアンから度（0～360）に変換する。
	 */
	private int radianToDegrees(float rad) {
		// A full turn is added to negative angles before flooring: -0.5 rad is about -28.6
		// degrees, giving 331, and 1.0 rad gives 57.
		return (int) Math.floor(rad >= 0 ? Math.toDegrees(rad) : 360.0 + Math.toDegrees(rad));
	}

	/**
	 * 加速度センサーの値。m/s^2。
	 */
	public float[] getAccelerometerValues() {
		// Because onSensorChanged swaps in a new clone instead of writing into this array, an
		// array a caller holds is never changed by later readings.
		return mAccelerometerValues;
	}
	/**
	 * 方位角（0~360）を得る。
	 */
	public synchronized int getAzimuth() {
		return mAzimuthZ;
	}
	/**
	 * 地磁気センサーの値。μT。
	 */
	public float[] getMagneticValues() {
		return mMagneticValues;
	}
	/**
	 * ピッチ角を得る。
	 */
	public synchronized int getPitch() {
		return mPitchX;
	}
	/**
	 * ロール角を得る。
	 */
	public synchronized int getRoll() {
		return mRollY;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from other sensor types return here, before the angles or the callback are
		// touched.
		switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD :
				mMagneticValues = event.values.clone();
				break;
			case Sensor.TYPE_ACCELEROMETER :
				mAccelerometerValues = event.values.clone();
				break;
			default :
				return;
		}

		if (mMagneticValues != null && mAccelerometerValues != null) {
			// getRotationMatrix and remapCoordinateSystem work on 4x4 matrices in 16 elements, and
			// getOrientation writes azimuth, pitch and roll in radians into the three-element
			// array.
			float[] inR = new float[MATRIX_SIZE];
			float[] inI = new float[MATRIX_SIZE];
			float[] outR = new float[MATRIX_SIZE];
			float[] I = new float[DIMENSION];
			// When getRotationMatrix returns false, the angles keep their previous values, but the
			// callback below still runs.
			if (SensorManager.getRotationMatrix(inR, inI, mAccelerometerValues, mMagneticValues)) {
				// 携帯電話が縦向きの場合の座標系を補正。
				SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X,
					SensorManager.AXIS_Z, outR);
				SensorManager.getOrientation(outR, I);
				int tmp = radianToDegrees(I[0]); // azimuth
				if (mAzimuthZ - tmp > 180) {
					// 0度と360度の境目をまたいだときは、遠回りせずに逆周りで接続する。
					this.mAzimuthZ -= 360;
				} else if (mAzimuthZ - tmp < -180) {
					this.mAzimuthZ += 360;
				}
				// マイナス180度～360度をシームレスに移動させる。
				mAzimuthZ = (mAzimuthZ * 9 + tmp) / 10;
				if (mAzimuthZ < 0) {
					mAzimuthZ += 360;
				}
				// The bound here is > 360, so the azimuth can stay exactly 360: prev 10 and
				// reading 270 give 370, then (3330+270)/10 = 360. smoothDegrees turns such a value
				// into 0.
				if (mAzimuthZ > 360) {
					mAzimuthZ -= 360;
				}
				// Pitch and roll are averaged with the same wraparound handling applied to the azimuth.
				mPitchX = smoothDegrees(mPitchX, radianToDegrees(I[1])); // pitch
				mRollY = smoothDegrees(mRollY, radianToDegrees(I[2])); // roll
			}
		}
		// The callback gets every magnetic or accelerometer event, whether or not a rotation
		// matrix could be built.
		if (mCallBack != null) {
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mCallBack.onMagneticChange(event.values[0],event.values[1],event.values[2]);
			} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mCallBack.onAccelerometerChange(mAccelerometerValues[0], mAccelerometerValues[1], mAccelerometerValues[2]);
			}
		}
	}
	
	/**
	 * Replaces the callback without changing sensor registration.
	 */
	public void setListener(CallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * Only the first listed sensor of each type is used; a type with no sensor is not registered,
	 * and its stored vector stays at zero.
	 */
	public void start(CallBack callBack) {
		mCallBack = callBack;
		List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (list.size() > 0) {
			Sensor accel = list.get(0);
			mSensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
		}
		list = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if (list.size() > 0) {
			Sensor mag = list.get(0);
			mSensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	/**
	 * The smoothed angles and last vectors are kept after unregistering.
	 */
	public void stop() {
		mSensorManager.unregisterListener(this);
		mCallBack = null;
	}
	
}
