/*
 * Shows a vertically scrolling list that keeps as child views only the adapter items overlapping
 * its rectangle. Views are created from the adapter as they scroll in, and views that leave are
 * handed to onDestroyUiView, then cleaned up when it returns true. A drag scrolls by the finger's
 * movement and forwards the gesture to the child that took ACTION_DOWN. A release past the dead
 * zone starts AutoMoveAsyncTask, which calls scrollTo from a background thread with shrinking
 * steps. Because items is shared between threads, drawing, scrolling, rebuilding and adapter swaps
 * lock the instance. setAdapter registers touch handling and builds the first visible items.
 */
package net.jallanor.util.uiview;

import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;

import net.jallanor.util.develop.Debug;

public class UiListView extends UiView implements OnTouchEventView{
    /**
     * The list reads a view's height right after onCreateUiView, so the view must already be
     * sized. onDestroyUiView returning true asks the list to call cleanUp on that view.
     */
    public interface Adapter {
    	UiView onCreateUiView(int position);
    	boolean onDestroyUiView(UiView view);
    	void onUpdateUiView(UiView view, int position);
    	int getMaxItem();
    }
    
	/**
	 * Reports zero items, so no views exist until setAdapter supplies a real adapter.
	 */
	class DefaultAdapter implements Adapter{
		@Override
		public UiView onCreateUiView(int position) {
			return null;
		}

		@Override
		public void onUpdateUiView(UiView view, int position){
		}

		@Override
		public int getMaxItem() {
			return 0;
		}

		@Override
		public boolean onDestroyUiView(UiView view) {
			return true;
		}
	}
	
	Adapter adapter = new DefaultAdapter();
	/**
	 * Position of the first item when the list is built from the top.
	 */
	int firstIndex = 0;
	int offset = 0;
	
	float downY, lastY;
	boolean dragging = false;
    /**
     * One live row: its adapter position, its height cached at creation or update, and its view.
     * Rows are kept in order from top to bottom.
     */
    class ItemData{
    	int position;
    	int height;
    	UiView view;
    }
    /**
     * Multiplies the last drag step into the fling's starting speed.
     */
    int autoMoveMagnification = 5;
    /**
     * Fling duration in milliseconds, run as ticks of 100 ms, so 2000 gives 20 ticks.
     */
    int autoMoveStopTime = 2000;
    ArrayList<ItemData> items = new ArrayList<ItemData>();
	OnScrollListener onScrollListener;
	float scrollDelta;
	/**
	 * Child that accepted the current ACTION_DOWN and receives the rest of the gesture until it
	 * declines or the gesture ends.
	 */
	private UiView mLastDownUiView = null;
	public UiListView(){
	}
	
	@Override
	protected void onRectChanged(int x, int y, int w, int h) {
		super.onRectChanged(x, y, w, h);
	}
	
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * True when the adapter's last position is among the live rows, meaning the bottom item is at
	 * least partly shown. It is false with zero items, because bottom becomes -1.
	 */
	public boolean isShowBottom(){
		boolean ret = false;
		synchronized(this){
			int bottom = adapter.getMaxItem() - 1;
			for(int i=0;i<items.size();i++){
				if(items.get(i).position == bottom){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	@Override
	public void onDrawView(Canvas canvas) {
		super.onDrawView(canvas);
		synchronized(this){
			canvas.save();
			this.getRect();
			// Clipping keeps rows that are partly scrolled out from painting outside the list.
			canvas.clipRect(this.getRect());
			for (int i=0; i<items.size(); i++){
				items.get(i).view.onDrawGroup(canvas);
			}   
			canvas.restore();
		 }
	}

	public class AutoMoveAsyncTask extends AsyncTask<String, Integer, Long> {
		final String tag = "AutoMoveAsyncTask";
		int direction;
		int speed;
		int steps;
		boolean cancelled = false;
		
		/**
		 * A signed speed is split into a magnitude and a direction. Zero falls into the negative
		 * branch with speed 0, which the dead zone check then stops on the first tick.
		 */
		public AutoMoveAsyncTask(int speed, int time){
			if(speed>0){
				this.speed = speed;
				direction = 1;
			}else{
				this.speed = speed * -1;
				direction = -1;
			}
			steps = time/100;
		}

		@Override
		protected void onPreExecute() {
		}

		// this method is run in GUI thread
		@Override
		protected void onProgressUpdate(Integer... i) {
		}

		// this method is run in non-GUI thread
		@Override
		protected Long doInBackground(String... params) {
			try { 
				int delta;
				for(int i=0;i<steps && cancelled==false; i++){
					// The step shrinks linearly. With speed 40 and 20 steps it gives 40, 38, 36,
					// 34, 32, 30, then 28, which is inside the default dead zone of 30, so the
					// loop ends after six scrolls.
					delta = direction * speed * (steps - i) / steps;
					if(-mNoMoveSize < delta && delta < mNoMoveSize){
						break;
					}
					// This runs on the background thread, and scrollTo takes the instance lock
					// itself.
					scrollTo(delta);
					Thread.sleep(100);
				}
			 }catch (InterruptedException ex){
				 Debug.Develop("InterruptedException in doInBackground");
			}
			return 123L;
		}

		@Override
		protected void onCancelled() {
			// Sets the flag checked on each tick. doCreateVisibleItem and scrollTo also call this
			// directly to stop the loop, while cancel(true) interrupts the sleep.
			cancelled = true;
		}

		// this method is run in GUI thread
		@Override
		protected void onPostExecute(Long result) {
		}
	}
	AutoMoveAsyncTask autoMoveTask;

	@Override
	public boolean onTouchEventView(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (dragging){
				// Scrolls by the movement since the previous event rather than since the down, and
				// keeps that step as the fling speed source.
				float delta = event.getY() - lastY;
				lastY = event.getY();
				scrollTo((int)delta);
				scrollDelta = delta;
			}
			if (mLastDownUiView != null){
				UiView ui = mLastDownUiView.onTouchEventGroup(event);
				// Once the target child declines a move, it gets a cancel copy of the event
				// through its own handler and receives nothing more from this gesture.
				if (ui == null){
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					int action = MotionEvent.ACTION_CANCEL;
					cancelEvent.setAction(action);
					
					OnTouchEventView touchEventView = mLastDownUiView.getOnTouchEventView();
					if (touchEventView != null){
						touchEventView.onTouchEventView(cancelEvent);
					}
					cancelEvent.recycle();
					mLastDownUiView = null;
				}
			}
			return true;
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running fling before dragging starts.
			if (autoMoveTask != null){
				autoMoveTask.cancel(true);
			}
			lastY  = downY =  event.getY();
			dragging = true;
			synchronized(this){
				// Each row sees the down event, and the last one that accepts it becomes the
				// target.
				for(int i=0;i<items.size();i++){ 
					UiView ui = items.get(i).view.onTouchEventGroup(event);
					if (ui != null ){
						mLastDownUiView = ui;
					}
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging){
				float delta = event.getY() - downY;
				// A fling starts only when the whole drag since ACTION_DOWN passes the dead zone.
				// Speed is the last move delta, truncated, times autoMoveMagnification: 8.7 px and
				// 5 give 40 px on the first tick.
				if (delta < -mNoMoveSize || mNoMoveSize < delta){
					autoMoveTask = new AutoMoveAsyncTask((int)scrollDelta*autoMoveMagnification, autoMoveStopTime);
					autoMoveTask.execute("");
				}
			}
			dragging = false;
			if (mLastDownUiView != null){
				// On release the target gets the event. If it declines, it also gets a cancel, and
				// the target is cleared in both cases.
				UiView ui = mLastDownUiView.onTouchEventGroup(event);
				if (ui == null){
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					int action = MotionEvent.ACTION_CANCEL;
					cancelEvent.setAction(action);
					OnTouchEventView touchEventView = mLastDownUiView.getOnTouchEventView();
					if (touchEventView != null){
						touchEventView.onTouchEventView(cancelEvent);
					}
					cancelEvent.recycle();
				}
				mLastDownUiView = null;
			}
			return true;
		// Any other action is forwarded to the target but reported as not consumed.
		default:
			if (mLastDownUiView != null){
				UiView ui = mLastDownUiView.onTouchEventGroup(event);
				if (ui == null){
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					int action = MotionEvent.ACTION_CANCEL;
					cancelEvent.setAction(action);
					
					OnTouchEventView touchEventView = mLastDownUiView.getOnTouchEventView();
					if (touchEventView != null){
						touchEventView.onTouchEventView(cancelEvent);
					}
					cancelEvent.recycle();
					mLastDownUiView = null;
				}
			}
		}
		return false;
	}

	/**
	 * Releases every row, then fills the height with new rows, either downward from firstIndex or
	 * upward from the last adapter item.
	 */
	private void doCreateVisibleItem(boolean fromEnd){
    	int pos = firstIndex;
    	int itemCount = adapter.getMaxItem();
    	int leftMargin = getX();
    	int top = getY();
    	int width = getWidth();
    	int space = getHeight();
    	synchronized (this) {
    		// Stops a running fling so it does not scroll the rows being rebuilt.
    		if(autoMoveTask != null){
    			autoMoveTask.onCancelled();
    		}
	    	// release
	    	for(int i=0; i<items.size(); i++){
	    		UiView view = items.get(i).view;
	    		if (adapter.onDestroyUiView(view)){
	    			view.cleanUp();
	    		}
	    	}
	    	// create
	    	items.clear();
	    	
	    	boolean loop = true;
	    	if(fromEnd){
				if (itemCount > 0){
					pos = itemCount - 1;
					int bottom = top + space;
			    	while(loop){
			    		if(0 <= pos && pos < itemCount){
			    			ItemData item = new ItemData();
				    		UiView view = adapter.onCreateUiView(pos);
				    		item.view = view;
		    				item.height = view.getHeight();
				    		bottom -= item.height;
				    		item.view.setY(bottom);
				    		item.position = pos;
				    		
				    		// The row that first finds no space left is created only to be
				    		// destroyed at once. Example: with height 300 and rows of 100, rows
				    		// fill the space and the next one is discarded.
				    		if(space > 0){
				        		items.add(0, item);
				        		pos--;
				        		space -= item.height;
				    		}else{
				    			if (adapter.onDestroyUiView(view)){
				    				view.cleanUp();
				    			}
				    			loop = false;
				    		}
			    		}else{
			    			loop = false;
			    		}
			    	}
			    	// When the data runs out before the height is filled, the rows are restacked
			    	// from the top. Example: a list 300 high with two rows of 100 built from the
			    	// end places them at 200 and 100, then moves them to 0 and 100.
			    	if(space > 0){ // correct top of views
			    		for(int i=0; i<items.size(); i++){
			    			ItemData item = items.get(i);
			    			item.view.setY(top);
			    			top += item.height;
			    		}
			    	}
				}
	    	}else{
		    	while(loop){
		    		if(pos < itemCount){
		    			ItemData item = new ItemData();
			    		UiView view = adapter.onCreateUiView(pos);
		    			item.view = view;
		    			item.view.setY(top);		    			
		    			item.height = view.getHeight();
		    			item.position = pos;
		    			if(space > 0){
		    				items.add(item);
			    			pos++;
		    				space -= item.height;
		    				top += item.height;
		    			}else{
		    				if (adapter.onDestroyUiView(view)){
		    					view.cleanUp();
		    				}
		    				loop = false;
		    			}
		    		}else{
		    			loop = false;
		    		}
		    	}
	    	}
    	}
	}
	
	public void reCreateList(boolean fromEnd){
		doCreateVisibleItem(fromEnd);
	}
	
	/**
	 * Old rows are released through the old adapter before the swap, so each adapter destroys only
	 * the views it created.
	 */
	public void setAdapter(Adapter adapter, boolean fromEnd){
		synchronized(this){
			for(int i=0; i<items.size(); i++){
				UiView view = items.get(i).view;
				if (this.adapter.onDestroyUiView(view)){
					view.cleanUp();
				}
			}
			items.clear();
			this.adapter = adapter;
		}
		setOnTouchEventView(this);
		doCreateVisibleItem(fromEnd);
	}
	
	public interface OnScrollListener {
		void onScroll();
	}
	
	public void updateList(){
		synchronized(this){
			int top = 0;
			if (items.size() > 0){
				top = items.get(0).view.getY();
			}
		 	for(int i=0; i<items.size(); i++){
    			ItemData item = items.get(i);
    			adapter.onUpdateUiView(item.view, item.position);
    			// Heights are re-read and rows restacked from the first row's current y, so a row
    			// that changed size neither overlaps nor leaves gaps.
    			item.height = item.view.getHeight(); 
    			item.view.setY(top);
    			top += item.height; 	
		 	}
		}
	}
	
	/**
	 * Dead zone in pixels. A drag must pass it to start a fling, and a fling stops once its step
	 * falls inside it.
	 */
	private int mNoMoveSize  = 30;
	public void scrollTo(int delta){
		synchronized(this){
			if(items.size() > 0){
		    	int itemCount = adapter.getMaxItem();
		    	int leftMargin = getX();
		    	int top = getY();
		    	int width = getWidth();
		    	int space = getHeight();
		    	LinkedList<ItemData> deleteItems = new LinkedList<ItemData>();
		    	ArrayList<ItemData> preserveItems = new ArrayList<ItemData>();
		    	int pos;

		    	// A positive delta moves content down. Earlier positions are created above the
		    	// first row while its top edge would come down past the list top.
		    	if(delta > 0){  // offset == beginning of existing.
		    		int offset = items.get(0).view.getY();
		    		pos = items.get(0).position - 1;
		    		boolean loop = true;
		    		if(pos < 0){
		    			if(offset > top){
		    				// nothing
		    			}else if((top - offset) < delta){
		    				// At position 0 the delta is clamped so the first row stops at the
		    				// list top. Example: top 0, first row at y -20 and delta 50 give delta
		    				// 20.
		    				delta = (top - offset);
		    			}
		    				
		    		}else{
			    		while(loop){
				    		if(0 <= pos && (offset + delta) >= top){
				    			ItemData item = new ItemData();
					    		UiView view = adapter.onCreateUiView(pos);
				    			item.view = view;
				    			item.position = pos;
		    					item.height = view.getHeight();
				    			offset -= item.height;
				    			item.view.setY(offset); 
				        		items.add(0, item);
				        		if(pos == 0){
				        			if(offset > top){
				        				// nothing
				        			} else if((top - offset) < delta){
				        				delta = (top - offset);
				        			}
				        			loop = false;
				        		}else{
					        		pos--;
				        		}
				    		}else{
				    			loop = false;
				    		}
			    		}
		    		}
		    	}else{
		    		// A negative delta moves content up. Later positions are created below the
		    		// last row, whose bottom edge is compared with the list bottom in viewheight.
		    		int offset = items.get(items.size() - 1).view.getY() + items.get(items.size() - 1).view.getHeight();
		    		int viewheight = getHeight() + getY();
			    	pos = items.get(items.size() - 1).position + 1;
		    		boolean loop = true;
		    		if(pos >= itemCount){// bottom of data
		    			if(offset < viewheight){
		    				// content ends above the view bottom: no scroll.
		    				delta = 0;
		    			}else{
		    				if(delta < (viewheight - offset)){
		    					// The delta is clamped so the last row's bottom stops at the list
		    					// bottom. Example: list bottom 500, row bottom 530 and delta -50
		    					// give delta -30.
		    					delta = (viewheight - offset);
		    				}
		    			}
		    		}else{
			    		while(loop){
				    		if(pos < itemCount && (offset + delta) < (top + space)){
				    			ItemData item = new ItemData();
					    		UiView view = adapter.onCreateUiView(pos);
		    					item.view = view;
				    			item.position = pos;
		    					item.height = view.getHeight();
				    			item.view.setY(offset); 
		        				offset += item.height;
				        		items.add(item);
				        		if(pos == itemCount - 1){
				        			if(offset < viewheight){
				        				// resize. nothing to do.
				        			}else{
				        				if(delta < (viewheight - offset)){
				        					delta = viewheight - offset;
				        				}
				        			}
				        			loop = false;
				        		}else{
					        		pos++;
				        		}
				    		}else{
				    			loop = false;
				    		}
			    		}
		    		}
		    	}
	    		// movement
		    	for(int i=0; i<items.size(); i++){
		    		ItemData item = items.get(i);
		    		int height = item.view.getHeight(); 
		    		int y = item.view.getY();
		    		// Rows that lie wholly above the top or wholly below the bottom after the move
		    		// are destroyed, and the rest are shifted.
		    		if(y + height + delta < top){
		    			deleteItems.add(item);
		    		}else if(top + space < y + delta){
		    			deleteItems.add(item);
		    		}else{
		    			preserveItems.add(item);
		    		}
		    	}
		    	for(int i=0; i<deleteItems.size(); i++){
		    		UiView view = deleteItems.get(i).view;
		    		if (adapter.onDestroyUiView(view)){
		    			view.cleanUp();
		    		}
		    	}
		    	// A delta of zero means the list hit an end, so any fling is stopped.
		    	if(delta != 0){
			    	for(int i=0; i<preserveItems.size(); i++){
			    		UiView view = preserveItems.get(i).view;
			    		view.addY(delta); 
			    	}
		    	}else{
		    		if(autoMoveTask != null){
		    			autoMoveTask.onCancelled();
		    		}
		    	}
		    	// Only rows still in view are kept, and they stay in top-to-bottom order.
		    	items = preserveItems;
	    	}
		}
		// The listener is called outside the lock on every call, including calls that moved
		// nothing.
		if(onScrollListener != null){
			onScrollListener.onScroll();
		}
	}

	public void setAutoMoveMagnification(int autoMoveMagnification) {
		this.autoMoveMagnification = autoMoveMagnification;
	}
	
	public void setAutoMoveStopTime(int autoMoveStopTime) {
		this.autoMoveStopTime = autoMoveStopTime;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setNoMoveSize(int n) {
		mNoMoveSize = n;
	}
}
