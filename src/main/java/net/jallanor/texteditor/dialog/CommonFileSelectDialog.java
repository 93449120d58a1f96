/*
 * Builds the list rows for choosing a file from a settings folder. loadItems asks the preference
 * helper for a document-tree URI of this dialog's URI kind. With none it lists the plain folder
 * from getFolderPath; otherwise it lists the tree through DocumentFile. Both paths start with a
 * "none" row whose id is -1, then add one row per entry whose id is its index in the listing, and
 * they check the row whose name equals the stored file name for the current orientation.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

import net.jallanor.texteditor.util.PreferenceDataUtil;

public abstract class CommonFileSelectDialog extends CommonListDialog {


    /**
     * Orientation flag passed to getFileName to pick which stored file name marks the checked row.
     */
    private boolean mVertical;
    private PreferenceDataUtil.URI_KIND mUriKind;

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public CommonFileSelectDialog(Activity activity, PreferenceDataUtil preferenceDataUtil,
                                  PreferenceDataUtil.URI_KIND uriKind, boolean isVertical){
        super(activity, preferenceDataUtil);
        mUriKind = uriKind;
        mVertical = isVertical;
    }

    //---------------------------------------------------------------------------------------------
    //Private Methods
    //---------------------------------------------------------------------------------------------
    private void createDefaultFileList(String fileName, ArrayList<ItemData> items){
        String path = getFolderPath();
        int i;

        //
        // "<None>"を先頭に追加
        //
        i = -1;
        // An empty stored name means no file is chosen, so the none row is checked instead of any
        // file row.
        boolean normalSelect = fileName.length() == 0;
        items.add(new ItemData(i, normalSelect, getString(getEmptyMessageResId())) );

        File file = new File(path);
        File[] files = file.listFiles();
        // listFiles gives null when the path is not a readable directory, and the list then holds
        // only the none row.
        if (files == null){
            return;
        }

        for (i = 0; i<files.length ; i++) {
            String title = files[i].getName();
            // Exact, case-sensitive match against the stored name.
            boolean select = fileName.equals(title);
            items.add(new ItemData(i, select, title));
        }
    }

    private void createUriFileList(Uri uri, String fileName, ArrayList<ItemData> items){
        int i;

        //
        // "<None>"を先頭に追加
        //
        i = -1;
        boolean normalSelect = fileName.length() == 0;
        items.add(new ItemData(i, normalSelect, getString(getEmptyMessageResId())));

        DocumentFile folder = DocumentFile.fromTreeUri(getActivity(), uri);
        // fromTreeUri can give null; as with an empty folder, the list then has only the none row.
        if (folder == null){
            return;
        }
        DocumentFile[] files = folder.listFiles();
        if (files == null){
            return;
        }

        for (i = 0 ; i<files.length ; i++) {
            String title = files[i].getName();
            boolean select = fileName.equals(title);
            items.add(new ItemData(i, select, title));
        }
    }

    //---------------------------------------------------------------------------------------------
    //off: CommonListDialog
    //---------------------------------------------------------------------------------------------
    @Override
    protected void loadItems(ArrayList<ItemData> items) {


        // The stored name must not be null, since its length is read when the none row is built.
        String fileName = getFileName(mVertical);

        Uri uri = getPreferenceDataUtil().getSettingFileUriFolder(mUriKind);
        if (uri == null){
            createDefaultFileList(fileName, items);
        }else {
            createUriFileList(uri, fileName, items);
        }

    }

    //---------------------------------------------------------------------------------------------
    //Protected Abstract Methods
    //---------------------------------------------------------------------------------------------
    protected abstract String getFolderPath();
    protected abstract String getFileName(boolean isVertical);
    protected abstract int getEmptyMessageResId();

    //---------------------------------------------------------------------------------------------
    //Public Abstract Methods
    //---------------------------------------------------------------------------------------------
    public abstract void show(OnItemSelectListener listener);

    /**
     * Reads the preference again on each call, so it reports the branch loadItems would take at
     * that moment.
     */
    public boolean isUri(){
        Uri uri = getPreferenceDataUtil().getSettingFileUriFolder(mUriKind);
        return (uri != null);
    }

}
