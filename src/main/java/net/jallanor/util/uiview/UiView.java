/*
 * Builds a tree of rectangular views whose bounds all share one canvas coordinate space, and
 * passes drawing, touch and layout changes through each view's child list. Moving a view shifts
 * every descendant by the same delta. Resizing a view changes only the children marked
 * LAYOUT_MATCH_PARENT. Public setters call private do* helpers that change mRect and recurse, then
 * fire onRectChanged once for the view itself. List order is paint order: onDrawGroup draws later
 * children over earlier ones, and onTouchEventGroup asks them in reverse so the topmost child gets
 * a touch first.
 */
package net.jallanor.util.uiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

public class UiView
{
	public static final int LAYOUT_NON = 0;
	public static final int LAYOUT_MATCH_PARENT = 1;
	private int mLayoutWidth;
	private int mLayoutHeight;
	private UiView mParentUiView;
	/**
	 * Absolute bounds; getRect hands out copies, so editing one leaves the view unchanged.
	 */
	private Rect mRect;
	private int mColor;
	private Paint mPaint;
	private OnTouchEventView mOnTouchEventView;
	private UiViewUpdater mUiViewUpdater;
	/**
	 * Index 0 is drawn first and lies underneath; the last index is drawn on top.
	 */
	private ArrayList<UiView> mChildUiView ;
	private Rect mPaddingRect;
	private Object mTagObject;
	boolean forceReceiveOnTouchEvent = false;	// この物体の外で touch eventを受け取る
	/**
	 * When false, onDrawGroup skips this view and its whole subtree.
	 */
	boolean drawEnable = true;
	
	public UiView(){
		mParentUiView = null;
		mRect = new Rect(0, 0, 0, 0);
		mPaint = new Paint();
		mChildUiView = new ArrayList<UiView>();
		mOnTouchEventView = new NonOnTouchEventView();
		mPaddingRect = new Rect(0, 0, 0, 0);
		mLayoutWidth = LAYOUT_NON;
		mLayoutHeight = LAYOUT_NON;
		
		init();
	}
	
	public UiView(int x, int y, int width, int height){
		mParentUiView = null;
		mRect = new Rect(0, 0, 0, 0);
		mPaint = new Paint();
		mChildUiView = new ArrayList<UiView>();
		mOnTouchEventView = new NonOnTouchEventView();
		mPaddingRect = new Rect(0, 0, 0, 0);
		mLayoutWidth = LAYOUT_NON;
		mLayoutHeight = LAYOUT_NON;
		init();
		setRect(x, y, width, height);
	}

	/**
	 * 縦の幅をy分伸ばす
	 * @param y
	 */
	private void doAddHeight(int y){
		// Only bottom moves, so the top edge stays fixed; MATCH_PARENT children get the same delta
		// through their public addHeight, which also fires their onRectChanged.
		mRect.bottom += y;

		synchronized(this){			// 子の更新を同期する
			for(int i = 0; i < mChildUiView.size(); i++){
				UiView uiView;
				uiView = mChildUiView.get(i);
				// 高さを親に合わせる子を更新
				if(uiView.getLayoutHeight() == LAYOUT_MATCH_PARENT){
					uiView.addHeight(y);
				}
			}
		}
	}

	/**
	 * 横幅を x分伸ばす
	 * @param x
	 */
	private void doAddWidth(int x){
		mRect.right += x;

		synchronized(this){			// 子の更新を同期する
			for(int i = 0; i < mChildUiView.size(); i++){
				UiView uiView;
				uiView = mChildUiView.get(i);
				// 幅を親に合わせる子を更新
				if(uiView.getLayoutWidth() ==  LAYOUT_MATCH_PARENT){
					uiView.addWidth(x);
				}
			}
		}
		
	}
	
	
	
	/**
	 * Ｘ位置をx分ずらす
	 * @param x
	 */
	private void doAddX(int x)
	{
		// Both edges move, so the width is kept; every child shifts whatever its layout setting
		// and keeps its offset.
		mRect.right += x;
		mRect.left += x;
		
		synchronized(this){			// 子の更新を同期する
			for(int i = 0; i < mChildUiView.size(); i++){
				UiView uiView;
				uiView = mChildUiView.get(i);
				uiView.addX(x);
			}
		}
	
	}

	/**
	 * Y位置をy分ずらす
	 * @param y
	 */
	private void doAddY(int y)
	{
		mRect.bottom += y;
		mRect.top += y;
		
		synchronized(this){			// 子の更新を同期する
			for(int i = 0; i < mChildUiView.size(); i++){
				UiView uiView;
				uiView = mChildUiView.get(i);
				uiView.addY(y);
			}
		}
	}
	

	/**
	 * 縦の大きさを設定
	 * @param y
	 */
	private void doSetHeight(int y){

		// Converted to a delta so that MATCH_PARENT children change by the same amount: height 40
		// set to 60 adds 20 here and to each such child.
		int addHeight = y - (mRect.bottom - mRect.top);
		doAddHeight(addHeight);
	}
	

	
	/**
	 * 横の大きさを設定
	 * @param x
	 */
	private void doSetWidth(int x){

		int addWidth = x - (mRect.right - mRect.left);
		doAddWidth(addWidth);		
	}
	
	/**
	 * Ｘ位置を設定
	 * @param x
	 */
	private void doSetX(int x)
	{
		int addX = x - mRect.left;
		doAddX(addX);
	}
	
	/**
	 * Y位置を設定
	 * @param y
	 */
	private void doSetY(int y)
	{
		int addY = y - mRect.top;
		doAddY(addY);		
	}
	
	/**
	 * 初期設定
	 */
	private void init(){
		// A plain view paints no background until setColor gives it a non-transparent colour.
		setColor(Color.TRANSPARENT);
	}
	
	protected void onRectChanged(int x, int y, int w, int h)
	{
	}
	
	protected void notifyRectChanged()
	{
		Rect rect = getRect();
		onRectChanged(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}
	
	public void addChild(int index, UiView child){
		// ArrayList.add throws IndexOutOfBoundsException for an index below 0 or above the child
		// count.
		mChildUiView.add(index, child);
		child.mParentUiView = this;
	}
	
	/**
	 * 縦の幅をy分伸ばす
	 * @param y
	 */
	public void addHeight(int y){
		doAddHeight(y);
		notifyRectChanged();
	}
	
	/**
	 * 横幅を x分伸ばす
	 * @param x
	 */
	public void addWidth(int x){
		doAddWidth(x);
		notifyRectChanged();
	}
	
	
	
	/**
	 * Ｘ位置をx分ずらす
	 * @param x
	 */
	public void addX(int x)
	{
		doAddX(x);
		notifyRectChanged();
	}

	/**
	 * Y位置をy分ずらす
	 * @param y
	 */
	public void addY(int y)
	{
		doAddY(y);
		notifyRectChanged();
	}

	public void cleanChild(){
		for(int i = 0; i < mChildUiView.size(); i++){
			mChildUiView.get(i).cleanUp();
			mChildUiView.get(i).mParentUiView = null;
		}
		mChildUiView.clear();
	}
	
	// 後始末
	public void cleanUp(){
		
	}
	
	public void addChild(UiView child){
		mChildUiView.add(child);
		child.mParentUiView = this;
	}
	
	public ArrayList<UiView> getChild(){
		return mChildUiView;
	}
	
	public int getColor(int color){
		return mPaint.getColor();
	}
	
	public boolean getDrawEnable(){
		return drawEnable;
	}
	
	/**
	 * 縦の幅を取得
	 * @return 縦の幅
	 */
	public int getHeight(){
		return mRect.bottom - mRect.top;
	}

	public int getLayoutHeight(){
		return mLayoutHeight;
	}

	public int getLayoutWidth(){
		return mLayoutWidth;
	}
	
	public OnTouchEventView getOnTouchEventView(){
		return mOnTouchEventView;
	}
	
	public Rect getPaddingRect(){
		return mPaddingRect;
	}
	
	public Paint getPaint(){
		return mPaint;
	}
	
	public Rect getRect(){
		// コピーを返す
		return new Rect(mRect);
	}
	
	
	public Object getTag(){
		return mTagObject;
	}
	
	/**
	 * 横幅を取得
	 * @return 横幅
	 */
	public int getWidth(){
		return mRect.right - mRect.left;
		
	}
	
	/**
	 * Ｘ位置を取得
	 * @return Ｘ位置
	 */
	public int getX()
	{
		return mRect.left;
	}

	
	/**
	 * Y位置を取得
	 * @return Y位置
	 */
	public int getY()
	{
		return mRect.top;
	}
	
	/**
	 * Does nothing until setUiViewUpdater has supplied an updater.
	 */
	public void invalidateUiView(){
		if(mUiViewUpdater != null){
			mUiViewUpdater.invalidateUiView();
		}
	}
	
	/**
	 * 物体の描画優先順位変更
	 * @param target
	 * @param offset
	 */
	public void moveChild(UiView target, int offset)
	{
		// indexの物体を見つける
		int i = 0;
		// Matches by identity; if target is not a child, nothing changes.
		while(i < mChildUiView.size()){
			UiView pic = mChildUiView.get(i);
			if(pic == target)
			{
				break;
			}
			++i;
		}
		// 物体を一度削除
		if(i < mChildUiView.size())
		{
			mChildUiView.remove(i);	
			// The new index counts in the list without target. With [A,B,C,D], moveChild(B, 1)
			// gives [A,C,B,D]. Offset 2 gives index 3, past the end of [A,C,D], so B is appended
			// and drawn on top.
			i += offset;
			if(i < 0)									// 最前面を超えて移動する場合は
			{
				i = 0;
			}
			if(i < mChildUiView.size()){	// 幅に入れる
				mChildUiView.add(i, target);
			}
			else{										// 最前面にする
				mChildUiView.add(target);
			}
		}
	}

	public void onDrawGroup(Canvas canvas){
		if(!drawEnable)
		{
			return;
		}
		
		// A zero or negative size skips only this view's own drawing; its children are still
		// drawn.
		int x = getWidth();
		int y = getHeight();
		// 幅、高さが0の場合は描画しない
		if(x > 0 && y > 0)
		{
			onDrawView(canvas);
		}
		
		// 子の描画
		for(int i = 0; i < mChildUiView.size(); i++){
			UiView tmp;
			tmp = mChildUiView.get(i);
			tmp.onDrawGroup(canvas);
		}
		
	}
	
	// 表示描画
	public void onDrawView(Canvas canvas){
		// 描画色が透明の場合は描画しない
		if(mColor != Color.TRANSPARENT)
		{
			canvas.drawRect(mRect, mPaint);
		}
	}
	
	public UiView onTouchEventGroup(MotionEvent ev){
		// handle children
		UiView touchedUiView;
		int i;

		touchedUiView = null;
		boolean calledHandler = false;

		// 子の接触処理
		
		ArrayList<UiView> array;
		synchronized(this){
			// Touch dispatch walks a copy taken under the same lock the do* methods hold, so
			// handlers may add or remove children without disturbing the loop below.
			array = (ArrayList<UiView>)mChildUiView.clone();
		}
		// The search runs from last to first, matching paint order, and the first child returning
		// non-null ends it.
		for(i = array.size() - 1; i >= 0; i--){
			touchedUiView = array.get(i).onTouchEventGroup(ev);
			if(touchedUiView != null){
				break;
			}
		}
		
		// UIの範囲内のタッチ判定
		if(touchedUiView == null){
			float mx = ev.getX();
			float my = ev.getY();
			// Strict comparisons leave points lying exactly on an edge outside the view.
			if(mRect.left < mx && mx < mRect.right && mRect.top < my && my < mRect.bottom){		// 範囲内の場合
				// 自身の処理
				calledHandler = true;
				// A false result still sets calledHandler, so the forced call below does not run
				// the handler a second time.
				if(getOnTouchEventView().onTouchEventView(ev)){
					touchedUiView = this;
				}
			}
		}
		
		// フォーカスは常にあたってなくても処理うけとる
		if(touchedUiView != this && !calledHandler && forceReceiveOnTouchEvent){
			// This call also runs when a child took the event, and its result is ignored, so it
			// never makes this view the touched one.
			getOnTouchEventView().onTouchEventView(ev);
		}
		
		return touchedUiView;
	}
	
	public void removeChild(UiView pic){
		pic.mParentUiView = null;
		mChildUiView.remove(pic);
	}
	
	/**
	 * Ｘ位置、Y位置を同時に設定
	 * @param x
	 * @param y
	 */
	public void setCenterXY(int x, int y){
		int w = getWidth();
		int h = getHeight();
		// Halves are integer: a 50 by 30 view centred on (100, 100) gets its top-left corner at
		// (75, 85).
		int x2 = x - (w / 2);
		int y2 = y - (h / 2);
		setX(x2);
		setY(y2);
	}
	
	/**
	 * 描画色を設定
	 * @param color
	 */
	public void setColor(int color){
		mColor = color;
		mPaint.setColor(color);
	}
	
	public void setDrawEnable(boolean enable){
		drawEnable = enable;
	}
	
	public void setForceReceiveOnTouchEvent(boolean enable){
		forceReceiveOnTouchEvent = enable;
	}
	
	/**
	 * 縦の大きさを設定
	 * @param y
	 */
	public void setHeight(int y){
		doSetHeight(y);
		notifyRectChanged();
	}

	public void setLayoutHeight(int height){
		mLayoutHeight = height;
	}

	public void setLayoutWidth(int width){
		mLayoutWidth = width;
	}

	/**
	 * タッチイベントの処理を設定する(nullの場合は処理しない)
	 * @param onTouchEventView
	 */
	public void setOnTouchEventView(OnTouchEventView onTouchEventView){
		// A no-op handler keeps mOnTouchEventView non-null, so touch dispatch calls it without
		// checks.
		if(onTouchEventView == null){
			mOnTouchEventView = new NonOnTouchEventView();
		}
		else{
			mOnTouchEventView = onTouchEventView;
		}
	}
	
	public void setPadding(int left, int top, int right, int bottom){
		mPaddingRect = new Rect(left, top, right, bottom);
	}
	
	/**
	 * 位置と大きさをまとめて設定
	 */
	public void setRect(int left, int top, int right, int bottom){
		// Position is set before size. The third and fourth arguments go to doSetWidth and
		// doSetHeight, so they act as width and height, as the Rect overload passes them.
		// setRect(10, 20, 100, 50) gives bounds (10, 20)-(110, 70), and onRectChanged fires once
		// after all four steps.
		doSetX(left);
		doSetY(top);
		doSetWidth(right);
		doSetHeight(bottom);
		notifyRectChanged();
	}
	
	public void setRect(Rect rect){
		setRect(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}
	
	
	public void setTag(Object obj){
		mTagObject = obj;
	}
	
	public void setUiViewUpdater(UiViewUpdater uiViewUpdater){
		mUiViewUpdater = uiViewUpdater;
	}
	
	/**
	 * 横幅を設定
	 * @param x
	 */
	public void setWidth(int x){
		doSetWidth(x);
		notifyRectChanged();
	}
	
	/**
	 * Ｘ位置を設定
	 * @param x
	 */
	public void setX(int x){
		doSetX(x);
		notifyRectChanged();
	}
	
	
	
	/**
	 * Y位置を設定
	 * @param y
	 */
	public void setY(int y){
		doSetY(y);
		notifyRectChanged();
	}

	/**
	 * Touchイベントの処理をしない OnTouchEventView
	 *
	 */
	class NonOnTouchEventView implements OnTouchEventView{

		@Override
		public boolean onTouchEventView(MotionEvent ev) {
			// False leaves the touch unclaimed, so onTouchEventGroup returns null for this view
			// unless a child claims it.
			return false;
		}
		
	}
}
