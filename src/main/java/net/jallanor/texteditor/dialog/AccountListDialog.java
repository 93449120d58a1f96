/*
 * Lists the device's Google-type accounts by name in the shared list dialog. show fetches the
 * accounts first and then hands off to CommonListDialog.show, which calls loadItems to turn that
 * array into rows, so the array must be loaded before loadItems runs.
 */
package net.jallanor.texteditor.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.util.ArrayList;

import net.jallanor.texteditor.R;

public class AccountListDialog extends CommonListDialog {

    private Account[] mAccountArray;

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public AccountListDialog(Activity activity) {
        // Passes null for the preference helper because nothing here reads it.
        super(activity, null);
    }

    //---------------------------------------------------------------------------------------------
    //off: CommonListDialog
    //---------------------------------------------------------------------------------------------
    @Override
    protected void loadItems(ArrayList<ItemData> items){
        // Each row's id is its index in the account array, and no row starts checked. No extra
        // rows are added, so the position reported on a tap matches that index too.
        for (int i=0 ; i<mAccountArray.length ; i++){
            items.add(new ItemData(i, false, mAccountArray[i].name));
        }
    }

    //---------------------------------------------------------------------------------------------
    //Public Methods
    //---------------------------------------------------------------------------------------------
    public boolean show(OnItemSelectListener listener){
        AccountManager accountManager = AccountManager.get(getActivity());
        mAccountArray = accountManager.getAccountsByType("com.google");
        // Returns false without building a dialog when no account of this type exists, so the
        // caller can react instead of showing an empty list.
        if ((mAccountArray == null) || (mAccountArray.length == 0)){
            return false;
        }
        super.show(R.string.account_dialog_title, listener);
        return true;
    }

}
