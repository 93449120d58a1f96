/*
 * Thread that calls the draw callback about fps times per second and then the flip callback on
 * every iteration, sleeping out the rest of each frame. The draw call and the fps and enable
 * setters share the object's lock, so changes land between frames. start launches the thread only
 * while the loop flag is off; stop and forceStop clear the flag, which ends run after the current
 * iteration.
 */
package net.jallanor.util.uiview;

import net.jallanor.util.develop.Debug;

/**
 * 一定のFPSで描画コールバックを呼び出すスレッドです。<br>
 */
public class UiDrawLooper extends Thread {

  /** 描画更新のFPS */
  long fps = 20;
  /** 表示更新間隔(ミリ秒) */
  long frameIntervalMs = 1000 / fps;
  /**
   * Lower bound on the sleep between frames, even when drawing overran the interval.
   */
  long minSleepMs = 10;

  /** ループフラグ */
  private boolean mLoop = false;
  boolean onDrawEnabled = true;
  CallBack callBack;

  public static interface CallBack {
    public abstract void onDrawLooper();
    public abstract void onFlipOffScreen();
  }

  @Override
  public synchronized void start () {
    if (!mLoop) {
      mLoop = true;
      super.start ();
    }
  }

  public synchronized void stop (boolean block) {
    if (mLoop) {
      mLoop = false;
      // With block true the caller waits until run returns.
      if(block){
        try {
          join();
        } catch (Exception e) {
          Debug.Error ("surfaceDestroyed Thread Join Error");
        }
      }
    }
  }

  /** すぐにループを止めます。 */
  public synchronized void forceStop () {
    if (mLoop) {
      mLoop = false;
      // Interrupts a sleep so the loop sees the cleared flag at once.
      interrupt();
    }
  }

  public UiDrawLooper(CallBack listener) {
    callBack = listener;
  }

  public synchronized void setFps(long fps){
    this.fps = fps ;
    // Integer division: 20 fps gives 50 ms, 30 fps gives 33 ms.
    frameIntervalMs = 1000 / fps;
  }

  /** 
   * 描画更新のFPSを返します。
   */
  public synchronized long getFps(){
    return this.fps;
  }

  @Override
  public void run () {
    long sleepMs;
    long startMs, endMs;
    while (mLoop) {

      synchronized (this) {

        if (onDrawEnabled == true) {
          startMs = System.currentTimeMillis ();
          callBack.onDrawLooper();
          endMs = System.currentTimeMillis ();

          // Subtracts draw time from the interval: a 45 ms draw at 50 ms leaves 5, which is raised
          // to minSleepMs of 10.
          sleepMs = frameIntervalMs - (endMs - startMs);
          if (sleepMs < minSleepMs) {
            sleepMs = minSleepMs;
          }
        }
        else {
          sleepMs = frameIntervalMs;
        }
      }
      
      // Called outside the lock on every iteration, also when drawing is disabled.
      callBack.onFlipOffScreen();

      if (sleepMs > 0) {
        try {
          sleep (sleepMs);
        } catch (InterruptedException e) {
          // スレッドの終了要求なので例外処理無し
        }
      }
    }
  }

  public synchronized void setOnDrawLooperEnable(boolean enable) {
    onDrawEnabled = enable;
  }
  
  public synchronized boolean getOnDrawLooperEnable(){
    return onDrawEnabled;
  }
}
