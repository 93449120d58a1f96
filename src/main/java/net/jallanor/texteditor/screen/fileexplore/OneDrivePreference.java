/*
 * Stores OneDrive credentials per account and the list of known accounts in SharedPreferences.
 * Each account's access token, refresh token and user ID live in their own preference file, named
 * by a prefix plus the account name. The account list is a JSON array string in one shared file.
 * loadOneDriveClientFromPreference rebuilds a client from the refresh token and user ID only, so
 * the stored access token is not put into it.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class OneDrivePreference
{
	/** 保存先（アカウント名が入る） */
	private static final String SAVE_FILE_NAME_PREFIX = "ms_access_toke";
	/**
	 * Single preference file that holds the account list for all accounts.
	 */
	private static final String SAVE_FILE_NAME_ACCOUNT = "ms_access_account";
	
	/** リフレッシュトークンのキー */
	private static final String KEY_REFRESH_TOKEN = "refreshtoken";
	
	/** アクセストークンのキー */
	private static final String KEY_ACCESS_TOKEN = "accesstoken";
	
	/** ユーザーIDのキー */
	private static final String KEY_USER_ID = "userid";
	
	/** アカウントリストのキー */
	private static final String KEY_ACCOUNT_LIST = "account_list";
	
	private Context mContext;
	
	public OneDrivePreference(Context context)
	{
		mContext = context;
	}
	
	/**
	 * トークンとユーザーIDの保存
	 */
	public void saveOneDriveClientToPreference(OneDriveClient client, String account)
	{
		// The file name is the prefix followed directly by the account, so account "work" uses
		// "ms_access_tokework".
		SharedPreferences pref = mContext.getSharedPreferences(SAVE_FILE_NAME_PREFIX + account,
			Context.MODE_PRIVATE);
		
		// 編集モード
		SharedPreferences.Editor edit = pref.edit();
		// 書き込み
		edit.putString(KEY_ACCESS_TOKEN, client.getAccessToken());
		edit.putString(KEY_REFRESH_TOKEN, client.getRefreshToken());
		edit.putString(KEY_USER_ID, client.getUserID());
		
		// commit writes synchronously before returning; its boolean result is ignored.
		edit.commit();
	}
	
	/**
	 * プリファレンスからアクセストークンを取得する
	 */
	public String getAccessTokenFromPreference(String name)
	{
		SharedPreferences pref = mContext.getSharedPreferences(SAVE_FILE_NAME_PREFIX + name,
			Context.MODE_PRIVATE);
		
		// Returns an empty string, never null, when nothing was saved for this account.
		String token = pref.getString(KEY_ACCESS_TOKEN, "");
		
		return token;
	}
	
	/**
	 * プリファレンスからリフレッシュトークンを取得する
	 */
	public String getRefreshTokenFromPreference(String name)
	{
		SharedPreferences pref = mContext.getSharedPreferences(SAVE_FILE_NAME_PREFIX + name,
			Context.MODE_PRIVATE);
		
		String token = pref.getString(KEY_REFRESH_TOKEN, "");
		
		return token;
	}
	
	/**
	 * プリファレンスからユーザーIDを取得する
	 */
	public String getUserID(String name)
	{
		SharedPreferences pref = mContext.getSharedPreferences(SAVE_FILE_NAME_PREFIX + name,
			Context.MODE_PRIVATE);
		
		String id = pref.getString(KEY_USER_ID, "");
		
		return id;
	}
	
	/**
	 * データクラスに読み込む
	 */
	public OneDriveClient loadOneDriveClientFromPreference(String name)
	{
		String refreshToken = getRefreshTokenFromPreference(name);
		
		String userID = getUserID(name);
		
		// Only the refresh token and user ID are set; the access token is not loaded here.
		OneDriveClient clientC = new OneDriveClient();
		clientC.setRefreshToken(refreshToken);
		clientC.setUserID(userID);
		return clientC;
	}
	
	/**
	 * アカウントの保存
	 */
	public void saveAccount(String newAccount)
	{
		// Duplicates are checked with equals, so names that differ only in case are stored
		// separately, and new accounts are appended at the end.
		ArrayList<String> accountList = loadAccount();
		
		boolean found = false;
		for(int i = 0; i < accountList.size(); i++)
		{
			String account = accountList.get(i);
			if(account.equals(newAccount))
			{
				found = true;
				break;
			}
		}
		
		// 登録されていないときのみ登録する
		if(found == false)
		{
			accountList.add(newAccount);
			
			// The list is rewritten only when something changed.
			saveAccountImp(accountList);
		}
	}

	private void saveAccountImp(ArrayList<String> accountList)
	{
		JSONArray jsonArray = new JSONArray();
		for(int i = 0; i < accountList.size(); i++)
		{
			String account = accountList.get(i);
			jsonArray.put(account);
		}
		
		SharedPreferences pref = mContext.getSharedPreferences(SAVE_FILE_NAME_ACCOUNT,
			Context.MODE_PRIVATE);
		
		// 編集モード
		SharedPreferences.Editor edit = pref.edit();
		// 書き込み
		edit.putString(KEY_ACCOUNT_LIST, jsonArray.toString());
		
		edit.commit();
	}
	
	/**
	 * プリファレンスからアカウントリストを取得する。
	 */
	public ArrayList<String> loadAccount()
	{
		ArrayList<String> accountList = new ArrayList<String>();
		
		SharedPreferences pref = mContext.getSharedPreferences(SAVE_FILE_NAME_ACCOUNT,
			Context.MODE_PRIVATE);
		// The default is the text of an empty JSON array, so a fresh install yields an empty list.
		String accountListStr = pref.getString(KEY_ACCOUNT_LIST, new JSONArray().toString());
		
		try
		{
			JSONArray jsonArray = new JSONArray(accountListStr);
			for(int i = 0; i < jsonArray.length(); i++)
			{
				String str = jsonArray.getString(i);
				accountList.add(str);
			}
		}
		catch (JSONException e)
		{
			// If the stored string is corrupt, the accounts read before the error are still
			// returned.
			e.printStackTrace();
		}
		
		return accountList;
	}
	
	/**
	 * アカウントの削除
	 */
	public void deleteAccount(String deletedAccount)
	{
		ArrayList<String> accountList = loadAccount();
		
		boolean removed = false;
		// Only the first match is removed; saveAccount never adds a duplicate, so normally there
		// is no second one.
		for(int i = 0; i < accountList.size(); i++)
		{
			String account = accountList.get(i);
			if(account.equals(deletedAccount))
			{
				accountList.remove(i);
				removed = true;
				break;
			}
		}
		
		// 削除されたときのみ
		if(removed == true)
		{
			// Only the list entry goes away; the account's token preference file is left
			// unchanged.
			saveAccountImp(accountList);
		}
	}
}
