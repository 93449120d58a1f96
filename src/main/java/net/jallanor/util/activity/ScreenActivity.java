/*
 * Hosts a stack of BaseScreen objects kept by a ScreenManager and forwards lifecycle calls, keys,
 * intents, permission results and activity results to it. onCreate runs the subclass hooks in the
 * order onInit, onCreateContainerView, then restores saved screens or pushes the first one, then
 * calls onInitEnd. When the activity is recreated for a configuration change, onDestroy saves the
 * stack under the changing flags and the saved manager ID is reused as the key. The next onResume
 * then reorients if orientation or screen size changed. Navigation and event calls are posted to
 * the main thread rather than run at once.
 */
package net.jallanor.util.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import net.jallanor.util.R;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.dialog.UtilAlertDialog;
import net.jallanor.util.screen.BaseScreen;
import net.jallanor.util.screen.ScreenManager;
import net.jallanor.util.task.BackgroundImageTask;

public abstract class ScreenActivity extends Activity
{
    /**
     * Both handlers run on the main looper; getHandler hands out this one, while the class posts
     * its own work through mainHandler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mScreenManagerID;
    private ScreenManager mScreenManager;
    private int mDestroyConfig = 0;
    /**
     * Bundle key under which the manager ID survives recreation.
     */
    private String SCREEN_MANAGER_ID = "ScreenManagerID";

    /**
     * Set when onCreate pushes the first screen, so that the first onResume skips the manager's
     * onResume; cleared on every resume.
     */
    boolean initialScreenPushed = false;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    protected int permissionRequestCode = 0xff00;
    /**
     * Computed once at construction from the field above, 0xff00 + 1 = 0xff01; changing
     * permissionRequestCode later does not update it.
     */
    protected int secondRequestCode = permissionRequestCode + 1;

    /**
     * Reached by Back or Escape when at most one screen is stacked; the default asks before
     * finishing.
     */
    protected void onBackAtRoot()
    {
        showEndDialog();
    }

    public abstract BaseScreen getScreen(int id);

    public Handler getHandler()
    {
        return mHandler;
    }

    public BaseScreen getStackScreen(int index)
    {
        return mScreenManager.getScreen(index);
    }

    public BaseScreen getTopScreen()
    {
        return mScreenManager.getTopScreen();
    }

    public abstract ViewGroup onCreateContainerView();

    public abstract void onInit();

    public abstract int onInitCreateScreenID();

    public abstract void onInitEnd(int destroyConfig);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Debug.Trace("MainActivity.onCreate");

        super.onCreate(savedInstanceState);

        onInit();

        ViewGroup containerView = onCreateContainerView();

        if (savedInstanceState != null) {
            // A recreated activity reuses the ID saved in onSaveInstanceState, so getInstance is
            // asked for the same key; a fresh start uses the current time as a new key.
            mScreenManagerID = savedInstanceState.getLong(SCREEN_MANAGER_ID);
        } else {
            mScreenManagerID = System.currentTimeMillis();
        }

        mScreenManager = ScreenManager.getInstance(mScreenManagerID);
        mScreenManager.setIF(this, containerView);

        // A nonzero saved config means the previous instance saved its screens, so they are
        // restored instead of pushing a new first screen; the value is kept until onResume.
        mDestroyConfig = mScreenManager.getSaveConfig();
        if (mDestroyConfig != 0) {
            mScreenManager.restore();
        } else {
            Intent inputIntent = getIntent();
            // The first screen gets the activity and the launch intent before it is pushed, and
            // the same intent is the push argument.
            BaseScreen baseScreen = getScreen(onInitCreateScreenID());
            baseScreen.setActivity(this);
            baseScreen.onNewIntent(inputIntent);
            mScreenManager.push(baseScreen, inputIntent, 0);
            initialScreenPushed = true;
        }

        onInitEnd(mDestroyConfig);
    }

    @Override
    protected void onDestroy()
    {
        Debug.Trace("MainActivity.onDestroy");

        super.onDestroy();

        // '画面の向き'などのActivityが再起動された時はSaveConfigを行う。
        int config = getChangingConfigurations();
        if (config > 0) {
            mScreenManager.save(config);
        } else {
            mScreenManager.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The manager and its screens see the key first; only an unconsumed Back or Escape is
        // handled here.
        boolean isConsumed = mScreenManager.onKeyDown(keyCode, event);
        if (!isConsumed) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                // With more than one screen stacked, the top screen may intercept back through
                // onBackPressed, and it is popped if that returns false. At the root, onBackAtRoot
                // runs instead. Both paths report the key as consumed.
                if (mScreenManager.getScreenStackedCount() > 1) {
                    if (!mScreenManager.onBackPressed()) {
                        mScreenManager.pop();
                    }
                } else {
                    onBackAtRoot();
                }
                isConsumed = true;
            }
        }
        return isConsumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mScreenManager.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Debug.Trace("MainActivity.onNewIntent");

        mScreenManager.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        Debug.Trace("MainActivity.onPause");

        super.onPause();

        mScreenManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        mScreenManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        Debug.Trace("MainActivity.onResume");

        super.onResume();

        if (initialScreenPushed == false) {
            mScreenManager.onResume();
        }
        initialScreenPushed = false;

        // コンフィグにより画面の向きが変わった場合は、ここで画面の向きを変更する。
        if ((mDestroyConfig & (ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE)) != 0) {
            mScreenManager.changeOrientation();
        }
        // Cleared so that a later ordinary resume does not reorient again.
        mDestroyConfig = 0;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putLong(SCREEN_MANAGER_ID, mScreenManagerID);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        mScreenManager.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        mScreenManager.onStop();
    }

    public void pop()
    {
        // Posted rather than run directly, so the pop happens on the main thread after the caller
        // returns, even when called from a screen callback or another thread.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mScreenManager.pop();
            }
        });
    }

    /**
     * The screen is built inside the posted task, so getScreen runs on the main thread at push
     * time; i and pushConfig pass to the manager unchanged.
     */
    public void push(int screenID, Object i, int pushConfig)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                BaseScreen baseScreen = getScreen(screenID);
                baseScreen.setActivity(ScreenActivity.this);
                mScreenManager.push(baseScreen, i, pushConfig);
            }
        });
    }

    public void replace(int screenID, Object i)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                BaseScreen baseScreen = getScreen(screenID);
                baseScreen.setActivity(ScreenActivity.this);
                mScreenManager.replace(baseScreen, i);
            }
        });
    }

    /**
     * Returns true when every permission is already held or the API level is below 23. Otherwise
     * it requests the whole array with permissionRequestCode and returns false, and the answer
     * arrives through onRequestPermissionsResult. An empty array returns true without a request.
     */
    public boolean requestPermission(String permissions[])
    {
        /**
         * Android 6(API 23)以降ではパーミッションの確認が必要。
         */
        boolean isRequest;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckResult = PackageManager.PERMISSION_GRANTED;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                permissionCheckResult = ContextCompat.checkSelfPermission(this, permission);
                // Stops at the first missing permission, since one is enough to request the whole
                // array.
                if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, permissionRequestCode);
                isRequest = false;
            } else {
                isRequest = true;
            }
        } else {
            // 6未満
            isRequest = true;
        }
        return isRequest;
    }

    public void sendBroadCastEvent(final Object wParam)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mScreenManager.sendBroadCastEvent(wParam);
            }
        });
    }

    public void sendChangeOrientation()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mScreenManager.changeOrientation();
            }
        });
    }

    public void sendEvent(final Object wParam)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mScreenManager.sendEvent(wParam);
            }
        });
    }

    /**
     * setupNG finishes the activity, while setupOK below is an empty hook.
     */
    public void setupNG()
    {
        finish();
    }

    public void setupOK()
    {
        // 必要な人だけ。
    }

    protected void showEndDialog()
    {
        // OK finishes the activity; Cancel uses NonOnClickListener.
        UtilAlertDialog dialog = new UtilAlertDialog(this);
        dialog.create(R.string.util_common_dialog_end_title,
                R.string.util_common_dialog_end_msg,
                R.string.util_common_ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                },
                R.string.util_common_cancel,
                new NonOnClickListener()
        );
        dialog.show();
    }

    /**
     * Both background hooks return null by default; setBackgroundImage calls methods directly on
     * the layout returned here.
     */
    protected LinearLayout getBackgroundLayout()
    {
        // 背景画像を使う場合のLayout。
        return null;
    }

    protected Bitmap getBackgroundBitmap()
    {
        // 背景画像を使う場合は直接Bitmapを使用する。
        return null;
    }

    protected void setBackgroundBitmap(Bitmap b)
    {
        // 終了時にBitmapを保持する。
    }

    /**
     * A null uri removes the background, using setBackground on API 16 and up and
     * setBackgroundDrawable below that. Otherwise the image loads through the task at the display
     * width in pixels.
     */
    public void setBackgroundImage(Uri uri)
    {
        LinearLayout layout = getBackgroundLayout();
        if (uri == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(null);
            } else {
                layout.setBackgroundDrawable(null);
            }
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            CustomBackgroundImageTask task = new CustomBackgroundImageTask(this,
                    layout);
            task.loadUri(uri, size.x);
        }
    }

    public void setResult(Object object)
    {
        mScreenManager.setResult(object);
    }

    /**
     * Routes the task's cache reads and writes to the getBackgroundBitmap and setBackgroundBitmap
     * hooks, so a subclass decides where the bitmap is kept.
     */
    private class CustomBackgroundImageTask
            extends BackgroundImageTask
    {
        public CustomBackgroundImageTask(Context context,
                                         LinearLayout layout)
        {
            super(context, layout);
        }

        @Override
        protected Bitmap getCachedBitmap()
        {
            return ScreenActivity.this.getBackgroundBitmap();
        }

        @Override
        protected void setCachedBitmap(Bitmap bitmap)
        {
            ScreenActivity.this.setBackgroundBitmap(bitmap);
        }
    }

    /**
     * Loads the task's preset image into the background layout through the same cache hooks.
     */
    public void loadPresetBackgroundImage()
    {
        CustomBackgroundImageTask task
                = new CustomBackgroundImageTask(this, getBackgroundLayout());
        task.loadPreset();
    }

    /**
     * Like the other forwarders, hands the result to the manager after the framework call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        mScreenManager.onActivityResult(requestCode, resultCode, data);
    }
}
