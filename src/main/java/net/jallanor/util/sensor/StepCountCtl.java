/*
 * Counts steps from both the step counter and the step detector sensors, with this object
 * registered as their listener between startSensor and stopSensor. Counter events add the rise
 * since the previous reading to stepCount, while each detector event adds one to
 * stepDetectorCount. getStepCount reports the larger of the two totals. Every event notifies the
 * listener through SensorBaseCtl, and resetCount clears both totals and the baseline.
 */
package net.jallanor.util.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.jallanor.util.develop.Debug;
import net.jallanor.util.task.ApiTaskManager;

public class StepCountCtl extends SensorBaseCtl implements SensorEventListener {

    boolean started = false;
    private SensorManager mSensorManager;
    private Sensor mStepDetectorSensor;
    private Sensor mStepCounterSensor;

    int stepCount = 0;
    /**
     * Previous step counter reading; -1 means no reading yet since creation or the last
     * resetCount.
     */
    int stepCountBefore = -1;
    int stepDetectorCount = 0;

    public StepCountCtl(Context context, ApiTaskManager apiTaskManager) {
        super(context, apiTaskManager);

        // センサーサービスの取得.
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // ステップディテクタのSensorインスタンス取得.
        mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // ステップカウンタのSensorインスタンス取得.
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    public int getStepCount() {

        // Takes the larger total: with stepCount 4 and stepDetectorCount 6 it returns 6.
        int value = (stepCount < stepDetectorCount ) ? stepDetectorCount : stepCount;

        return value;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        synchronized (this) {
            Sensor sensor = event.sensor;
            float[] values = event.values;
            int value = 0;

            if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // ステップカウンターのセンサーイベント
                int stepCountBefore;
                value = (int) values[0];

                // The first reading sets the baseline one below itself so it counts as one step. A
                // first value of 5000 gives a baseline of 4999 and adds 1; a next value of 5003
                // then adds 3, making stepCount 4.
                if (this.stepCountBefore == -1) {
                    this.stepCountBefore = value - 1;
                }
                stepCountBefore = this.stepCountBefore;
                int count = value - stepCountBefore;

                stepCount += count;

                this.stepCountBefore = value;

                Debug.Develop("TYPE_STEP_COUNTER mStepCount=" + stepCount + "/mStepCountBefore=" + this.stepCountBefore);
            } else if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                // ステップディテクタのセンサーイベント

                stepDetectorCount++;

                Debug.Develop("TYPE_STEP_DETECTOR mStepDetector=" + stepDetectorCount);
            }

            notifyDataChanged();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void resetCount() {
        stepCount = 0;
        stepCountBefore = -1;

        stepDetectorCount = 0;
    }

    public void startSensor() {

        // Guarded by started, so a repeated call does not register the listener twice.
        if (!started) {
            // ステップカウンター用のセンサーリスナー登録
            mSensorManager.registerListener(this,
                    mStepCounterSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            // ステップディテクタ用のセンサーリスナー登録
            mSensorManager.registerListener(this,
                    mStepDetectorSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        started = true;
    }

    public void stopSensor() {
        if (started) {
            mSensorManager.unregisterListener(this,
                    mStepCounterSensor);
            mSensorManager.unregisterListener(this,
                    mStepDetectorSensor);
        }

        started = false;
    }


}
