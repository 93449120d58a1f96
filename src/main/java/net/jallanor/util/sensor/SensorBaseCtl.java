/*
 * Base for sensor controllers that keeps a context, a task manager and one change listener. Each
 * notifyDataChanged call becomes an ApiTask handed to the manager through setApi, and that task's
 * doBackground calls the listener with this controller.
 */
package net.jallanor.util.sensor;

import android.content.Context;

import net.jallanor.util.task.ApiTask;
import net.jallanor.util.task.ApiTaskManager;

public class SensorBaseCtl {
    private ApiTaskManager mApiTaskManager;
    private OnSensorChangeListener mOnSensorChangeListener;
    private Context mContext;

    private class OnChangeData extends ApiTask {

        private OnSensorChangeListener mOnSensorChangeListener;

        public OnChangeData(Context context, OnSensorChangeListener onSensorChangeListener) {
            super(context);

            mOnSensorChangeListener = onSensorChangeListener;
        }

        @Override
        public void doBackground() {

            OnSensorChangeListener onSensorChangeListener = mOnSensorChangeListener;
            if (onSensorChangeListener != null) {
                onSensorChangeListener.onSensorChange(SensorBaseCtl.this);
            }
        }
    }

    public SensorBaseCtl(Context context, ApiTaskManager apiTaskManager) {

        mApiTaskManager = apiTaskManager;
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    // notify the listener through the task manager
    protected void notifyDataChanged() {

        // The listener is captured when the task is built, so a listener set later does not reach
        // tasks already created; with a null listener the task does nothing.
        OnChangeData onChangeData = new OnChangeData(mContext,
                mOnSensorChangeListener);

        mApiTaskManager.setApi(onChangeData);
    }

    public void setOnChangeDataListener(OnSensorChangeListener onSensorChangeListener) {
        mOnSensorChangeListener = onSensorChangeListener;
    }

}
