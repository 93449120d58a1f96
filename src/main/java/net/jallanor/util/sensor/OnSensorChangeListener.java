package net.jallanor.util.sensor;

/**
 * Called on a task-manager worker thread when a sensor controller has new data.
 */
public interface OnSensorChangeListener {
    void onSensorChange(SensorBaseCtl sensorBaseCtl);
}
