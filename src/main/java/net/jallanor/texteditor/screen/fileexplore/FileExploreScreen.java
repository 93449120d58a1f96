/*
 * Shows a file and folder picker as an expandable tree whose top level holds fixed roots: the
 * local save folder, a user-picked document tree on API 21+, Google Drive on API 19+ and OneDrive.
 * mRootFileMenuItemData owns the tree, and createList flattens its open nodes into the adapter
 * list on every refresh. Tapping a folder fetches its listing through FileEx.getList and posts the
 * results to the main thread. A cloud root with no client starts a sign-in, and onActivityResult
 * sends the result back so the root node can be rebuilt. The footer buttons act on the selected
 * entry, and updateButton shows or hides them by entry type and mode flags.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.MainConfig;
import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.texteditor.dialog.NewFileDialog;
import net.jallanor.texteditor.screen.BaseMenuScreen;
import net.jallanor.texteditor.screen.args.ArgsEncode;
import net.jallanor.texteditor.screen.args.ArgsFileSelect;
import net.jallanor.texteditor.screen.popresult.PopResultSelectFile;
import net.jallanor.texteditor.screen.util.DriveUtil;
import net.jallanor.texteditor.screen.util.GoogleDriveUtil;
import net.jallanor.texteditor.screen.util.OneDriveUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.dialog.NonOnClickListener;

public class FileExploreScreen extends BaseMenuScreen {
    /**
     * Indent added per tree level. onCreate replaces the default with half the folder bitmap
     * width. A child's left padding is its parent's padding plus this value, so with a 48px bitmap
     * each level adds 24px and a grandchild of a root sits at 48px.
     */
    private int PADDING = 10;
    private ArgsFileSelect mArgsFileSelect;
    /**
     * Set for the SAVE modes; when true, sortFileList drops every non-folder entry from listings.
     */
    private boolean mFolderOnly = false; // ONLYfolderか
    private boolean mNoSelectFile = false; // ファイル選択不可か

    private ImageView mCreateFolderImageView;
    private ImageView mDeleteImageView;
    private ImageView mRenameImageView;
    private TextView mSelectTextView;

    private PreferenceDataUtil mPreferenceDataUtil;

    /**
     * Bound to the main looper so that listing results, which may arrive on another thread, change
     * the tree and the adapter only on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Hidden top node with no icon, header or FileEx. createList starts from its children, so it
     * is never shown itself. onLoadItemList, setUpGoogleDriveMenu and setUpOneDriveRoot maintain
     * its children.
     */
    private FileMenuItemData mRootFileMenuItemData = new FileMenuItemData(0, 0, "", null, null, 0, null);

    /**
     * Handles the Google sign-in result whatever the request or result code. It reads the account
     * from driveUtil, so it must run before onActivityResult clears that field. It then saves the
     * account and rebuilds and opens the Google Drive root.
     */
    private class GoogleDriveUtilOnActivityResultListener implements DriveUtil.DriveUtilOnActivityResultListener {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // GoogleDriveからサインインしたAccount名＋FileEx作成
            String account = ((GoogleDriveUtil) driveUtil).getAccountName();
            // アカウント名を保存
            mPreferenceDataUtil.setGoogleAccountName(account);
            // GoogleDriveのフォルダ作成
            setUpGoogleDriveMenu(true, true);
            // Returning true tells onActivityResult to skip its own request-code switch.
            return true;
        }
    }

    /**
     * Holds the sign-in helper started by selectMenuItem until its activity result arrives. It is
     * null when no sign-in is pending.
     */
    DriveUtil driveUtil = null;
    private GoogleDriveUtilOnActivityResultListener mGoogleDriveUtilOnActivityResultListener = new GoogleDriveUtilOnActivityResultListener();

    private OneDriveUtilOnActivityResultListener mOneDriveUtilOnActivityResultListener = new OneDriveUtilOnActivityResultListener();

    /**
     * Exchanges the authorization "code" extra for a token, but only on RESULT_OK with data. It
     * returns true in every case, so a cancelled sign-in is also treated as handled.
     */
    private class OneDriveUtilOnActivityResultListener implements DriveUtil.DriveUtilOnActivityResultListener {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // OK押下
            if (resultCode == Activity.RESULT_OK && data != null) {
                // トークン取得
                String code = data.getStringExtra("code");
                // Tokenを取得に行く。失敗したらエラー出す
                getOneDriveTokenStart(code);
            }
            return true;
        }
    }

    /**
     * Stores OneDrive account names and one client per account name. This screen only ever uses
     * the first stored account.
     */
    private OneDrivePreference mOneDrivePreference;

    @Override
    protected void setProgressVisible(final boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileExploreScreen.super.setProgressVisible(visible);
            }
        });
    }

    @Override
    protected boolean isSelectionHighlighted() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ドライブのサインインからの戻り
        boolean success = false;
        if (driveUtil != null) {
            success = driveUtil.onActivityResult(requestCode, resultCode, data);
            setProgressVisible(false);
            // Cleared so that a later, unrelated activity result is not sent to a finished sign-in
            // helper.
            driveUtil = null;
        }
        if (!success) {
            switch (requestCode) {
                // GoogleDriveのサインイン処理
                case 101:
                    if (resultCode == Activity.RESULT_OK) {
                        setUpGoogleDriveMenu(true, true);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Object data) {
        super.onCreate(data);

        // DataUtil作成
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.folder);
        mPreferenceDataUtil = new PreferenceDataUtil(getActivity());
        mOneDrivePreference = new OneDrivePreference(getActivity());
        PADDING = bmp.getWidth() / 2;

        if (data instanceof ArgsFileSelect) {
            ArgsFileSelect args = (ArgsFileSelect) data;
            mArgsFileSelect = args;
            switch (args.getFileMenuItem()) {
                case SAVE:
                case SAVE_AD_NAME:
                    mFolderOnly = true;
                    mNoSelectFile = true;
                    break;
                case EDIT_FOLDER:
                    mFolderOnly = false;
                    mNoSelectFile = true;
                    break;
                default:
                    break;
            }
        } else {
            Debug.Error("引数不正");
        }
    }

    @Override
    public void onItemLongSelect(int position, MenuItemData data) {
        FileMenuItemData menuData = (FileMenuItemData) data;
        // Uri系の削除処理
        FileEx fileEx = menuData.getFileEx();
        if (fileEx instanceof UriFileRoot) {
            menuData.clearChildFileList();
            ((UriFileRoot) fileEx).setDocumentFile(null);
            mPreferenceDataUtil.setUriFolder(null);

            CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
            dialog.create(R.string.screen_file_explore_uri_out_title,
                    R.string.screen_file_explore_uri_out_msg);
            dialog.show();

            updateList();
        }
        // GoogleDrive系の削除処理
        else if (fileEx instanceof GoogleDriveRoot) {
            if (((GoogleDriveRoot) fileEx).getClient() != null) {
                menuData.clearChildFileList();
                // アカウント名燃やす
                mPreferenceDataUtil.setGoogleAccountName("");

                // GoogleDriveフォルダ生成
                setUpGoogleDriveMenu(false, false);

                CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
                dialog.create(R.string.screen_file_explore_sign_out_title,
                        R.string.screen_file_explore_sign_out_msg);
                dialog.show();

                updateList();
            }
        }
        // OneDrive系の削除処理
        else if (fileEx instanceof OneDriveFileRoot) {
            if (((OneDriveFileRoot) fileEx).getOneDrive2Client() != null) {
                menuData.clearChildFileList();
                ArrayList<String> urls = mOneDrivePreference.loadAccount();
                // When no OneDrive account is stored, nothing happens and no dialog appears.
                if (urls.size() > 0) {
                    mOneDrivePreference.deleteAccount(urls.get(0));

                    // OneDriveフォルダ生成
                    setUpOneDriveRoot(null, "");

                    CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
                    dialog.create(R.string.screen_file_explore_sign_out_title,
                            R.string.screen_file_explore_sign_out_one_drive_msg);
                    dialog.show();

                    updateList();
                }
            }
        }
    }

    @Override
    public void onItemSelect(int position, MenuItemData data) {
        setSelectPosition(position);
        FileMenuItemData fileMenuItemData = (FileMenuItemData) data;
        selectMenuItem(fileMenuItemData);
    }

    @Override
    public View onLoadFooterView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.footer_folder_select_screen, null);

        mCreateFolderImageView = view.findViewById(R.id.footer_folder_select_screen_new_folder_imageView);
        mCreateFolderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured when the button is tapped. The folder is created inside this entry even
                // if the selection changes while the dialog is open. updateButton shows this
                // button only for folders, and only for connected roots.
                final FileMenuItemData menuItemData = (FileMenuItemData) FileExploreScreen.this.getSelectMenuItemData();
                NewFileDialog dialog = new NewFileDialog(getActivity(), FileExploreScreen.this.getPreferenceDataUtil());
                dialog.show(new NewFileDialog.OnNewFileListener() {
                    @Override
                    public void onNewFile(String fileName) {
                        // An empty name is ignored and no error is shown.
                        if (fileName.length() > 0) {
                            FileEx current = menuItemData.getFileEx();
                            current.createFolder(fileName, new OnFileExCreateListener() {
                                @Override
                                public void onFailed(FileEx mFileEx) {
                                    Debug.Develop("フォルダ作成失敗");
                                    FileExploreScreen.this.showResourceDialog(R.string.error_dialog_title, R.string.error_dialog_create_folder_error_msg);
                                }

                                @Override
                                public void onSuccess(FileEx mFileEx, FileEx newFileEx) {
                                    // Re-lists the folder that received the new child, so the new
                                    // folder appears in sorted position.
                                    updateFolderList(menuItemData);
                                }
                            });
                        }
                    }
                });
            }
        });
        mCreateFolderImageView.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());

        mDeleteImageView = view.findViewById(R.id.footer_folder_select_screen_delete_imageView);
        mDeleteImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks for confirmation first. The delete runs only from the OK listener; cancel
                // does nothing.
                CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
                dialog.create(R.string.dialog_delete_title, R.string.dialog_delete_msg, R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner is hidden again by updateList, which runs on failure
                                // directly and on success through updateFolderList.
                                setProgressVisible(true);
                                final FileMenuItemData fileMenuItemData = (FileMenuItemData) FileExploreScreen.this
                                        .getSelectMenuItemData();
                                FileEx FileEx = fileMenuItemData.getFileEx();
                                FileEx.delete(new OnFileExListener() {
                                    @Override
                                    public void onFailed(FileEx fileEx) {
                                        updateList();
                                        FileExploreScreen.this.showResourceDialog(R.string.error_dialog_title, R.string.error_dialog_delete_folder_error_msg);
                                    }

                                    @Override
                                    public void onSuccess(FileEx fileEx) {
                                        FileMenuItemData parent = fileMenuItemData.getParent();
                                        if (parent != null) {
                                            // Reloads the parent so the deleted entry disappears.
                                            // Only roots have a null parent, and the delete button
                                            // is hidden for roots.
                                            updateFolderList(parent);
                                        }
                                    }
                                });
                            }
                        }, R.string.common_cancel, new NonOnClickListener());
                dialog.show();
            }
        });
        mDeleteImageView.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());

        mRenameImageView = view.findViewById(R.id.footer_folder_select_screen_rename_imageView);
        mRenameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FileMenuItemData fileMenuItemData = (FileMenuItemData) FileExploreScreen.this
                        .getSelectMenuItemData();
                final FileEx fileEx = fileMenuItemData.getFileEx();
                // Roots are never renamed. This guards the click even though updateButton already
                // hides the button for roots.
                if (!isRootFileEx(fileEx)) {
                    NewFileDialog dialog = new NewFileDialog(getActivity(), FileExploreScreen.this.getPreferenceDataUtil());
                    dialog.show(new NewFileDialog.OnNewFileListener() {
                        @Override
                        public void onNewFile(String fileName) {
                            setProgressVisible(true);
                            fileEx.rename(fileName, new OnFileExListener() {
                                @Override
                                public void onFailed(FileEx fileEx) {
                                    updateList();
                                    FileExploreScreen.this.showResourceDialog(R.string.error_dialog_title, R.string.error_dialog_rename_file_error_msg);
                                }

                                @Override
                                public void onSuccess(FileEx fileEx) {
                                    FileMenuItemData parent = fileMenuItemData.getParent();
                                    if (parent != null) {
                                        updateFolderList(parent);
                                    }
                                }
                            });
                        }
                    }, fileEx.getName());

                }
            }
        });
        mRenameImageView.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());

        mSelectTextView = view.findViewById(R.id.footer_folder_select_screen_done_textView);
        mSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the selected entry to the previous screen, together with the mode that
                // opened this screen.
                BaseMenuScreen.MenuItemData menuItem = FileExploreScreen.this.getSelectMenuItemData();
                if (menuItem instanceof FileMenuItemData) {
                    FileMenuItemData fileMenuItemData = (FileMenuItemData) menuItem;
                    FileEx fileEx = fileMenuItemData.getFileEx();
                    pop(new PopResultSelectFile(FileExploreScreen.this, mArgsFileSelect.getFileMenuItem(), fileEx));
                } else {
                    Debug.Error("クラス未定はおかしい");
                }
            }
        });
        mSelectTextView.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());

        // Builds a throwaway local root only to give updateButton a starting state before any row
        // is selected.
        String saveFolderName = getPreferenceDataUtil().getSaveFileFolderPathName();
        LocalFileRoot localFileRoot = new LocalFileRoot(getActivity(), saveFolderName);
        updateButton(localFileRoot);

        return view;
    }

    @Override
    public void onLoadItemList(ArrayList<MenuItemData> itemDataList) {
        // 内部フォルダメニューの追加
        String saveFolderName = getPreferenceDataUtil().getSaveFileFolderPathName();
        FileEx rootFileEx = new LocalFileRoot(getActivity(), saveFolderName);
        String folderName = getString(R.string.dialog_folder_inner_name);
        FileMenuItemData fileMenuItemData = new FileMenuItemData(0, R.mipmap.folder, folderName, null, rootFileEx, 0, null);
        mRootFileMenuItemData.addChildFileList(fileMenuItemData);

        // 外部フォルダメニューの追加
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri uriFolderUri = getPreferenceDataUtil().getUriFolder();
            String uriFolderName = getString(R.string.dialog_folder_uri_name);

            DocumentFile docUriFolderDocumentFile = null;
            // With no stored URI, the root gets a null DocumentFile, which selectMenuItem treats
            // as a request to ask the user to pick a folder.
            if (uriFolderUri != null) {
                docUriFolderDocumentFile = DocumentFile.fromTreeUri(getActivity(), uriFolderUri);
            }
            FileEx uriFolderEx = new UriFileRoot(getActivity(), docUriFolderDocumentFile);
            FileMenuItemData uriFolderFileMenuItemData = new FileMenuItemData(0, R.mipmap.folder, uriFolderName, null,
                    uriFolderEx, 0, null);
            mRootFileMenuItemData.addChildFileList(uriFolderFileMenuItemData);
        }

        // GoogleDriveフォルダ生成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String account = mPreferenceDataUtil.getGoogleAccountName();
            GoogleDriveRoot fileEx;
            // An empty saved account gives a root without a client. Tapping that root starts the
            // Google sign-in.
            if (account.isEmpty()) {
                fileEx = new GoogleDriveRoot(getActivity(), null);
            } else {
                GoogleDriveClient client = new GoogleDriveClient(getActivity(), account, MainConfig.PACKAGE_NAME);
                fileEx = new GoogleDriveRoot(getActivity(), client);
            }
            String googleDriveFolderName = getString(R.string.dialog_folder_google_drive_name);
            fileMenuItemData = new FileMenuItemData(0, R.mipmap.folder, googleDriveFolderName, null, fileEx, 0, null);
            mRootFileMenuItemData.addChildFileList(fileMenuItemData);
        }

        // OneDriveフォルダ生成
        ArrayList<String> urls = mOneDrivePreference.loadAccount();
        final String mail;
        OneDriveClient client = null;
        if (urls.size() > 0) {
            mail = urls.get(0);
            client = mOneDrivePreference.loadOneDriveClientFromPreference(mail);
        } else {
            mail = null;
        }
        FileEx fileEx = new OneDriveFileRoot(getActivity(), client, mail);
        String oneDriveFolderName = getString(R.string.dialog_folder_one_drive_name);
        fileMenuItemData = new FileMenuItemData(0, R.mipmap.folder, oneDriveFolderName, null, fileEx, 0, null);
        mRootFileMenuItemData.addChildFileList(fileMenuItemData);

        // リスト一覧に追加
        createList(0, mRootFileMenuItemData, itemDataList);
    }

    @Override
    public String onLoadTitle() {
        // タイトル
        switch (mArgsFileSelect.getFileMenuItem()) {
            case SAVE:
            case SAVE_AD_NAME:
                return getString(R.string.screen_folder_select_title);
            case EDIT_FOLDER:
                return getString(R.string.screen_edit_title);
            default:
                break;
        }

        return getString(R.string.screen_file_select_title);
    }


    /**
     * リストの作成
     *
     * @param depth    深さ
     * @param fileMenu ファイルメニュー
     * @param list     アイテムリスト
     */
    private void createList(int depth, FileMenuItemData fileMenu, ArrayList<MenuItemData> list) {
        ArrayList<FileMenuItemData> childFileList = fileMenu.getChildFileList();
        for (int i = 0; i < childFileList.size(); i++) {
            FileMenuItemData childData = childFileList.get(i);
            list.add(childData);
            // 展開されているなら再帰
            if (childData.isOpenFolder()) {
                createList(depth + 1, childData, list);
            }
        }
    }

    /**
     * OneDriveのトークン取得開始
     */
    private void getOneDriveTokenStart(String code) {
        OneDriveClient.getToken(code, new OneDriveClient.OnGetTokenListener() {
            @Override
            public void onFailed() {
                Debug.Error("getOneDriveTokenStart onFailed");
                showResourceDialog(R.string.util_common_dialog_error_title, R.string.error_dialog_auth_error_msg);
            }

            @Override
            public void onSuccess(OneDriveClient client) {
                // User認証情報を処理する
                client.getMeInfo(new OneDriveClient.OnGetMeInfoListener() {
                    @Override
                    public void onFailed() {
                        Debug.Develop("プロフィール取得失敗");
                        showResourceDialog(R.string.util_common_dialog_error_title, R.string.error_dialog_auth_error_msg);
                    }

                    @Override
                    public void onSuccess(OneDriveUserInfo info) {
                        String mailAddress = info.getUserPrincipalName();
                        mOneDrivePreference.saveAccount(mailAddress);
                        mOneDrivePreference.saveOneDriveClientToPreference(client, mailAddress);
                        // OneDriveフォルダ生成
                        setUpOneDriveRoot(client, mailAddress);
                    }
                });
            }
        });
    }

    /**
     * 選択されたファイル・フォルダがルートかどうか
     */
    private boolean isRootFileEx(FileEx fileEx) {
        if (fileEx instanceof LocalFileRoot || fileEx instanceof UriFileRoot || fileEx instanceof GoogleDriveRoot
                || fileEx instanceof OneDriveFileRoot) {
            return true;
        }
        return false;
    }

    /**
     * アイテムの選択
     *
     * @param fileMenuItemData ファイルメニューアイテムデータ
     */
    private void selectMenuItem(final FileMenuItemData fileMenuItemData) {
        FileEx fileEx = fileMenuItemData.getFileEx();

        updateButton(fileEx);

        // uri選択かどうかを判断する
        if (fileEx instanceof UriFileRoot) {
            UriFileRoot uriFileRoot = (UriFileRoot) fileEx;
            DocumentFile documentFile = uriFileRoot.getDocumentFile();
            // URIがない場合、Uri取得処理
            if (documentFile == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((MainActivity) getActivity()).requestSelectUriFolder(new MainActivity.OnUriFile() {
                        @Override
                        public void onSelectUriFile(Uri uri) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Takes a persistable read/write grant, so that the URI saved
                                // below can still be used after the app restarts.
                                getActivity().getContentResolver().takePersistableUriPermission(uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            DocumentFile documentFile = DocumentFile
                                    .fromTreeUri(FileExploreScreen.this.getActivity(), uri);

                            uriFileRoot.setDocumentFile(documentFile);
                            FileExploreScreen.this.mPreferenceDataUtil.setUriFolder(uri);
                            // Re-enters selectMenuItem through the rebuild. The DocumentFile is
                            // now set, so this time the folder opens instead of asking again.
                            FileExploreScreen.this.updateListAndOpenFolder(fileMenuItemData);
                        }

                        @Override
                        public void onSelectCancelFile() {

                        }
                    });
                }
                // Returns even when the picker could not be requested, so an unconnected URI root
                // is never listed.
                return;
            }
        } else if (fileEx instanceof GoogleDriveRoot) {
            if (((GoogleDriveRoot) fileEx).getClient() == null) {
                GoogleDriveUtil googleDriveUtil = new GoogleDriveUtil(getActivity());
                googleDriveUtil.setDriveUtilOnActivityResultListener(mGoogleDriveUtilOnActivityResultListener);
                // Stored so that onActivityResult can send the sign-in result to this helper.
                driveUtil = googleDriveUtil;
                googleDriveUtil.signIn();
                return;
            }
        } else if (fileEx instanceof OneDriveFileRoot) {
            if (((OneDriveFileRoot) fileEx).getOneDrive2Client() == null) {
                OneDriveUtil oneDriveUtil = new OneDriveUtil(getActivity());
                oneDriveUtil.setDriveUtilOnActivityResultListener(mOneDriveUtilOnActivityResultListener);
                driveUtil = oneDriveUtil;
                oneDriveUtil.signIn();
                return;
            }
        }

        // The spinner is hidden by updateList in both branches, including after an asynchronous
        // listing.
        if (fileEx.isFolder()) {
            setProgressVisible(true);

            // 展開されている場合、リストをクリア
            if (fileMenuItemData.isOpenFolder()) {
                fileMenuItemData.clearChildFileList();
                fileMenuItemData.changeOpenFolder(false);
                updateList();
            } else {
                updateFolderList(fileMenuItemData);
            }
        } else {

            PopResultSelectFile popResultSelectFile = new PopResultSelectFile(FileExploreScreen.this,
                    mArgsFileSelect.getFileMenuItem(), fileMenuItemData.getFileEx());
            // The encoding screen receives the pick result, so it can forward it once an encoding
            // is chosen.
            if (mArgsFileSelect.getEncode()) {
                replace(MainActivity.SCREEN_ID_MENU_SELECT_ENCODE, new ArgsEncode(mArgsFileSelect.getFileMenuItem(), popResultSelectFile));
            } else {
                if (!mNoSelectFile) { // ファイル選択できるパターン
                    pop(popResultSelectFile);
                } else {
                    refreshAdapter();
                }
            }
        }
    }

    /**
     * GoogleDriveのフォルダ作成
     *
     * @param isGoogleAccount 保存済みアカウントでクライアントを作るか
     * @param open            作成後にフォルダを開くか
     */
    private void setUpGoogleDriveMenu(boolean isGoogleAccount, boolean open) {
        ArrayList<FileMenuItemData> childList = mRootFileMenuItemData.getChildFileList();
        // GoogleDriveのフォルダがあれば、一度削除する

        int addIndex = -1;
        for (int index = 0; index < childList.size(); index++) {
            FileMenuItemData data = childList.get(index);
            if (data.getFileEx() instanceof GoogleDriveRoot) {
                addIndex = index;
                // Breaking right after the removal keeps addIndex pointing at the freed slot for
                // the reinsert.
                childList.remove(index);
                break;
            }
        }

        GoogleDriveClient client = null;
        if (isGoogleAccount) {
            String account = mPreferenceDataUtil.getGoogleAccountName();
            if (account.isEmpty()) {
                Debug.Develop("アカウントなし");
            }
            client = new GoogleDriveClient(getActivity(), account, MainConfig.PACKAGE_NAME);
        }
        String googleDriveFolderName = getString(R.string.dialog_folder_google_drive_name);
        FileEx fileEx = new GoogleDriveRoot(getActivity(), client);
        FileMenuItemData fileMenuItemData = new FileMenuItemData(0, R.mipmap.folder, googleDriveFolderName, null, fileEx,
                0, null);
        if (addIndex != -1) {
            mRootFileMenuItemData.addChildFileList(addIndex, fileMenuItemData);
        } else {
            mRootFileMenuItemData.addChildFileList(fileMenuItemData);
        }

        if (open) {
            updateListAndOpenFolder(fileMenuItemData);
        } else {
            updateList();
        }
    }

    /**
     * OneDrive用Menuの作成
     *
     * @param client OneDriveクライアント（未サインインならnull）
     * @param mail   アカウント名
     */
    private void setUpOneDriveRoot(OneDriveClient client, String mail) {
        FileEx fileEx = new OneDriveFileRoot(getActivity(), client, mail);
        ArrayList<FileMenuItemData> childList = mRootFileMenuItemData.getChildFileList();
        // OneDriveのフォルダがあれば、一度削除する
        int addIndex = -1;
        for (int index = 0; index < childList.size(); index++) {
            FileMenuItemData data = childList.get(index);
            if (data.getFileEx() instanceof OneDriveFileRoot) {
                addIndex = index;
                childList.remove(index);
                break;
            }
        }
        String oneDriveFolderName = getString(R.string.dialog_folder_one_drive_name);
        FileMenuItemData fileMenuItemData = new FileMenuItemData(0, R.mipmap.folder, oneDriveFolderName, null, fileEx,
                0, null);
        if (addIndex != -1) {
            mRootFileMenuItemData.addChildFileList(addIndex, fileMenuItemData);
        } else {
            mRootFileMenuItemData.addChildFileList(fileMenuItemData);
        }
        if (client != null) {
            // アカウントがある場合は表示
            updateListAndOpenFolder(fileMenuItemData);
        } else {
            updateList();
        }
    }

    /**
     * ファイルリストをソートして、[フォルダ][ファイル]の並びに変える
     *
     * @param fileList ファイルリスト
     * @return ソート済みリスト
     */
    private ArrayList<FileEx> sortFileList(ArrayList<FileEx> fileList) {
        ArrayList<FileEx> result = new ArrayList<>();
        ArrayList<FileEx> textFileList = new ArrayList<>();
        ArrayList<FileEx> folderList = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            FileEx tempFileEx = fileList.get(i);
            if (tempFileEx.isFolder()) {
                folderList.add(tempFileEx);
            } else if (!mFolderOnly) {
                textFileList.add(tempFileEx);
            }
        }
        Collections.sort(folderList, new FileExComparator());
        Collections.sort(textFileList, new FileExComparator());
        for (int i = 0; i < folderList.size(); i++) {
            result.add(folderList.get(i));
        }
        for (int i = 0; i < textFileList.size(); i++) {
            result.add(textFileList.get(i));
        }
        return result;
    }

    /**
     * ボタン状態の更新
     */
    private void updateButton(FileEx fileEx) {
        // ルートファイルは削除、リネームそのものがない
        if (isRootFileEx(fileEx)) {
            mDeleteImageView.setVisibility(View.INVISIBLE);
            mRenameImageView.setVisibility(View.INVISIBLE);
        } else {
            mDeleteImageView.setVisibility(View.VISIBLE);
            mRenameImageView.setVisibility(View.VISIBLE);
        }

        // ボタンの状態
        if (fileEx.isFolder()) {
            // 新規フォルダボタン
            boolean okCreateFolder = true;
            if (isRootFileEx(fileEx)) {
                if (fileEx instanceof UriFileRoot) {
                    UriFileRoot uriFileRoot = (UriFileRoot) fileEx;
                    if (uriFileRoot.getDocumentFile() == null) {
                        okCreateFolder = false;
                    }
                } else if (fileEx instanceof GoogleDriveRoot) {
                    GoogleDriveRoot googleDriveRoot = (GoogleDriveRoot) fileEx;
                    if (googleDriveRoot.getClient() == null) {
                        okCreateFolder = false;
                    }
                } else if (fileEx instanceof OneDriveFileRoot) {
                    OneDriveFileRoot oneDriveFileRoot = (OneDriveFileRoot) fileEx;
                    if (oneDriveFileRoot.getOneDrive2Client() == null) {
                        okCreateFolder = false;
                    }
                }
            }
            if (okCreateFolder) {
                mCreateFolderImageView.setVisibility(View.VISIBLE);
                if (mFolderOnly) {
                    mSelectTextView.setVisibility(View.VISIBLE);
                } else {
                    mSelectTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                mCreateFolderImageView.setVisibility(View.INVISIBLE);
                mSelectTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            mCreateFolderImageView.setVisibility(View.INVISIBLE);
            // [モードによって変化]
            if (mNoSelectFile) {
                mSelectTextView.setVisibility(View.INVISIBLE);
            } else {
                if (mFolderOnly) {
                    mSelectTextView.setVisibility(View.INVISIBLE);
                } else {
                    mSelectTextView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * フォルダ内のリストを参照
     */
    final void updateFolderList(FileMenuItemData fileMenuItemData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fileMenuItemData.clearChildFileList();
            }
        });

        FileEx rootFileEx = fileMenuItemData.getFileEx();
        rootFileEx.getList(new OnFileExGetListListener() {
            @Override
            public void onFileExGetListFailed(FileEx fileEx) {
                Debug.Develop("フォルダのリスト取得失敗");
                FileExploreScreen.this.updateList();
                FileExploreScreen.this.showResourceDialog(R.string.error_dialog_title, R.string.error_dialog_get_file_list_error_msg);
            }

            @Override
            public void onFileExGetListAuthFailed(FileEx fileEx, UserRecoverableAuthIOException authIOException) {
                // Google Drive needs the user to re-authorize. Its recovery intent is launched
                // with request code 101, and onActivityResult reopens the root when the user
                // finishes.
                final Intent intent = authIOException.getIntent();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileExploreScreen.this.getActivity().startActivityForResult(intent, 101);
                    }
                });
            }

            @Override
            public void onFileExGetListSuccess(FileEx fileEx, final ArrayList<FileEx> fileList) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<FileEx> newFileExList = sortFileList(fileList);

                        // 一覧情報を変更
                        for (int i = 0; i < newFileExList.size(); i++) {
                            FileEx tempFileEx = newFileExList.get(i);
                            int icon = R.mipmap.file;
                            if (tempFileEx.isFolder()) {
                                icon = R.mipmap.folder;
                            }
                            // Example: under a root with id 0 and padding 0, children get id 1 and
                            // padding PADDING, and their children get id 2 and padding 2*PADDING.
                            fileMenuItemData.addChildFileList(new FileMenuItemData(fileMenuItemData.getID() + 1, icon, tempFileEx.getName(),
                                    null, tempFileEx, fileMenuItemData.getLeftPadding() + PADDING, fileMenuItemData));
                        }

                        // 開く
                        fileMenuItemData.changeOpenFolder(true);

                        FileExploreScreen.this.updateList();
                    }
                });
            }
        });
    }

    /**
     * リストの更新
     */
    private void updateList() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MenuItemData> itemDataList = FileExploreScreen.this.getItemDataList();
                itemDataList.clear();
                FileExploreScreen.this.createList(0, mRootFileMenuItemData, itemDataList);
                FileExploreScreen.this.refreshAdapter();

                int position = FileExploreScreen.this.getSelectPosition();
                ArrayList<MenuItemData> itemList = FileExploreScreen.this.getItemDataList();
                if (position < itemList.size()) {
                    MenuItemData menuItemData = itemList.get(position);
                    FileMenuItemData fileMenuItemData = (FileMenuItemData) menuItemData;
                    FileEx fileEx = fileMenuItemData.getFileEx();
                    if (fileEx != null) {
                        updateButton(fileEx);
                    }
                }

                FileExploreScreen.this.setProgressVisible(false);
            }
        });
    }

    /**
     * リストの更新（開く）
     *
     * @param fileMenuItemData ファイルメニューアイテムデータ
     */
    private void updateListAndOpenFolder(final FileMenuItemData fileMenuItemData) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MenuItemData> itemDataList = FileExploreScreen.this.getItemDataList();
                itemDataList.clear();
                FileExploreScreen.this.createList(0, mRootFileMenuItemData, itemDataList);

                FileExploreScreen.this.selectMenuItem(fileMenuItemData);

                FileExploreScreen.this.refreshAdapter();
            }
        });
    }

    /**
     * Tree node for one FileEx. It keeps its children, an open flag and a link to its parent,
     * which is null for roots. getChildFileList returns the live list, and the setUp methods edit
     * it directly.
     */
    protected class FileMenuItemData extends BaseMenuScreen.MenuItemData {
        private boolean mIsOpenFolder = false;
        private ArrayList<FileMenuItemData> mChildFileList = new ArrayList<>();
        private FileEx mFileEx;
        private FileMenuItemData mParentFileMenuItemData;

        public FileMenuItemData(int id, int iconID, String headerString, Object itemString, FileEx fileEx,
                                int paddingWidth, FileMenuItemData parentFileMenuItemData) {
            super(id, iconID, true, headerString, null, itemString);
            mFileEx = fileEx;
            mParentFileMenuItemData = parentFileMenuItemData;
            setLeftPadding(paddingWidth);
        }

        public void addChildFileList(FileMenuItemData fileMenuItemData) {
            mChildFileList.add(fileMenuItemData);
        }

        public void changeOpenFolder(boolean bool) {
            mIsOpenFolder = bool;
        }

        public void clearChildFileList() {
            mChildFileList.clear();
        }

        public ArrayList<FileMenuItemData> getChildFileList() {
            return mChildFileList;
        }

        public FileEx getFileEx() {
            return mFileEx;
        }

        public FileMenuItemData getParent() {
            return mParentFileMenuItemData;
        }

        public boolean isOpenFolder() {
            return mIsOpenFolder;
        }

        public void setChildFileList(ArrayList<FileMenuItemData> childFileList) {
            mChildFileList = childFileList;
        }

        public void setFileEx(FileEx fileEx) {
            mFileEx = fileEx;
        }

        public void addChildFileList(int i, FileMenuItemData fileMenuItemData) {
            mChildFileList.add(i, fileMenuItemData);
        }
    }

    /**
     * ファイル比較クラス
     */
    public class FileExComparator implements Comparator<FileEx> {
        @Override
        public int compare(FileEx o1, FileEx o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
