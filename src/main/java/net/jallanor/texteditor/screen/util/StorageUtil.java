/*
 * Tracks removable storage: it lists mounted removable volumes on demand and reports mount and
 * unmount broadcasts to one listener. The constructor registers the receiver at once, so
 * broadcasts that arrive before setStorageListener is called are dropped. Volume listing reaches
 * StorageManager's getVolumeList through reflection.
 */
package net.jallanor.texteditor.screen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.jallanor.util.develop.Debug;

public class StorageUtil {
	public interface StorageListener {
		void onMounted(String path);
		void onUnMounted(String path);
	}
	
	
	/**
	 * Field initializers run before the constructor body, so this receiver already exists when
	 * setUpVolumeStateObserver registers it.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Debug.Develop("onReceive " + intent.getAction());
			Uri data = intent.getData();
			// Broadcasts without a data URI are ignored; for the rest, only the URI path is passed
			// on.
			if (data != null) {
				String path = data.getPath();
				Debug.Develop("path=" + path);
				
				if (mStorageListener != null) {
					if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
						mStorageListener.onMounted(path);
					} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						mStorageListener.onUnMounted(path);
					}
				}
			}
		}
	};
	
	private Context mContext;
	private StorageListener mStorageListener;
	
	
	public StorageUtil(Context context) {
		mContext = context;
		setUpVolumeStateObserver();
	}
	
	
	private void setUpVolumeStateObserver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// An IntentFilter with no data scheme matches only intents without data, so without this
		// line these media broadcasts, which carry a file URI, would never arrive.
		filter.addDataScheme("file");
		mContext.registerReceiver(mReceiver, filter);	
	}
	
	public ArrayList<String> getStorageList() {
		ArrayList<String> list = new ArrayList<String>();
        try{
            StorageManager manager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
            // getVolumeList, getPath, isRemovable and getState are looked up by name at runtime,
            // and getDeclaredMethod finds only methods declared on each object's own class.
            Method method_getVolumeList = manager.getClass().getDeclaredMethod("getVolumeList");

            Object[] info = (Object[])method_getVolumeList.invoke(manager);
            for(Object i: info){
                Method method_getPath = i.getClass().getDeclaredMethod("getPath");
                Method method_isRemovable = i.getClass().getDeclaredMethod("isRemovable");
                String path = (String)method_getPath.invoke(i);

                boolean removable = ((Boolean)method_isRemovable.invoke(i)).booleanValue();
                // Only removable volumes that are mounted or mounted read-only are kept, so
                // internal storage and unmounted cards are left out.
                if(removable){
                    Method method_getState = i.getClass().getDeclaredMethod("getState");
                    String state = (String)method_getState.invoke(i);
                    if(state.equals(Environment.MEDIA_MOUNTED)|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
                        list.add(path);
                    }
                }
            }

        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Only the four exception types above are caught. After one of them, the paths gathered so
        // far are returned, which may be an empty list.
        return list;
	}
	
	public void setStorageListener(StorageListener listener) {
		mStorageListener = listener;
	}
}
