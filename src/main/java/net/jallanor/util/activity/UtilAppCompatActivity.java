/*
 * Base activity that keeps a toolbar, navigation drawer, navigation menu, floating action button
 * and a screen container, and moves between screens given as int IDs. Each ID becomes a fragment
 * through getScreenFragment. A push replaces the container content and adds a back-stack entry,
 * and a replace pops one entry and then pushes. Back presses close the drawer first, then go to
 * the registered listener, then to the back stack. Call setContainerID before the overloads
 * without a container, and setupNavigationView or setToolbar before the toolbar, drawer or menu
 * methods.
 */
package net.jallanor.util.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import net.jallanor.util.fragment.OnBackPressedListener;
import net.jallanor.util.fragment.OnDrawerListener;
import net.jallanor.util.fragment.OnWindowFocusChangedListener;

public class UtilAppCompatActivity extends AppCompatActivity {
    private int mCurrentMenu;
    private FloatingActionButton mFloatingActionButton;
    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The toggle built in setupNavigationView reads this at each open or close event, so it can be
     * set before or after that call.
     */
    OnDrawerListener drawerListener;
    /**
     * Holds the last fragment given to pushMainFragment; popping the back stack, by back or by
     * replace, leaves it unchanged.
     */
    Fragment topFragment;
    /**
     * Asked by onBackPressed once the drawer is closed; returning true consumes the press.
     */
    private OnBackPressedListener mOnBackPressedListener;
    private OnWindowFocusChangedListener mOnWindowFocusChangedListener;
    /**
     * Layout ID of the view that hosts screens; it stays 0 until setContainerID is called.
     */
    private int mContainer;

    public UtilAppCompatActivity() {
    }

    /**
     * 关闭Drawer
     */
    public void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Maps a screen ID to a new fragment. This class returns null for every ID, so push and
     * replace do nothing until a subclass overrides it.
     */
    public Fragment getScreenFragment(int internal_screen_id) {
        return null;
    }

    public NavigationView getNavigationView() {
        return mNavigationView;
    }

    public Fragment getTopFragment() {
        return topFragment;
    }

    //当前界面退格
    @Override
    public void onBackPressed() {
        // An open drawer takes the whole press, so the listener and back stack are reached only
        // when the drawer is closed or was never set up.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)){
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }else if (mOnBackPressedListener == null||!mOnBackPressedListener.onBackPressed()){
            FragmentManager fm = getFragmentManager();
            // Pops only while more than one entry remains, so the first pushed screen is never
            // removed and the container is never left empty. With one entry left the activity
            // finishes, since the activity's own handling would pop that entry first. With none,
            // back falls through to that handling.
            if (fm.getBackStackEntryCount()>1)
                fm.popBackStack();
            else if (fm.getBackStackEntryCount()==1)
                finish();
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only after setupNavigationView, so this hook and onPostCreate skip it
        // when no drawer was set up.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the indicator match whether the drawer was left open.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mOnWindowFocusChangedListener!=null)
            mOnWindowFocusChangedListener.onWindowFocusChanged(hasFocus);
    }

    /**
     * 压入一个界面
     *
     * @param screen
     * @param args
     */
    public void pushFragment(int screen, Bundle args) {
        // Uses the stored container and no target fragment, so request code 0 has no effect.
        pushFragment(mContainer,screen, args,null,0);
    }

    /**
     * 替换一个界面
     *
     * @param screen
     * @param args
     */
    public void replaceFragment(int screen, Bundle args) {
        replaceFragment(mContainer,screen, args);
    }

    public void setContainerID(int res) {
        mContainer = res;
    }

    /**
     * 设置 Drawer 是否可用
     *
     * @param enable
     */
    public void setDrawerEnable(boolean enable) {
        if (enable) {
            if (mDrawerLayout != null && mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(enable);
                // With the indicator on again, the toggle opens the drawer on navigation clicks
                // instead of calling the listener set by the disabled branch.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            if (mDrawerLayout != null && mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(enable);
                // With the indicator off, the toggle passes toolbar navigation clicks to this
                // listener. The locked-closed drawer is never open, so the click goes to the back
                // listener or the back stack.
                mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * 设置浮动按键
     *
     * @param fab 按键
     */
    public void setFloatingActionButton(FloatingActionButton fab) {
        mFloatingActionButton = fab;
    }

    /**
     * 设置浮动按键显示的图片
     *
     * @param image_id 图片 ID
     */
    public void setFloatingActionButtonImage(int image_id) {
        if (mFloatingActionButton != null)
            mFloatingActionButton.setImageResource(image_id);
    }

    /**
     * 设置浮动按键监听器
     *
     * @param listener 监听器
     */
    public void setFloatingActionButtonOnClickListener(View.OnClickListener listener) {
        if (mFloatingActionButton != null)
            mFloatingActionButton.setOnClickListener(listener);
    }

    /**
     * 动态更改导航图标
     * @param res
     */
    public void setNavigationIcon(int res) {
        // Uses mToolbar directly, so setToolbar or setupNavigationView must have run first.
        mToolbar.setNavigationIcon(res);
    }

    /**
     * 设置导航菜单
     *
     * @param menu_id  菜单资源 ID
     * @param listener 监听器
     */
    public void setNavigationMenu(int menu_id, NavigationView.OnNavigationItemSelectedListener listener) {
        // Clearing before inflating makes a new menu replace the old items instead of adding to
        // them.
        mNavigationView.getMenu().clear();
        mNavigationView.inflateMenu(menu_id);
        if (mNavigationView != null)
            mNavigationView.setNavigationItemSelectedListener(listener);
    }

    /**
     * 更改菜单项的状态
     *
     * @param id
     * @param enable
     */
    public void setNavigationMenuEnable(int id, boolean enable) {
        // findItem returns null for an ID not in the current menu, so the ID must belong to the
        // last inflated menu.
        mNavigationView.getMenu().findItem(id).setEnabled(enable);
    }

    /**
     * 设置按键处理监听器
     *
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.mOnBackPressedListener = listener;
    }
    /**
     * 设置Drawer动作处理监听器
     *
     */
    public void setOnDrawerListener(OnDrawerListener listener) {
        this.drawerListener = listener;
    }
    /**
     * 设置窗体获取焦点监听器
     *
     */
    public void setOnWindowFocusChangedListener(OnWindowFocusChangedListener listener){
        this.mOnWindowFocusChangedListener=listener;
    }


    @Override
    public void setTitle(int title_id) {
        // Resolves the string resource and calls setTitle(String), which writes the text to the
        // stored toolbar.
        setTitle(getResources().getString(title_id));
    }


    /**
     * 设置当前界面的 Toolbar
     *
     * @param toolbar
     */
    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    public void setupNavigationView(NavigationView navigationView, DrawerLayout drawerLayout, Toolbar toolbar,
                                    int contentDescription) {
        mNavigationView = navigationView;
        mDrawerLayout = drawerLayout;
        setToolbar(toolbar);
        // The same string resource describes both the open and the close action. This subclass
        // only forwards the open and close events to drawerListener.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, contentDescription, contentDescription) {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerListener != null)
                    drawerListener.onDrawerClosed(drawerView);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerListener != null)
                    drawerListener.onDrawerOpened(drawerView);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle registered as the drawer listener animates the indicator and fires the
        // callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * 设置浮动按键的显示与隐藏
     *
     * @param visible
     */
    public void showFloatingActionButton(boolean visible) {
        if (mFloatingActionButton != null) {
            if (visible)
                mFloatingActionButton.setVisibility(View.VISIBLE);
            else
                mFloatingActionButton.setVisibility(View.INVISIBLE);
        }
    }

    public void pushFragment(int layout, Bundle arg,Fragment f, int requestCode) {
        pushFragment(mContainer,layout,arg,f,requestCode);
    }
    public void replaceFragment(int container, int layout, Bundle args){
        // An ID with no fragment leaves the screen and the back stack unchanged.
        Fragment f=getScreenFragment(layout);
        if (f!=null) {
            // Arguments are set only when given, so a null args leaves the fragment's own
            // arguments in place.
            if (args != null)
                f.setArguments(args);

            replaceMainFragment(container, f);
        }
    }
    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }
    public void pushFragment(int container,int layout, Bundle arg,Fragment f, int requestCode) {
        Fragment to=getScreenFragment(layout);
        if (to!=null) {
            // The target and request code let the new screen send a result back to f.
            if (f!=null)
                to.setTargetFragment(f,requestCode);
            if (arg!=null)
                to.setArguments(arg);
            pushMainFragment(container, to);
        }
    }
    private void pushMainFragment(int layout,Fragment f){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // replace removes what the container holds before adding f, and the back-stack entry lets
        // a pop restore it. Example: pushing A and then B gives two entries; the first back pops
        // to A, the second finishes the activity.
        transaction.replace(layout, f);
        transaction.addToBackStack(null);
        transaction.commit();
        // Set at once, although commit runs later, so for a short time it can name a fragment that
        // is not attached yet.
        topFragment=f;
    }
    private void replaceMainFragment(int layout,Fragment f){
        FragmentManager fragmentManager = getFragmentManager();
        // Pops the top entry and then pushes f, so the depth stays the same: with A and B on the
        // stack, replacing with C leaves A and C. Both actions are queued in order. With an empty
        // stack the pop does nothing and the stack grows to one.
        fragmentManager.popBackStack();
        pushMainFragment(layout,f);
    }

}
