/*
 * Keeps the open text editors in an ordered list, each wrapped in a TextFileControl that shows it
 * either as a dialog stacked inside the overlay FrameLayout (window mode) or as a full-frame
 * editor of which only the current one is visible. createNewTextFileData inflates an editor, wraps
 * it in a TextFileData and a control for the active mode, attaches it and appends it to the list,
 * and the first one added becomes current. Every change of the current control goes through
 * setCurrentTextFileControl, which tells the listener. setWindowMode rebuilds all controls in the
 * other mode around the same TextFileData objects. The overlay has to be set before controls are
 * created, because each control keeps the layout it was constructed with.
 */
package net.jallanor.texteditor.screen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.edit.TextEditDialogView;
import net.jallanor.texteditor.view.HVTextEditView;

public class TextFileManager {
	private Activity						mActivity;
	private FrameLayout						mTextEditOverLayout;
	
	/**
	 * Creation order; requestNextActiveWindow cycles through it, and searchIndex and
	 * requestActiveWindow(int) work with its positions.
	 */
	private ArrayList<TextFileControl>		mTextFileDataList = new ArrayList<TextFileControl>();
	private TextFileControl 				mCurrentTextFileControl;
	private OnTextFileWindowListener		mOnTextFileWindowListener;
	/**
	 * Starts false, so a constructor call with true runs changeWindowMode on an empty list, which
	 * changes nothing.
	 */
	private boolean							mWindowMode = false;
		
	public TextFileManager(Activity activity,boolean windowMode) {
		mActivity = activity;
		setWindowMode(windowMode);
	}
	/**
	 * Rebuilds each control in the target mode around the same TextFileData, so open editors and
	 * their content carry over, and then swaps in a new list, which leaves any list returned
	 * earlier by getTextFileDataList stale. When the list is not empty a current control must
	 * exist, since its data is read first and used to find the matching new control by identity.
	 */
	private void changeWindowMode(boolean windowMode){
		ArrayList<TextFileControl> newTextFileDataList = new ArrayList<TextFileControl>();
		ArrayList<TextFileControl> oldTextFileDataList = getTextFileDataList();
		
		if(oldTextFileDataList.size() > 0){
			TextFileData currentTextFileData = getCurrentTextFileControl().getTextFileData();
			TextFileControl newCurrentTextFileControl = null;
			
			for(int i = 0; i < oldTextFileDataList.size();i++){		
				TextFileControl oldControl= oldTextFileDataList.get(i);
				TextFileData textFileData = oldControl.getTextFileData(); 
				
				oldControl.removeParent();
				TextFileControl newControl;
				if (windowMode) {
					newControl = new WindowTextControl(mTextEditOverLayout,textFileData);
				}else{
					newControl = new FullTextControl(mTextEditOverLayout,textFileData);
					// Full-mode editors start invisible so that only the current one is shown once
					// requestActive runs after the loop.
					newControl.hide();
				}
				
				newControl.createAndShow();
				newTextFileDataList.add(newControl);
				if (currentTextFileData == textFileData) {
					newCurrentTextFileControl = newControl;
				}
			}
			this.mTextFileDataList = newTextFileDataList;
			setCurrentTextFileControl(newCurrentTextFileControl);
			newCurrentTextFileControl.requestActive();
		}
		
	}
	
	private TextFileControl createNewText(FileInfo fileInfo,HVTextEditView.OnKeyDownListener onKeyDownListener){
		
		View oneTextEditView = mActivity.getLayoutInflater().inflate(R.layout.frame_text_edit, null);
		HVTextEditView hvEditView = (HVTextEditView)oneTextEditView.findViewById(R.id.screen_text_edit_hy_text_edit_view);	
		hvEditView.setOnKeyDownListener(onKeyDownListener);
		// Pointing every focus direction at the editor's own id keeps directional focus navigation
		// on the editor.
		hvEditView.setNextFocusUpId(R.id.screen_text_edit_hy_text_edit_view);
		hvEditView.setNextFocusDownId(R.id.screen_text_edit_hy_text_edit_view);
		hvEditView.setNextFocusRightId(R.id.screen_text_edit_hy_text_edit_view);
		hvEditView.setNextFocusLeftId(R.id.screen_text_edit_hy_text_edit_view);
		hvEditView.setNextFocusForwardId(R.id.screen_text_edit_hy_text_edit_view);
		
		TextFileData textFileData  = new TextFileData(oneTextEditView,hvEditView);
		textFileData.setFileInfo(fileInfo);
		
		TextFileControl textFileControl;
		
		if(mWindowMode == true){
			textFileControl = 
					new WindowTextControl(mTextEditOverLayout,textFileData);			
		}else{
			textFileControl = 
					new FullTextControl(mTextEditOverLayout,textFileData);
		}
		
		textFileControl.createAndShow();
		
		// Only the first editor becomes current here; later ones stay non-current until a caller
		// activates them.
		if(mTextFileDataList.size() == 0){
			mCurrentTextFileControl = textFileControl;
		}
		mTextFileDataList.add(textFileControl);
		return textFileControl;
	}
	/**
	 * Both close() implementations call closeTextFileData, which already picks a new current; this
	 * method repeats the choice and also makes the chosen editor visible and focused. The new
	 * active one is the overlay's last child, that is, the most recently attached or brought to
	 * front; if that child is not the root view of a listed editor, the lookup yields null and no
	 * control is current. Returns the new current control or null.
	 */
	public TextFileControl closeActiveWindow(){
		TextFileControl activeTextFileControl = getCurrentTextFileControl();
		
		if (activeTextFileControl != null) {
			activeTextFileControl.close();
			int childCount = mTextEditOverLayout.getChildCount();
			if (childCount > 0) {
				activeTextFileControl = 
						getTextFileControl(mTextEditOverLayout.getChildAt(childCount-1));
				if(activeTextFileControl != null){
					View newHvEditView = activeTextFileControl.getTextFileData().getHVTextEditView();
					newHvEditView.setVisibility(View.VISIBLE);
					newHvEditView.requestFocus();
				}
			}else{
				activeTextFileControl = null;
			}
		}
		
		setCurrentTextFileControl(activeTextFileControl);
		
		return activeTextFileControl;
	}
	/**
	 * The list entry is removed before the overlay is searched, so the closed control cannot be
	 * chosen again. The caller is expected to have taken its view off the overlay already, as both
	 * close() implementations do.
	 */
	public void closeTextFileData(TextFileControl textFileControl){
		
		boolean active = false;
		if(mCurrentTextFileControl == textFileControl){
			active = true;
		}
		TextFileControl activeTextFileControl = null;		
		
		TextFileData textFileData = textFileControl.getTextFileData();
		
		for(int i = 0; i < mTextFileDataList.size();i++){
			if(mTextFileDataList.get(i).getTextFileData() == textFileData){
				mTextFileDataList.remove(i);
				break;
			}
		}
		if(active){
			int childCount = mTextEditOverLayout.getChildCount();
			if(childCount > 0){
				activeTextFileControl = 
						getTextFileControl(mTextEditOverLayout.getChildAt(childCount-1));
			}
			setCurrentTextFileControl(activeTextFileControl);
		}
	}

	public TextFileControl createNewTextFileData(FileInfo fileInfo,HVTextEditView.OnKeyDownListener onKeyDownListener){
		// Only creation is synchronized on this manager; the other methods take no lock.
		synchronized (this) {
			return createNewText(fileInfo,onKeyDownListener);
		}
	}
	public TextFileControl getCurrentTextFileControl(){
		return mCurrentTextFileControl;
	}
	
	/**
	 * Matches by identity against each editor's root view; returns null when no listed editor has
	 * that view.
	 */
	public TextFileControl getTextFileControl(View view){
		for(int i = 0 ; i <mTextFileDataList.size();i++){
			if(mTextFileDataList.get(i).getTextFileData().getRootView() == view){
				return mTextFileDataList.get(i);
			}
		}
		return null;
	}
	
	public TextFileData getTextFileData(View view){
		for(int i = 0 ; i <mTextFileDataList.size();i++){
			if(mTextFileDataList.get(i).getTextFileData().getRootView() == view){
				return mTextFileDataList.get(i).getTextFileData();
			}
		}
		return null;
	}
	/**
	 * Returns the internal list itself, so changes made through it change the manager's state.
	 */
	public ArrayList<TextFileControl> getTextFileDataList(){
		return mTextFileDataList;
	}
	
	public void requestActiveWindow(){
		if(mCurrentTextFileControl != null){
			TextFileControl activeTextFileControl = getCurrentTextFileControl();
			if(activeTextFileControl != null){
				activeTextFileControl.requestActive();
			}
		}
	}
	/**
	 * Finds the current control's index and activates the next one, wrapping past the end.
	 * Example: with three windows and the current at index 2, the index becomes 3 and wraps to 0;
	 * a current control missing from the list also lands on 0. Does nothing and returns null when
	 * no control is current.
	 */
	public TextFileControl requestNextActiveWindow(){
		if(mCurrentTextFileControl != null){
			ArrayList<TextFileControl> textFileDataList = getTextFileDataList();
			if(textFileDataList.size() > 0){
				// not found wraps around to the first window
				int activeIndex = textFileDataList.size();
				for(int i = 0;i < textFileDataList.size();i++){
					if(textFileDataList.get(i) == mCurrentTextFileControl){
						activeIndex =  i;
						break;
					}
				}
				activeIndex++;
				if(activeIndex >= textFileDataList.size()){
					activeIndex = 0;
				}
				mCurrentTextFileControl = requestActiveWindow(activeIndex);
			}
		}
		return mCurrentTextFileControl;
	}
				
	/**
	 * position must lie between 0 and size - 1, or ArrayList.get throws IndexOutOfBoundsException;
	 * the control's own requestActive makes it current.
	 */
	public TextFileControl requestActiveWindow(int position){
		TextFileControl result;
		result = getTextFileDataList().get(position);
		result.requestActive();
		return result;
	}

	/**
	 * Compares TextFileData by identity; returns -1 when the data is not listed.
	 */
	public int searchIndex(TextFileData textFileData){
		int result = -1;
		for(int i = 0 ; i <mTextFileDataList.size();i++){
			if(mTextFileDataList.get(i).getTextFileData() == textFileData){
				result = i;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * The listener is told only when the value actually changes, including a change to null.
	 */
	public void setCurrentTextFileControl(TextFileControl textFileControl){
		if(textFileControl != mCurrentTextFileControl){
			mCurrentTextFileControl = textFileControl;
			if (mOnTextFileWindowListener != null) {
				mOnTextFileWindowListener.onChangeCurrent(textFileControl);
			}
		}
	}

	public void setTextEditOverLayout(FrameLayout textEditOverLayout) {
		mTextEditOverLayout = textEditOverLayout;
	}

	public void setTextFileWindowListener(OnTextFileWindowListener l){
		mOnTextFileWindowListener = l;
	}

	/**
	 * changeWindowMode works from its argument, so the field can be updated after it returns.
	 */
	public void setWindowMode(boolean windowMode) { 
		if(this.mWindowMode != windowMode){
			changeWindowMode(windowMode);
		}
		this.mWindowMode = windowMode;
	}

	/**
	 * Only drops the list entry; views and the current control are left as they are.
	 */
	public void closeTextFileData(TextFileData textFileData){
		for(int i = 0; i < mTextFileDataList.size();i++){
			if(mTextFileDataList.get(i).getTextFileData() == textFileData){
				mTextFileDataList.remove(i);
				break;
			}
		}
	}

	/**
	 * Window-mode control that wraps the editor in a TextEditDialogView whose view is a child of
	 * the overlay, with the front-most dialog being the active one. It is passed to the dialog's
	 * show() and registered as its focus listener, and a click closes the window.
	 */
	private class WindowTextControl extends TextFileControl 
			implements View.OnClickListener,View.OnFocusChangeListener{
		private TextEditDialogView mTextEditDialogView;
		private View mDialogView;
		private Handler mHandler = new Handler(Looper.getMainLooper());
		/**
		 * Last focus state seen, so requestActive runs only when focus goes from false to true.
		 */
		private boolean mLastFocus;
		
		public WindowTextControl(FrameLayout parentFrameLayout,TextFileData textFileData) {
			super(parentFrameLayout,textFileData);
		}

		@Override
		public void addParent() {
			getParentFrameLayout().addView(mDialogView);
			mTextEditDialogView.addParent();
		}

		@Override
		public void close() {
			// hideImm is called on the editor before the dialog leaves the overlay;
			// closeTextFileData then updates the list and the current control.
			TextFileData textFileData = getTextFileData();
			HVTextEditView hvTextEditView = textFileData.getHVTextEditView();
			hvTextEditView.hideImm();
			mTextEditOverLayout.removeView(mDialogView);
			
			TextFileManager textFileManager = TextFileManager.this;
			textFileManager.closeTextFileData(this);
		}

		@Override
		public void createAndShow() {
			mTextEditDialogView = 
					new TextEditDialogView(mActivity,getTextFileData());
			mDialogView = mTextEditDialogView.create();
			addParent();
			mTextEditDialogView.show(this);
			mTextEditDialogView.setOnFocusChangeListener(this);
		}

		/**
		 * Nothing to hide in window mode; dialogs stay in the overlay and their stacking order
		 * marks the active one.
		 */
		@Override
		public void hide() {
		}

		@Override
		public void removeParent() {
			mTextEditDialogView.removeParent();
			getParentFrameLayout().removeView(mDialogView);
		}

		@Override
		public void requestActive() {
			// Moving the dialog to the end of the overlay's children makes it the last child,
			// which closeActiveWindow and closeTextFileData pick when another window closes.
			getParentFrameLayout().bringChildToFront(mDialogView);
			getTextFileData().getHVTextEditView().requestFocus();
			setCurrentTextFileControl(this);
		}

		@Override
		public void resetWindow() {
			mTextEditDialogView.resetWindow();			
		}

		
		@Override
		public void updateTitle() {
			super.updateTitle();
			mTextEditDialogView.onUpdateTitle();
		}

		
		@Override
		public void onClick(View arg0) {
			close();
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(mLastFocus != hasFocus){
				if(hasFocus){						
					requestActive();
				}
			}
			mLastFocus = hasFocus;						
		}
	}
	/**
	 * Full-mode control: editors share the overlay and only the current editor's view is visible,
	 * switched by hide and requestActive.
	 */
	private class FullTextControl extends TextFileControl{


		public FullTextControl(FrameLayout parentFrameLayout,
				TextFileData textFileData) {
			super(parentFrameLayout, textFileData);
		}

		@Override
		public void addParent() {
			getTextFileData().setParent(getParentFrameLayout());
		}

		@Override
		public void close() {
			getTextFileData().removeParent();
			TextFileManager textFileManager = TextFileManager.this;
			textFileManager.closeTextFileData(this);
		}

		@Override
		public void createAndShow() {
			addParent(); // setParent
		}

		@Override
		public void hide() {
			HVTextEditView hvTextEditView = getTextFileData().getHVTextEditView();
			hvTextEditView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void removeParent() {
			getTextFileData().removeParent();
		}

		@Override
		public void requestActive() {
			
			// The previous current control is read before setCurrentTextFileControl replaces it,
			// so its editor can be made invisible; activating the control that is already current
			// leaves it visible.
			TextFileControl activeWindow = getCurrentTextFileControl();
			if(activeWindow != null && activeWindow != this){
				HVTextEditView activeHvTextEditView = activeWindow.getTextFileData().getHVTextEditView();
				activeHvTextEditView.setVisibility(View.INVISIBLE);
			}
			
			HVTextEditView newHvTextEditView = getTextFileData().getHVTextEditView();
			newHvTextEditView.setVisibility(View.VISIBLE);
			newHvTextEditView.requestFocus();
			newHvTextEditView.invalidateUiView();
			setCurrentTextFileControl(this);
		}

		/**
		 * Nothing to reset in full mode.
		 */
		@Override
		public void resetWindow() {}
	}
	
	/**
	 * Called by setCurrentTextFileControl on each change of the current control; the argument can
	 * be null after the last editor closes.
	 */
	public interface OnTextFileWindowListener{
		public void onChangeCurrent(TextFileControl textFileControl);
	}
	/**
	 * Base for both display modes: holds the editor's data and the overlay it is attached to,
	 * while subclasses decide how it is attached, detached, shown, closed and activated. Both
	 * requestActive implementations here end by making the control current.
	 */
	public abstract class TextFileControl{
		private TextFileData mTextFileData;
		private FrameLayout mParentFrameLayout;
		
		public TextFileControl(FrameLayout parentFrameLayout,TextFileData textFileData){
			mTextFileData = textFileData;
			mParentFrameLayout = parentFrameLayout;
		}
		public FrameLayout getParentFrameLayout(){
			return mParentFrameLayout;
		}
		
		public TextFileData getTextFileData(){
			return mTextFileData;
		}
		public abstract void createAndShow();

		public abstract void addParent();
		public abstract void removeParent();
		
		public abstract void hide();

		public abstract void close();
		public abstract void resetWindow();
		/**
		 * Does nothing by default; WindowTextControl extends it to refresh the dialog title.
		 */
		public void updateTitle(){};

		public abstract void requestActive();
	}
}
