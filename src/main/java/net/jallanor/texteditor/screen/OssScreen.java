/*
 * Lists open-source license entries from a fixed array. Each item shows the library name with its
 * license name as the summary and carries its LicenseData as the extra. Picking an item opens that
 * entry's URL through Functions.startUrl and shows an error dialog when no app can handle it.
 */
package net.jallanor.texteditor.screen;

import android.content.ActivityNotFoundException;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.util.util.Functions;

/**
 * OssScreen <br>
 */
public class OssScreen extends BaseMenuScreen {
    /**
     * The array holds one entry; item IDs follow array indexes, so a new entry here becomes a new
     * item.
     */
    private LicenseData[] mLicenseDataList = {
        new LicenseData(
                "Drive API Client Library for Java",
                "Apache 2.0 License.",
                "https://www.apache.org/licenses/LICENSE-2.0"
        )
    };

    /** ライセンスデータ */
    private class LicenseData {
        private String mJar;
        private String mLicense;
        private String mUrl;

        /**
         * ライセンスのデータ
         * @param mJar JAR名
         * @param mLicense ライセンス名
         * @param mUrl URL
         */
        public LicenseData(String mJar, String mLicense, String mUrl) {
            this.mJar = mJar;
            this.mLicense = mLicense;
            this.mUrl = mUrl;
        }

        public String getJar() {
            return mJar;
        }

        public String getLicense() {
            return mLicense;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    @Override
    public void onItemSelect(final int position, final MenuItemData item) {
        // This cast works because onLoadItemList stores a LicenseData as every item's extra.
        LicenseData data = (LicenseData) item.getExtra();
        Functions f = new Functions(getActivity());
        try {
            f.startUrl(data.getUrl());
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showErrorDialog(R.string.error_dialog_start_no_app);
        }
    }

    @Override
    public void onLoadItemList(final ArrayList<MenuItemData> menuItems) {
        for (int i = 0; i < mLicenseDataList.length; ++i) {
            // The ID is the array index, the title is the library name, and the extra is the whole
            // LicenseData.
            MenuItemData data = new MenuItemData(i, mLicenseDataList[i].getJar(), mLicenseDataList[i]);
            data.setSummary(mLicenseDataList[i].getLicense());
            menuItems.add(data);
        }
    }

    @Override
    public String onLoadTitle() {
        return getString(R.string.screen_oss_title);
    }
}
