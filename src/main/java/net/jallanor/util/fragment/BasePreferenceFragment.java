/*
 * Same host-forwarding base as for plain fragments, built on PreferenceFragment: titles,
 * navigation pushes, drawer control and analytics go through the UtilAppCompatActivity host or
 * UtilApplication. On each resume it registers itself for keyboard visibility and as the
 * activity's back listener, but not for drawer or window-focus events, then runs
 * onNavigationSetting. It has no keep-screen or floating-action-button helpers. The host must be a
 * UtilAppCompatActivity, as every helper casts getActivity to it.
 */
package net.jallanor.util.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;

import net.jallanor.util.activity.UtilAppCompatActivity;
import net.jallanor.util.app.UtilApplication;

/**
 * <p>
 * BasePreferenceFragment
 * </p>
 *
 */
public class BasePreferenceFragment extends PreferenceFragment implements
        OnKeyboardVisibility.OnKeyboardVisibilityListener, OnBackPressedListener, NavigationView.OnNavigationItemSelectedListener {

    OnKeyboardVisibility keyboardVisibility = new OnKeyboardVisibility();

    /**
     * DrawerViewを閉じる
     */
    public void closeDrawer() {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.closeDrawer();
    }

    public void onNavigationSetting() {

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Default returns false, so the drawer stays open after a selection unless a subclass
        // overrides this to return true.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds the preference list view; its root is then painted with the platform light
        // background color before being returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Resources.getColor(int) resolves the color without applying a theme.
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        keyboardVisibility.setKeyboardListener(getActivity(), this);

        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.setOnBackPressedListener(this);

        // Runs last in onResume, after the back listener is registered.
        onNavigationSetting();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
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
        activity.setNavigationMenu(resId, new InnerOnNavigationItemSelectedListener(this));
    }

    public void setTitle(int resId) {
        // Resolves the id against the activity's resources and delegates to setTitle(String).
        setTitle(getActivity().getResources().getString(resId));
    }

    public void pushStack(int fragmentId, Bundle data) {
        UtilAppCompatActivity activity = (UtilAppCompatActivity) getActivity();
        activity.pushFragment(fragmentId, data);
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
     * Wraps the fragment's own selection handler and closes the drawer only when it returns true;
     * the result is passed back unchanged.
     */
    class InnerOnNavigationItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {

        NavigationView.OnNavigationItemSelectedListener delegate;

        public InnerOnNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            boolean result = delegate.onNavigationItemSelected(item);
            if (result) {
                BasePreferenceFragment.this.closeDrawer();
            }
            return result;
        }
    }
}
