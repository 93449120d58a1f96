/*
 * Wraps a GoogleApiClient that a subclass builds in createGoogleApiClient, connecting it and
 * passing its connection callbacks on to one GoogleApiListener. connectGooglePlayServices must run
 * first, since until then the client field is null and disconnecting or fetching the client has
 * nothing to act on.
 */
package net.jallanor.util.google;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import net.jallanor.util.develop.Debug;

/************************************************
 * GoogleApiClientを取り扱うためのUtilityクラス
 ***********************************************/
public abstract class GoogleApiUtil implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private enum STATE {
		NON, CREATED, CONNECTED
	}

	private static final int REQUEST_OAUTH = 100;

	private GoogleApiListener mGoogleApiListener;
	private Context mContext;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Advances from NON to CREATED when a connection starts and to CONNECTED in onConnected;
	 * nothing shown moves it back.
	 */
	STATE state = STATE.NON;

	public GoogleApiUtil() {

	}

	/**
	 * GoogleApi接続を開始する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param listener
	 *            接続監視をするListener
	 */
	public void connectGooglePlayServices(Context context,
			GoogleApiListener listener) {

		mContext = context;
		mGoogleApiListener = listener;

		mGoogleApiClient = createGoogleApiClient();

		state = STATE.CREATED;

		mGoogleApiClient.connect();

	}

	abstract protected GoogleApiClient createGoogleApiClient();

	/**
	 * GoogleApi接続を解除する
	 * 
	 */
	public void disConnectGooglePlayServices() {

		// Only a connected client is disconnected and only then is the listener dropped, so
		// callbacks for a client still connecting keep reaching it.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
			mGoogleApiListener = null;
		}
	}

	/**
	 * GoogleApiClientを取得します
	 * 
	 * @return GoogleApiClientオブジェクト
	 */
	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	// 接続成功
	@Override
	public void onConnected(Bundle arg0) {

		Debug.Develop("Google Service 接続成功:");
		state = STATE.CONNECTED;
		if (mGoogleApiListener != null) {
			mGoogleApiListener.onConnected();
		}
	}

	// 接続失敗
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Debug.Develop("Google Service 接続失敗: ConnectionResult.getErrorCode() = "
				+ result.getErrorCode());

		if (mGoogleApiListener != null) {
			mGoogleApiListener.onConnectionFailed(result);
		}
	}

	// 接続サスペンド
	@Override
	public void onConnectionSuspended(int cause) {
		Debug.Develop("Google Service サスペンド");

		// The listener hears of the suspension before the client is asked to connect again, and a
		// later onConnected reports the recovery.
		if (mGoogleApiListener != null) {
			mGoogleApiListener.onConnectionSuspended();
		}

		// 接続リトライ
		mGoogleApiClient.connect();
	}

}
