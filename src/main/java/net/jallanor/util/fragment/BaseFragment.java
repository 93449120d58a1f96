/*
 * Base for fragments hosted by UtilAppCompatActivity that forwards screen actions (navigation
 * pushes, titles, drawer, floating action button, keep-screen flag, analytics) to the host
 * activity or application. On each resume it registers itself as the activity's back, drawer and
 * window-focus listener and as the keyboard-visibility listener, then calls onNavigationSetting,
 * so the resumed fragment receives those callbacks through the empty hooks subclasses override.
 * Every activity call casts getActivity to UtilAppCompatActivity and the application to
 * UtilApplication, so the fragment must be attached to such a host.
 */
package net.jallanor.util.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.android.material.navigation.NavigationView;

import net.jallanor.util.activity.UtilAppCompatActivity;
import net.jallanor.util.app.UtilApplication;

/**
 * <p>
 * BaseFragment
 * </p>
 */
public class BaseFragment extends Fragment implements OnKeyboardVisibility.OnKeyboardVisibilityListener, OnBackPressedListener, NavigationView.OnNavigationItemSelectedListener, OnDrawerListener, OnWindowFocusChangedListener {

    /**
     * Re-registered on every onResume with the current activity; its callbacks reach
     * onVisibilityChanged.
     */
    OnKeyboardVisibility keyboardVisibility = new OnKeyboardVisibility();

    /**
     * DrawerViewを閉じる
     */
    public void closeDrawer() {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.closeDrawer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the keep-screen-on flag so a screen that called setKeepScreen(true) does not
        // leave the window awake after it is destroyed.
        setKeepScreen(false);
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    /**
     * Empty hook run at the end of each onResume, after all listeners are registered.
     */
    public void onNavigationSetting() {

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Default returns false, which through InnerOnNavigationItemSelectedListener leaves the
        // drawer open; an override returns true to have it closed after handling.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume rather than once, so the fragment in front
        // registers itself each time it becomes active.
        keyboardVisibility.setKeyboardListener(getActivity(), this);

        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.setOnBackPressedListener(this);
        activity.setOnDrawerListener(this);
        activity.setOnWindowFocusChangedListener(this);

        onNavigationSetting();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public void popStack() {
        // Pops directly through the fragment manager rather than through the activity.
        getFragmentManager().popBackStack();
    }

    public void pushStack(int fragmentId) {
        pushStack(fragmentId, null);
    }

    public void replaceStack(int fragmentId) {
        replaceStack(fragmentId, null);
    }

    public void sendAnalyticsScreen(String key) {
        UtilApplication application = (UtilApplication) getActivity().getApplication();
        application.sendAnalyticsScreen(key);
    }

    public void setDrawerEnable(boolean enable) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.setDrawerEnable(enable);
    }

    public void setFloatingActionButtonImage(int resId) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.setFloatingActionButtonImage(resId);
    }

    public void setKeepScreen(boolean enable) {
        // FLAG_KEEP_SCREEN_ON on the host window keeps the display on while the window is visible;
        // false clears it.
        if (enable) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setNavigationIcon(int resId) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.setNavigationIcon(resId);
    }

    /**
     * メニュー選択が処理されたら自動でDrawerViewを閉じる
     *
     * @param resId メニュー設定
     */
    public void setNavigationMenu(int resId) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        // Menu selections reach this fragment's onNavigationItemSelected through a wrapper that
        // closes the drawer when it returns true.
        activity.setNavigationMenu(resId, new InnerOnNavigationItemSelectedListener(this));
    }

    public void setTitle(int resId) {
        setTitle(getActivity().getResources().getString(resId));
    }

    public void showFloatingActionButton(boolean enable) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.showFloatingActionButton(enable);

        // Stays null when disabled, so the host is given no click handler.
        View.OnClickListener listener = null;

        if (enable) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards clicks to the overridable hook below.
                    OnFloatingActionButtonClickListener();
                }
            };
        }

        activity.setFloatingActionButtonOnClickListener(listener);
    }

    public void OnFloatingActionButtonClickListener() {

    }

    /**
     * 画面遷移
     *
     * @param fragmentId
     * @param data
     */
    public void pushStack(int fragmentId, Bundle data) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.pushFragment(fragmentId, data);
    }

    /**
     * フラグメントを指定して画面遷移する
     *
     * @param fragmentId
     * @param data 遷移先で利用するデータ
     * @param fragment 遷移先のフラグメント
     * @param targetFragmentId
     */
    public void pushStack(int fragmentId, Bundle data, Fragment fragment, int targetFragmentId) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.pushFragment(fragmentId,  data, fragment, targetFragmentId);
    }

    public void replaceStack(int fragmentId, Bundle data) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.replaceFragment(fragmentId, data);
    }

    public void setTitle(String title) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.setTitle(title);
    }

    /**
     * Non-static inner class so it can reach the outer fragment's closeDrawer; the delegate is the
     * fragment itself, as passed by setNavigationMenu.
     */
    class InnerOnNavigationItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {

        NavigationView.OnNavigationItemSelectedListener delegate;

        public InnerOnNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // The delegate's result is returned unchanged; the drawer closes only when it reports
            // the item handled.
            boolean result = delegate.onNavigationItemSelected(item);
            if (result) {
                BaseFragment.this.closeDrawer();
            }
            return result;
        }
    }
}
