/*
 * Hosts the editor's screens inside one activity: getScreen turns an integer ID into a new screen
 * object, and onInitCreateScreenID picks the first one from the terms-of-service agreement and a
 * permission check. Once setup succeeds, whether through onInitCreateScreenID, setupOK or
 * onInitEnd, setUpOKImp resets the charset defaults when needed, loads the background and arms
 * CheckAdMobShowRunnable. That runnable keeps ads off until a stored hide time passes and then
 * starts them. The last editor screen created is kept in mTextEditScreen, so back-at-root, pause,
 * resume and new intents can save it, restart its auto-save or open a file in it. The file and
 * folder pickers share one request code and one stored callback.
 */
package net.jallanor.texteditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.texteditor.screen.AdsHideScreen;
import net.jallanor.texteditor.screen.ColorSettingScreen;
import net.jallanor.texteditor.screen.EditMenuScreen;
import net.jallanor.texteditor.screen.EncodeSelectScreen;
import net.jallanor.texteditor.screen.FileMenuScreen;
import net.jallanor.texteditor.screen.NonScreen;
import net.jallanor.texteditor.screen.OssScreen;
import net.jallanor.texteditor.screen.ResetSettingScreen;
import net.jallanor.texteditor.screen.SettingScreen;
import net.jallanor.texteditor.screen.ShortCutSettingScreen;
import net.jallanor.texteditor.screen.SpeechSettingScreen;
import net.jallanor.texteditor.screen.TermOfServiceScreen;
import net.jallanor.texteditor.screen.TextEditScreen;
import net.jallanor.texteditor.screen.ToolListScreen;
import net.jallanor.texteditor.screen.WindowListScreen;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.screen.fileexplore.FileExploreScreen;
import net.jallanor.texteditor.screen.util.HKKeyCodeMap;
import net.jallanor.texteditor.startup.CustomPermissionAgree;
import net.jallanor.texteditor.startup.CustomStartUpScreen;
import net.jallanor.texteditor.util.AdMobUtil;
import net.jallanor.texteditor.util.AdsPreferenceUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.activity.ScreenActivity;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.dialog.UtilAlertDialog;
import net.jallanor.util.screen.BaseScreen;
import net.jallanor.util.startup.PersonalizedManager;

public class MainActivity extends ScreenActivity {

    /**
     * Screen IDs passed to getScreen, grouped by tens: menus in 10 to 40, settings in the 50s and
     * ad hiding at 60. Each value must stay unique, since a duplicate case label in getScreen
     * would not compile.
     */
    public static final int SCREEN_ID_SETTING = 0;
    public static final int SCREEN_ID_OSS = 1;
    public static final int SCREEN_ID_NON = 2;
    public static final int SCREEN_ID_MAIN = 3;
    public static final int SCREEN_ID_START_UP = 4;

    public static final int SCREEN_ID_MENU_FILE = 10;
    public static final int SCREEN_ID_MENU_SELECT_FILE = 11;
    public static final int SCREEN_ID_MENU_SELECT_FOLDER = 12;
    public static final int SCREEN_ID_MENU_SELECT_ENCODE = 13;
    public static final int SCREEN_ID_MENU_EDIT = 20;
    public static final int SCREEN_ID_MENU_TOOL = 30;
    public static final int SCREEN_ID_MENU_WINDOW = 40;
    public static final int SCREEN_ID_ADS_HIDE = 60;

    public static final int SCREEN_ID_SETTING_TERM_OF_SERVICE = 50;
    public static final int SCREEN_ID_SETTING_SHORT_CUT = 51;
    public static final int SCREEN_ID_SETTING_COLOR = 52;
    public static final int SCREEN_ID_SETTING_SPEECH = 53;
    public static final int SCREEN_ID_SETTING_RESET = 54;

    /**
     * Created in onInit and used without a null check by onResume, stopAdMob, setUpOKImp and
     * onDestroy.
     */
    private CheckAdMobShowRunnable mCheckAdMobShowRunnable;

    private PreferenceDataUtil mPreferenceDataUtil;

    /**
     * Set to this in onInit and never cleared, so getInstance returns the most recently
     * initialised activity, or null before the first onInit.
     */
    private static MainActivity mMainActivity;

    public static MainActivity getInstance() {
        return mMainActivity;
    }

    /**
     * Set each time onCreateContainerView runs, from the same root view that onInit stores in
     * mLinearLayout.
     */
    ViewGroup rootView;

    private LinearLayout mLinearLayout;

    private FrameLayout mAdMobLayout;

    /**
     * Shared post-setup step reached from onInitCreateScreenID, onInitEnd and setupOK. The charset
     * default is reset when the stored init version is below 313, or when the stored OS version is
     * below API 29 and the device now runs 29 or later. For example, a stored OS of 28 on a device
     * at 30 triggers the reset, while 30 on 30 does not. setSetUpComplete comes last because it is
     * what lets the ad runnable schedule itself.
     */
    private void setUpOKImp() {
        // アプリ開始成功
        // A move from below API 29 to 29 or later also runs it, so the files follow the app folder.
        if(mPreferenceDataUtil.getInitVersion() < 313
                || (mPreferenceDataUtil.getOsVersion() < android.os.Build.VERSION_CODES.Q && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)) {
            mPreferenceDataUtil.setUpCharSetDefault();
        }

        loadPresetBackgroundImage();
        mCheckAdMobShowRunnable.setSetUpComplete();
    }

    /**
     * Polls the stored ad-hide time on the main looper. While hiding is still in effect it
     * reschedules itself through start; otherwise it initialises and starts AdMob into
     * mAdMobLayout and posts nothing further.
     */
    private class CheckAdMobShowRunnable implements Runnable {
        /**
         * Stays false until setSetUpComplete, so start does nothing before then, for example when
         * onResume runs before setup has finished.
         */
        private boolean mSetUpComplete = false;

        private Handler mHandler;
        private Activity mActivity;
        private AdsPreferenceUtil mAdsPreferenceUtil;

        public CheckAdMobShowRunnable(Activity activity) {
            mActivity = activity;
            mHandler = new Handler(Looper.getMainLooper());
            mAdsPreferenceUtil = new AdsPreferenceUtil(mActivity);
        }

        @Override
        public void run() {
            if(!mAdsPreferenceUtil.isAdsHideInTime()) {
                AdMobUtil.getInstance().init(mActivity, mAdMobLayout, null);
                AdMobUtil.getInstance().startAdMob();
            } else {
                start();
            }
        }

        public void setSetUpComplete() {
            mSetUpComplete = true;
            start();
        }

        /**
         * Removing pending callbacks first keeps at most one run queued, however often start is
         * called. The delay is the time left until the hide time plus 100 ms, or just 100 ms once
         * that time has passed. For example, a hide time 5000 ms ahead gives 5100 ms, and one 3000
         * ms in the past gives 100 ms.
         */
        public void start() {
            if(mSetUpComplete) {
                mHandler.removeCallbacks(this);
                long wwork = mAdsPreferenceUtil.getHideTime() - Calendar.getInstance().getTimeInMillis();
                if(wwork > 0) {
                    wwork += 100;
                } else {
                    wwork = 100;
                }
                mHandler.postDelayed(this, wwork);
            }
        }
    }

    @Override
    protected LinearLayout getBackgroundLayout() {
        return mLinearLayout;
    }

    @Override
    protected Bitmap getBackgroundBitmap() {
        return mPreferenceDataUtil.getBackGroundImage();
    }

    private TextEditScreen mTextEditScreen;

    /**
     * Builds a quit dialog whose message lists, one bullet per line, each file that the editor
     * reports as not auto-saved; the list stays empty when no editor screen exists. Finish closes
     * at once and cancel does nothing. Save-all stops auto-save and force-saves, finishing only
     * when the listener's onStop is called.
     */
    @Override
    protected void onBackAtRoot() {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(this);
        ArrayList<String> noAutoSaveArray = new ArrayList<>();
        if(mTextEditScreen != null) {
            noAutoSaveArray = mTextEditScreen.getNoAutoSaveFileList();
        }

        String dialogMsg;
        dialogMsg = getString(R.string.end_dialog_msg);
        if(noAutoSaveArray.size() > 0) {
            dialogMsg += "\n\n";
            dialogMsg += getString(R.string.end_dialog_add_msg);
            dialogMsg += "\n\n";
            for(int ii = 0; ii < noAutoSaveArray.size(); ii++) {
                dialogMsg += "・";
                dialogMsg += noAutoSaveArray.get(ii);
                // No newline is added after the last name, so the message does not end with an
                // empty line.
                if(ii != (noAutoSaveArray.size() - 1)) {
                    dialogMsg += "\n";
                }
            }
        }

        dialog.create(getString(R.string.util_common_dialog_end_title), dialogMsg,
            getString(R.string.common_finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            },
            getString(R.string.util_common_cancel), new NonOnClickListener(),
            getString(R.string.common_all_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mTextEditScreen != null) {
                        mTextEditScreen.stopAutoSave();
                        mTextEditScreen.forceSave(new TextEditScreen.AutoSaveListener() {
                            @Override
                            public void onStart(int size) {
                            }
                            @Override
                            public void onProcess(int index, FileEx fileEx, boolean isSuccess) {
                            }
                            @Override
                            public void onStop() {
                                finish();
                            }
                        });
                    }
                }
            });
        // Every dismissal, whichever button closed the dialog, reapplies the status-bar preference
        // through onCloseDialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onCloseDialog();
            }
        });
        dialog.show();
    }

    @Override
    protected void setBackgroundBitmap(Bitmap bitmap) {
        mPreferenceDataUtil.setBackGroundImage(bitmap);
    }

    /**
     * Returns a fresh screen on each call and null for an unknown ID; picker IDs 11 and 12 both
     * yield a FileExploreScreen. Only SCREEN_ID_MAIN also records its screen in mTextEditScreen,
     * replacing any earlier one, and that is the screen the lifecycle methods later save and
     * resume.
     */
    @Override
    public BaseScreen getScreen(int screenID) {
        switch (screenID) {
            case SCREEN_ID_SETTING:
                return new SettingScreen();
            case SCREEN_ID_OSS:
                return new OssScreen();
            case SCREEN_ID_NON:
                return new NonScreen();
            case SCREEN_ID_MAIN:
                mTextEditScreen = new TextEditScreen();
                return mTextEditScreen;
            case SCREEN_ID_START_UP:
                return new CustomStartUpScreen();
            case SCREEN_ID_MENU_FILE:
                return new FileMenuScreen();
            case SCREEN_ID_MENU_SELECT_FILE:
                return new FileExploreScreen();
            case SCREEN_ID_MENU_SELECT_FOLDER:
                return new FileExploreScreen();
            case SCREEN_ID_MENU_SELECT_ENCODE:
                return new EncodeSelectScreen();
            case SCREEN_ID_MENU_EDIT:
                return new EditMenuScreen();
            case SCREEN_ID_MENU_TOOL:
                return new ToolListScreen();
            case SCREEN_ID_MENU_WINDOW:
                return new WindowListScreen();
            case SCREEN_ID_ADS_HIDE:
                return new AdsHideScreen();
            case SCREEN_ID_SETTING_TERM_OF_SERVICE:
                return new TermOfServiceScreen();
            case SCREEN_ID_SETTING_SHORT_CUT:
                return new ShortCutSettingScreen();
            case SCREEN_ID_SETTING_COLOR:
                return new ColorSettingScreen();
            case SCREEN_ID_SETTING_SPEECH:
                return new SpeechSettingScreen();
            case SCREEN_ID_SETTING_RESET:
                return new ResetSettingScreen();
        }

        return null;
    }

    // ステータスバー非表示
    public void hideStatusBar(boolean flag) {
        // From API 30 the insets controller hides the bar and lets a swipe reveal it, and nothing
        // changes if the controller is null. Older versions add or clear the fullscreen window
        // flag instead.
        final Window window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = window.getInsetsController();
            if(insetsController != null) {
                if (flag) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
                } else {
                    insetsController.show(WindowInsets.Type.statusBars());
                }
            }
        } else {
            if (flag) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Callback for the system pickers. Only one is held at a time, so a new request replaces any
     * callback still waiting.
     */
    public interface OnUriFile {
        void onSelectUriFile(Uri uri);
        void onSelectCancelFile();
    }

    private OnUriFile mOnUriFile;
    /**
     * Asks the system document picker for one openable text file; the result comes back through
     * onActivityResult under request code 65520.
     */
    public void requestOpenUriFile(OnUriFile onUriFile) {
        mOnUriFile = onUriFile;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");    // その文字列がMimeTypeとなる

        this.startActivityForResult(intent, 65520);
    }

    /**
     * Below Lollipop nothing is launched and the callback is not stored, so the caller receives
     * neither a selection nor a cancel.
     */
    public void requestSelectUriFolder(OnUriFile onUriFile) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mOnUriFile = onUriFile;

            // ACTION_OPEN_DOCUMENT_TREEは、フォルダを選択するので、フォルダ選択Activityが起動する
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            this.startActivityForResult(intent, 65520);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any result code other than RESULT_OK, including backing out of the picker, is reported
        // as a cancel.
        if(requestCode == 65520) {
            if(resultCode == Activity.RESULT_OK) {
                // This URI is a single file for requestOpenUriFile or a folder tree for
                // requestSelectUriFolder; both requests arrive here under the same code.
                Uri uri = resultData.getData();
                if(mOnUriFile != null) {
                    mOnUriFile.onSelectUriFile(uri);
                }
            } else {
                if(mOnUriFile != null) {
                    mOnUriFile.onSelectCancelFile();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }
    /**
     * Reapplies the stored status-bar preference once a dialog closes.
     */
    public void onCloseDialog() {
        hideStatusBar(mPreferenceDataUtil.isHideStatusBar());
    }

    @Override
    public ViewGroup onCreateContainerView() {
        rootView = findViewById(R.id.activity_main_root);
        return rootView;
    }

    @Override
    protected void onDestroy() {
        // Pending ad checks are cancelled first so the runnable cannot post again during teardown.
        // The ad-hide state is then re-verified before AdMob is destroyed.
        mCheckAdMobShowRunnable.mHandler.removeCallbacks(mCheckAdMobShowRunnable);

        // 広告非表示判定更新
        new AdsPreferenceUtil(this).verifyTime();

        AdMobUtil.destroy();

        super.onDestroy();
    }

    @Override
    public void onInit() {
        mMainActivity = this;

        // The layout must be set before any findViewById call, because both the root layout and
        // the ad layout come from it.
        setContentView(R.layout.main_activity);

        mLinearLayout = findViewById(R.id.activity_main_root);

        // Debug output is forced on only when MainConfig.TEST is true, and is not printed to a
        // file.
        Debug.FORCE_ENABLE = MainConfig.TEST;
        Debug.PRINT_FILE = false;

        // 設定
        mPreferenceDataUtil = new PreferenceDataUtil(this);

        mCheckAdMobShowRunnable = new CheckAdMobShowRunnable(this);

        mAdMobLayout = findViewById(R.id.activity_main_over_layout);

        // Calling the static nameOf once on a background thread loads and initialises the
        // HKKeyCodeMap class off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HKKeyCodeMap.nameOf(0);
            }
        }).start();
    }

    @Override
    public int onInitCreateScreenID() {
        // Returns the start-up screen until the terms are agreed and checkPermission returns 0 for
        // the permission list. Only then does it run setUpOKImp itself and open the editor
        // directly.
        if (!new PersonalizedManager(getApplicationContext()).isTermsOfServiceAgree()) {
            // 利用規約に同意していないため利用規約のScreenを表示
            return SCREEN_ID_START_UP;
        } else {
            // 利用規約には同意しているので、権限のチェック
            CustomPermissionAgree mCustomPermissionAgree = new CustomPermissionAgree(this, null, null);
            int retCode = mCustomPermissionAgree.checkPermission(mCustomPermissionAgree.getPermissionList());
            if (retCode != 0) {
                // 権限が揃っていないためスタートアップのScreenを表示
                return SCREEN_ID_START_UP;
            } else {
                setUpOKImp();
                return SCREEN_ID_MAIN;
            }
        }
    }

    @Override
    public void onInitEnd(int code) {
        // Runs the shared setup only when the code is non-zero.
        if(code != 0) {
            setUpOKImp();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent arriving while the activity runs is handed to the current editor screen. Its
        // data URI may be null, and nothing happens when no editor screen exists yet.
        super.onNewIntent(intent);

        if(intent != null) {
            Uri uri = intent.getData();
            if(mTextEditScreen != null) {
                mTextEditScreen.onNewFileLoad(uri);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When pause-save is on, auto-save is stopped and a forced save runs with no listener;
        // onResume starts auto-save again.
        AdMobUtil.getInstance().onPause();
        if(mTextEditScreen != null) {
            if (mPreferenceDataUtil.getPauseSave()) {
                mTextEditScreen.stopAutoSave();
                mTextEditScreen.forceSave(null);
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground. It reapplies the status-bar preference, resumes
        // AdMob, re-arms the ad check (which does nothing until setup completes) and restarts
        // auto-save.
        super.onResume();

        hideStatusBar(mPreferenceDataUtil.isHideStatusBar());

        AdMobUtil.getInstance().onResume();

        mCheckAdMobShowRunnable.start();

        if(mTextEditScreen != null) {
            mTextEditScreen.startAutoSave();
        }
    }

    @Override
    public void setupNG() {
        // Shown when setup fails; its single button closes the activity.
        UtilAlertDialog dialog = new UtilAlertDialog(this);
        dialog.create(R.string.util_common_dialog_permission_title,
            R.string.util_common_dialog_permission_msg, R.string.util_common_dialog_permission_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        dialog.show();
    }

    @Override
    public void setupOK() {
        // Replaces the top screen with the editor, handing on the start intent so that a file sent
        // at the first start is opened, before running the shared setup.
        getTopScreen().replace(SCREEN_ID_MAIN, getIntent());

        setUpOKImp();
    }

    @Override
    public void showEndDialog() {
        // Quit confirmation in which OK finishes the activity and cancel does nothing.
        UtilAlertDialog dialog = new UtilAlertDialog(this);
        dialog.create(R.string.dialog_end_title, R.string.dialog_end_msg, R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, R.string.common_cancel, new NonOnClickListener());
        dialog.show();
    }

    /**
     * Tears down the ads and re-arms the check, so ads return once the stored hide time passes;
     * before setup completes the re-arm does nothing.
     */
    public void stopAdMob() {
        AdMobUtil.destroy();

        mCheckAdMobShowRunnable.start();
    }
}
