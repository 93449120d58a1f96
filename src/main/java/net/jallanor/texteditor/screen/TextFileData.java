/*
 * Holds one open text file's views and file details: its root view, its edit view, the FrameLayout
 * it is shown in, and an optional FileInfo. setParent attaches the root view to a frame and
 * records that frame, which removeParent later detaches it from, so setParent has to be called
 * before removeParent.
 */
package net.jallanor.texteditor.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.view.HVTextEditView;

public class TextFileData {
	private View mRootView;
	private HVTextEditView mHVTextEditView;
	private FrameLayout mFrameLayout;
	/**
	 * Stays null until setFileInfo runs, and the constructor sets it to null explicitly; package
	 * access lets classes in the same package read it directly.
	 */
	FileInfo fileInfo;
	public TextFileData(View rootView, HVTextEditView textEditView) {
		mRootView = rootView;
		mHVTextEditView = textEditView;
		fileInfo = null;
	}
	
	private ViewGroup.LayoutParams createParam(int width, int height){
		return new ViewGroup.LayoutParams(width, height);
	}
	
	public FileInfo getFileInfo() {
		return fileInfo;
	}
	
	/**
	 * Returns null when no FileInfo has been set or the FileInfo holds no FileEx; otherwise it
	 * returns the FileEx name.
	 */
	public String getFileName(){
		if(fileInfo != null){
			FileEx fileEx = fileInfo.getFileEx();
			if(fileEx != null){
				return fileEx.getName();
			}
		}
		return null;
	}

	public HVTextEditView getHVTextEditView() {
		return mHVTextEditView;
	}

	public View getRootView() {
		return mRootView;
	}
	
	/**
	 * Uses the frame recorded by setParent, so it needs an earlier setParent call.
	 */
	public void removeParent(){
		if(mRootView != null){
			mFrameLayout.removeView(mRootView);
		}
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public void setParent(FrameLayout frameLayout) {
		mFrameLayout = frameLayout;
		// Removing first lets setParent be called again with the same frame without addView
		// rejecting a child that is already attached. A view held by some other parent is not
		// detached here.
		mFrameLayout.removeView(mRootView);
		// The root view fills the frame in both directions.
		mFrameLayout.addView(mRootView, createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
