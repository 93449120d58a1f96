/*
 * Draws a tiled map as a grid of square tiles around a center point, and lets the user pan with
 * one finger, fling on release and pinch to zoom. Layers sit in four ordered groups. Each frame
 * draws every group in enum order, and touches reach layers in the same order before the view's
 * own pan and zoom handling. The center, zoom level and pinch offset are shared between the UI
 * thread and two Timer-driven animations, which read and change them under the view's own lock. A
 * pan starts a MoveToTask that eases the center toward a target, and a release starts a
 * MoveAddPixelTask that keeps moving in shrinking steps; starting either one stops the other.
 */
package net.jallanor.util.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.jallanor.util.map.util.MapPixelPoint;
import net.jallanor.util.map.util.MapPoint;
import net.jallanor.util.map.xytiledata.XYTileDataSource;
import net.jallanor.util.map.xytiledata.XYTileDataSourceFactory;
import net.jallanor.util.task.ApiTaskManager;
import net.jallanor.util.uiview.mapuiview.MapUiViewLayer;
import net.jallanor.util.uiview.mapuiview.MapUiViewTileLayer;
import net.jallanor.util.util.DpDx;

public class MapUiView extends UiView {

	/**
	 * MAP_LOAD_* and MAP_UNLOAD are relayed from the tile layer, MAP_MOVE comes from every center
	 * change, and MAP_ZOOM comes only from pinching, not from setZoomLevel.
	 */
	public static enum STATE_CHANGE_EVENT {
		MAP_LOAD_SUCCESS,
		MAP_LOAD_FAILED,
		MAP_UNLOAD,
		MAP_MOVE,
		MAP_ZOOM,
	};

	/**
	 * Called for every event after the view's own handling, whether or not a layer used it.
	 */
	public static interface OnMapTouchEventListener {
		public void onMapTouchEvent(MotionEvent ev);
	}

	public static interface OnStateChangeListener {
		public void onStateChange(STATE_CHANGE_EVENT event, Object arg);
	}

	/**
	 * The ordinal indexes mMapUiViewLayerList. Drawing walks the groups in this order, so MARK
	 * paints last and on top. Touches also go to MAP layers first, so a MAP layer that takes a
	 * touch keeps it from MARK layers.
	 */
	public static enum LAYER {
		MAP,
		MAP_OVER,
		POLYGON,
		MARK,
	};

	private Context mContext;
	private ApiTaskManager mApiTaskManager;
	private OnMapTouchEventListener mOnMapTouchEventListener;
	private OnStateChangeListener mOnStateChangeListener;
	private UiTextView mCopyRightTextView;
	// 左側
	private UiTextView mMessageTextView;
	private DpDx mDpDx;
	/**
	 * Starts in dp and is overwritten with pixels in the constructor.
	 */
	private int COPY_RIGHT_TEXT_SIZE = 8;
	private int MESSAGE_TEXT_SIZE = 16;
	/**
	 * Unscaled tile size in pixels, converted from dp only when the constructor flag is true.
	 * Offsets inside a MapPixelPoint are always measured in this unit.
	 */
	private int MAP_SIZE = 256;
	private int MAP_PINCH_POUT = 0;// 可変値なのでデフォルト地図サイズとの差
	private boolean mEnablePinPout = true;
	private boolean mEnableSwipe = true;
	/**
	 * TRANSPARENT makes onDrawView erase the canvas instead of painting over it.
	 */
	private int mClearColor = Color.TRANSPARENT;
	/**
	 * Starting center, applied by the constructor through setCenter.
	 */
	private MapPoint mCenterMapPoint = new MapPoint(35.681167, 139.767052);

	/**
	 * addPinPout keeps this between 0 and 30; setZoomLevel does not check it.
	 */
	private int mZoomLevel = 17;

	/**
	 * One list per LAYER. The entries stay null until setUpLayer fills them, so nothing may walk
	 * the lists before that.
	 */
	private ArrayList<MapUiViewLayer>[] mMapUiViewLayerList = new ArrayList[LAYER.values().length];
	/**
	 * These idle instances let stop() and getMoveToMapPoint be called before any move. Each start
	 * builds a new instance because a TimerTask can be scheduled only once.
	 */
	MoveToTask moveToTask = new MoveToTask();
	MoveAddPixelTask moveAddPixelTask = new MoveAddPixelTask();

	public MapUiView(Context context) {
		this(context, XYTileDataSourceFactory.TYPE.OPEN_STREET_MAP, true);
	}

	/**
	 * When b is true, MAP_SIZE is scaled from dp to pixels. setUpLayer must run before setCenter
	 * and setZoomLevel, because both walk the layer lists.
	 */
	public MapUiView(Context context, XYTileDataSourceFactory.TYPE type, boolean b) {
		super();
		mContext = context;
		mApiTaskManager = new ApiTaskManager();
		mDpDx = new DpDx(mContext);

		mCopyRightTextView = new UiTextView();
		// Converts in place, so this must run only once per instance.
		COPY_RIGHT_TEXT_SIZE = mDpDx.dpToDx(COPY_RIGHT_TEXT_SIZE);
		mCopyRightTextView.setTextSize(COPY_RIGHT_TEXT_SIZE);
		mCopyRightTextView.setPosition(UiTextView.POSITION.RIGHT);// 右下
		mCopyRightTextView.setTypeface(Typeface.DEFAULT_BOLD);
		addChild(mCopyRightTextView);
		mMessageTextView = new UiTextView();
		MESSAGE_TEXT_SIZE = mDpDx.dpToDx(MESSAGE_TEXT_SIZE);
		mMessageTextView.setTextSize(MESSAGE_TEXT_SIZE);
		mMessageTextView.setPosition(UiTextView.POSITION.LEFT);// 左上
		mMessageTextView.setTypeface(Typeface.DEFAULT_BOLD);
		addChild(mMessageTextView);

		if (b) {
			MAP_SIZE = mDpDx.dpToDx(MAP_SIZE);
		}

		setOnTouchEventView(new OnTouchEventView() {
			// Last saved position of each pointer, by id; touchDeltas holds the last one-finger
			// step in screen pixels, which the fling on release uses.
			HashMap<Integer, PointF> touchPoints = new HashMap<Integer, PointF>();
			HashMap<Integer, PointF> touchDeltas = new HashMap<Integer, PointF>();

			@Override
			public boolean onTouchEventView(MotionEvent ev) {
				boolean rtn = false;

				// Layers see the event first, but their answer does not stop the pan and zoom
				// below. For down, up and move the result is true anyway, so the layer result is
				// returned only for other actions.
				rtn = onTouchEventLayer(ev);

				int pointerCount = ev.getPointerCount();

				switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					rtn = true;
					// A new finger stops a running fling.
					stopMoveAddPixelTask();
					saveTouchPoint(ev);
				}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP: {
					rtn = true;
					// A count of 1 means the last finger is lifting, so a fling starts only then,
					// never when one of two fingers lifts.
					if (pointerCount == 1 && mEnableSwipe) {
						int pointerID = ev.getPointerId(0);
						PointF swipeDelta = touchDeltas.get(pointerID);
						if (swipeDelta != null) {

							double currentSize = MAP_SIZE + MAP_PINCH_POUT;
							double defaultSize = MAP_SIZE;

							double sizeScale = currentSize / defaultSize;
							// The last step is reversed, doubled and turned into unscaled pixels.
							// A 15 px step to the right with no pinch gives -30; at a pinch offset
							// of 128 (tile drawn at 384, scale 1.5) it gives -20.
							float px = -1f * swipeDelta.x * 2f;
							float py = -1f * swipeDelta.y * 2f;
							px = (float) (px / sizeScale);
							py = (float) (py / sizeScale);
							startMoveAddPixelTask(px, py);
						}
					}
					// Also runs on POINTER_UP. The finger left down then has no saved point, and
					// the pan waits for a new down.
					clearTouchPoint();
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					rtn = true;
					if (pointerCount == 1) {
						if (mEnableSwipe) {
							int pointerID = ev.getPointerId(0);
							PointF beforeFocusPoint = touchPoints.get(pointerID);
							if (beforeFocusPoint != null) {
								double currentSize = MAP_SIZE + MAP_PINCH_POUT;
								double defaultSize = MAP_SIZE;

								double sizeScale = currentSize / defaultSize;
								// Divides the screen movement by the scale to get it in unscaled
								// tile pixels.
								float px = ev.getX() - beforeFocusPoint.x;
								float py = ev.getY() - beforeFocusPoint.y;
								px = (float) (px / sizeScale);
								py = (float) (py / sizeScale);
								// moveAddPixel animates through MoveToTask rather than jumping; each
								// move event restarts that task from the target of the last one.
								moveAddPixel((int) (-1 * px), (int) (-1 * py));
								// The saved point follows the whole pixels moved; the fraction carries on.
								beforeFocusPoint.offset((float) ((int) px * sizeScale), (float) ((int) py * sizeScale));
								// Multiplying back gives the raw screen step, which is kept for
								// the fling.
								PointF swipeDelta = new PointF((float) (px * sizeScale), (float) (py * sizeScale));
								touchDeltas.put(pointerID, swipeDelta);
							}
						}
					} else if (pointerCount == 2) {
						int pointerID0 = ev.getPointerId(0);
						int pointerID1 = ev.getPointerId(1);
						PointF beforeFocusPoint0 = touchPoints.get(pointerID0);
						PointF beforeFocusPoint1 = touchPoints.get(pointerID1);
						if (beforeFocusPoint0 != null && beforeFocusPoint1 != null) {
							// Compares the finger spans on each axis. Zoom changes only when both
							// spans grow or both shrink, and only the x change is used. Spans
							// going from 200 to 210 across and 100 to 104 down give
							// addPinPout(10).
							float beforeXc = Math.abs(beforeFocusPoint1.x - beforeFocusPoint0.x);
							float beforeYc = Math.abs(beforeFocusPoint1.y - beforeFocusPoint0.y);
							float currentXc = Math.abs(ev.getX(1) - ev.getX(0));
							float currentYc = Math.abs(ev.getY(1) - ev.getY(0));
							float vX = currentXc - beforeXc;
							float vY = currentYc - beforeYc;
							if (vX < 0) {
								if (vY < 0) {
									addPinPout((int) (vX));
								}
							} else if (vX > 0) {
								if (vY > 0) {
									addPinPout((int) (vX));
								}
							}
						}
						// Saving after each two-finger move makes the next difference relative to
						// this event.
						saveTouchPoint(ev);
					}

				}
					break;
				case MotionEvent.ACTION_CANCEL: {
					clearTouchPoint();
				}
					break;
				}
				if (mOnMapTouchEventListener != null) {
					mOnMapTouchEventListener.onMapTouchEvent(ev);
				}
				return rtn;
			}

			// Converts the first pointer's position to a map point, then offers it to each layer
			// in group and list order; the first layer that returns true ends the search.
			private boolean onTouchEventLayer(MotionEvent ev) {
				boolean rtn = false;

				switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					float x = ev.getX();
					float y = ev.getY();
					MapPoint mapPoint = convertPixelXYToMapPoint((int) x, (int) y);
					for (int i = 0; i < LAYER.values().length; i++) {
						ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
						for (int j = 0; j < layerList.size(); j++) {
							MapUiViewLayer layData = layerList.get(j);
							rtn = layData.onTouchDown(ev, mapPoint);
							if (rtn) {
								return rtn;
							}
						}
					}
				}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP: {
					float x = ev.getX();
					float y = ev.getY();
					MapPoint mapPoint = convertPixelXYToMapPoint((int) x, (int) y);
					for (int i = 0; i < LAYER.values().length; i++) {
						ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
						for (int j = 0; j < layerList.size(); j++) {
							MapUiViewLayer layData = layerList.get(j);
							rtn = layData.onTouchUp(ev, mapPoint);
							if (rtn) {
								return rtn;
							}
						}
					}
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					float x = ev.getX();
					float y = ev.getY();
					MapPoint mapPoint = convertPixelXYToMapPoint((int) x, (int) y);
					for (int i = 0; i < LAYER.values().length; i++) {
						ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
						for (int j = 0; j < layerList.size(); j++) {
							MapUiViewLayer layData = layerList.get(j);
							rtn = layData.onTouchMove(ev, mapPoint);
							if (rtn) {
								return rtn;
							}
						}
					}
				}
				}
				return rtn;
			}

			private void clearTouchPoint() {
				touchPoints.clear();
				touchDeltas.clear();
			}

			// Records every pointer currently down, keyed by its id.
			private void saveTouchPoint(MotionEvent ev) {
				int count = ev.getPointerCount();
				for (int i = 0; i < count; i++) {
					int pointerID = ev.getPointerId(i);
					int pointerIndex = ev.findPointerIndex(pointerID);
					float x = ev.getX(pointerIndex);
					float y = ev.getY(pointerIndex);
					PointF focusPoint = new PointF(x, y);
					touchPoints.put(pointerID, focusPoint);
				}
			}

		});
		setUpLayer(type);

		setCenter(mCenterMapPoint);
		setZoomLevel(mZoomLevel);

	}

	/**
	 * Accumulates pinch distance into MAP_PINCH_POUT and turns it into zoom steps. With MAP_SIZE
	 * 256, reaching -128 (tiles drawn at 128 px) drops one zoom level and resets to 0, since a
	 * tile at the lower level covers the same area at 256 px. Reaching 256 (tiles drawn at 512 px)
	 * raises one level and also lands back at 0. The level stays from 0 to 30, where the tile
	 * count 1 << zoom fits an int; at either end the pinch goes no further.
	 */
	private void addPinPout(int upDownPinch) {
		if (mEnablePinPout) {
			synchronized (this) {
				MAP_PINCH_POUT = MAP_PINCH_POUT + upDownPinch;
				if (MAP_PINCH_POUT <= -1 * MAP_SIZE / 2 && mZoomLevel > 0) {
					// The center point is left unchanged, so zoom turns about the map center.
					mZoomLevel--;
					MAP_PINCH_POUT = MAP_PINCH_POUT + MAP_SIZE / 2;
					setZoomLevel(mZoomLevel);// layer map zoom level set
				} else if (MAP_SIZE <= MAP_PINCH_POUT && mZoomLevel < 30) {
					mZoomLevel++;
					setZoomLevel(mZoomLevel);
					MAP_PINCH_POUT = MAP_PINCH_POUT - MAP_SIZE;
				} else if (MAP_PINCH_POUT <= -1 * MAP_SIZE / 2 || MAP_SIZE <= MAP_PINCH_POUT) {
					MAP_PINCH_POUT = MAP_PINCH_POUT - upDownPinch;
				}

			}
			// Every layer, not only the tile layer, gets the new drawn tile size, outside the
			// lock.
			for (int i = 0; i < LAYER.values().length; i++) {
				ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
				for (int j = 0; j < layerList.size(); j++) {
					MapUiViewLayer mapLayer = layerList.get(j);
					mapLayer.setTilePixelSize(MAP_SIZE + MAP_PINCH_POUT);
				}
			}
			// Fires on every pinch step, even when the level stays the same.
			if (mOnStateChangeListener != null) {
				mOnStateChangeListener.onStateChange(STATE_CHANGE_EVENT.MAP_ZOOM, null);
			}
		}
	}

	/**
	 * The range passed is center tile plus relative index, not wrapped, so it can be negative or
	 * past the tile count.
	 */
	private void doLayerDrawStart(int startTileIndexX, int lastTileIndexX, int startTileIndexY,
			int lastTileIndexY, ArrayList<MapUiViewLayer> layerList, Canvas canvas) {
		for (int j = 0; j < layerList.size(); j++) {
			MapUiViewLayer layData = layerList.get(j);
			layData.onDrawStart(startTileIndexX, lastTileIndexX, startTileIndexY, lastTileIndexY, mZoomLevel, canvas);
		}
	}

	/**
	 * Passes the center tile's index and its screen rectangle as the clip.
	 */
	private void doLayerDrawStop(ArrayList<MapUiViewLayer> layerList, int firstTileX, int firstTileY, int zoomLevel, Canvas canvas, Rect clip) {
		for (int j = 0; j < layerList.size(); j++) {
			MapUiViewLayer layData = layerList.get(j);
			layData.onDrawStop(firstTileX, firstTileY, zoomLevel, canvas, clip);
		}
	}

	/**
	 * Each layer in the list gets the whole grid before the next one starts. Relative tile indexes
	 * become screen rectangles measured from the center tile.
	 */
	private void doLayerDrawing(ArrayList<MapUiViewLayer> layerList, Canvas canvas, int startTileIndexX, int lastTileIndexX,
			int startTileIndexY, int lastTileIndexY, int cx, int cy, int mapXSizeOff, int mapYSizeOff, int tilePixelSize,
			int halfTilePixelSize, MapPixelPoint mapPixelPoint) {

		int tileCount = getTileCount();

		for (int j = 0; j < layerList.size(); j++) {
			MapUiViewLayer layData = layerList.get(j);

			// Top of the first row: the center tile's top edge plus startTileIndexY rows, which is
			// negative, so it lies above.
			int top = cy - halfTilePixelSize + tilePixelSize * startTileIndexY - mapYSizeOff;
			for (int ty = startTileIndexY; ty <= lastTileIndexY; ty++) {
				int left = cx - halfTilePixelSize + tilePixelSize * startTileIndexX - mapXSizeOff;
				for (int tx = startTileIndexX; tx <= lastTileIndexX; tx++) {
					Rect tileRect = new Rect(left, top, left + tilePixelSize, top + tilePixelSize);

					// The center tile's index; adding tx and ty gives each drawn tile's index.
					Point tileIndex = mapPixelPoint.getTileXY();
					int tileIndexX = (tileIndex.x + tx);
					int tileIndexY = (tileIndex.y + ty);

					// Wraps indexes past the last tile back to the start. At zoom 2 there are 4
					// tiles per axis and index 5 becomes 1, index -1 becomes 3.
					tileIndexX = (tileIndexX % tileCount + tileCount) % tileCount;
					// Rows past the top or bottom repeat from the other edge, the same way.
					tileIndexY = (tileIndexY % tileCount + tileCount) % tileCount;

					layData.onDrawing(tileIndexX, tileIndexY, mZoomLevel, canvas, tileRect);

					left += tilePixelSize;
				}
				top += tilePixelSize;
			}
		}
	}

	/**
	 * Stores a copy, so later changes to the caller's point do not move the map. The listener runs
	 * outside the lock and, during animations, on a Timer thread.
	 */
	private void doSetCenter(MapPoint mapPoint) {
		synchronized (this) {
			mCenterMapPoint = new MapPoint(mapPoint);
			doSetCenterLayer(mCenterMapPoint);
		}
		if (mOnStateChangeListener != null) {
			mOnStateChangeListener.onStateChange(STATE_CHANGE_EVENT.MAP_MOVE, null);
		}
	}

	private void doSetCenterLayer(MapPoint mapPoint) {
		for (int i = 0; i < LAYER.values().length; i++) {
			ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
			for (int j = 0; j < layerList.size(); j++) {
				MapUiViewLayer layData = layerList.get(j);
				layData.onCenter(mapPoint);
			}
		}
	}

	private void doSetZoomLevelLayer(int zoomLevel) {
		for (int i = 0; i < LAYER.values().length; i++) {
			ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
			for (int j = 0; j < layerList.size(); j++) {
				MapUiViewLayer layData = layerList.get(j);
				layData.setZoomLevel(zoomLevel);
			}
		}
	}

	/**
	 * Creates the empty group lists, then puts one tile layer from the chosen source in MAP and
	 * relays its load states; errors from it are dropped.
	 */
	private void setUpLayer(XYTileDataSourceFactory.TYPE type) {

		for (int i = 0; i < mMapUiViewLayerList.length; i++) {
			mMapUiViewLayerList[i] = new ArrayList<MapUiViewLayer>();
		}

		XYTileDataSource mXYTileDataSource = XYTileDataSourceFactory.getDataSource(type);
		MapUiViewTileLayer mapLayer = new MapUiViewTileLayer(mContext, mXYTileDataSource);
		mapLayer.setOnStateChangeListener(new MapUiViewTileLayer.OnStateChangeListener() {
			@Override
			public void onStateChange(MapUiViewTileLayer.STATE state, Object arg) {
				if (mOnStateChangeListener != null) {
					if (state == MapUiViewTileLayer.STATE.MAP_LOAD_SUCCESS) {
						mOnStateChangeListener.onStateChange(STATE_CHANGE_EVENT.MAP_LOAD_SUCCESS, arg);
					} else if (state == MapUiViewTileLayer.STATE.MAP_LOAD_FAILED) {
						mOnStateChangeListener.onStateChange(STATE_CHANGE_EVENT.MAP_LOAD_FAILED, arg);
					} else if (state == MapUiViewTileLayer.STATE.MAP_UNLOAD) {
						mOnStateChangeListener.onStateChange(STATE_CHANGE_EVENT.MAP_UNLOAD, arg);
					}
				}
			}
			@Override
			public void onStateError(MapUiViewTileLayer.STATE state, Object arg) {
			}
		});

		setLayerData(LAYER.MAP, mapLayer);
	}

	/**
	 * Stops both animations first, so only one timer ever moves the center.
	 */
	private void startMoveAddPixelTask(float px, float py) {
		stopMoveToTask();
		stopMoveAddPixelTask();
		moveAddPixelTask = new MoveAddPixelTask();
		moveAddPixelTask.start(px, py);
	}

	private void startMoveToTask(MapPoint moveToMapPoint) {
		stopMoveToTask();
		moveToTask = new MoveToTask();
		// 3000 ms split over MOVE_COUNT_MAX gives a 300 ms step.
		moveToTask.start(moveToMapPoint, 3000);
	}

	private void stopMoveAddPixelTask() {
		moveAddPixelTask.stop();
	}

	private void stopMoveToTask() {
		moveToTask.stop();
	}

	@Override
	protected void onRectChanged(int x, int y, int sizeX, int sizeY) {
		super.onRectChanged(x, y, sizeX, sizeY);
		int h = (int) mCopyRightTextView.getTextHeight();
		mCopyRightTextView.setRect(x, y + sizeY - h, sizeX, h);
		// 左上
		h = (int) mMessageTextView.getTextHeight();
		mMessageTextView.setRect(x, y, sizeX, h);
	}

	/**
	 * px and py are relative to the view's own origin, since the center is taken as width/2 and
	 * height/2 without getX or getY. With MAP_SIZE 256, no pinch, a 512 px wide view and a center
	 * offset of 100, the center tile's corner is at 156. A touch at 500 is then 344 px in, which
	 * normalizes to the next tile at offset 88.
	 */
	public MapPoint convertPixelXYToMapPoint(int px, int py) {
		synchronized (this) {

			MapPixelPoint mapPixelPoint = mCenterMapPoint.getMapPixelPoint(mZoomLevel, MAP_SIZE);
			Point tilePoint = mapPixelPoint.getTileXY();
			Point offsetPoint = mapPixelPoint.getOffsetXY();

			int currentMapSize = MAP_SIZE + MAP_PINCH_POUT;
			float scaleMapSize = (float) (currentMapSize) / (float) (MAP_SIZE);

			// Scales the center's offset inside its tile to screen pixels, so centerPoint becomes
			// the screen position of the center tile's top-left corner.
			offsetPoint = new Point((int) (offsetPoint.x * scaleMapSize), (int) (offsetPoint.y * scaleMapSize));

			Point centerPoint = new Point(getWidth() / 2 - offsetPoint.x, getHeight() / 2 - offsetPoint.y);

			px = (int) ((px - centerPoint.x) / scaleMapSize);
			py = (int) ((py - centerPoint.y) / scaleMapSize);
			Point clickPoint = new Point(px, py);

			normalizeTilePoint(tilePoint, clickPoint);

			mapPixelPoint = new MapPixelPoint(tilePoint, clickPoint);

			MapPoint mp = mapPixelPoint.getMapPoint(mZoomLevel, MAP_SIZE);
			return mp;
		}
	}

	public void enablePinPout(boolean enable) {
		mEnablePinPout = enable;
	}

	public void enableSwipe(boolean enable) {
		mEnableSwipe = enable;
	}

	public MapPoint getCenter() {
		return new MapPoint(mCenterMapPoint);
	}

	public int getDefaultMapSize() {
		return MAP_SIZE;
	}

	/**
	 * Returns the live list, so a caller's changes affect drawing and touch directly.
	 */
	public ArrayList<MapUiViewLayer> getLayerData(LAYER lay) {
		synchronized (this) {
			return mMapUiViewLayerList[lay.ordinal()];
		}
	}

	public int getMapSize() {
		return MAP_SIZE + MAP_PINCH_POUT;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/**
	 * Signed difference between the drawn tile size and MAP_SIZE.
	 */
	public int getZoomOffSize() {
		return MAP_PINCH_POUT;
	}

	public boolean isEnableSwipe() {
		return mEnableSwipe;
	}

	public void moveAddPixel(int px, int py) {
		MapPoint mapPoint;
		synchronized (this) {
			// While a move runs, the center is still behind the target, so starting from the
			// target lets successive swipes add up.
			MapPoint from = moveToTask.getMoveToMapPoint();
			MapPixelPoint mapPixelPoint = (from != null ? from : mCenterMapPoint).getMapPixelPoint(mZoomLevel, MAP_SIZE);
			Point tilePoint = mapPixelPoint.getTileXY();
			Point offsetPoint = mapPixelPoint.getOffsetXY();
			offsetPoint.x = offsetPoint.x + px;
			offsetPoint.y = offsetPoint.y + py;
			normalizeTilePoint(tilePoint, offsetPoint);
			mapPixelPoint = new MapPixelPoint(tilePoint, offsetPoint);
			mapPoint = mapPixelPoint.getMapPoint(mZoomLevel, MAP_SIZE);
		}
		moveTo(mapPoint);
	}

	public void moveTo(MapPoint moveToMapPoint) {
		stopMoveAddPixelTask();
		startMoveToTask(moveToMapPoint);
	}

	/**
	 * Moves whole tiles out of the offset into the tile index, in place, until the offset is in
	 * 0..MAP_SIZE-1. An x offset of -300 with MAP_SIZE 256 becomes tile -2, offset 212. The tile
	 * index is not wrapped here.
	 */
	void normalizeTilePoint(Point mapTilePoint, Point mapTileOffPoint) {
		boolean loop = true;
		while (loop) {
			if (mapTileOffPoint.x < 0) {
				mapTilePoint.x = mapTilePoint.x - 1;
				mapTileOffPoint.x = mapTileOffPoint.x + MAP_SIZE;
			} else if (MAP_SIZE <= mapTileOffPoint.x) {
				mapTilePoint.x = mapTilePoint.x + 1;
				mapTileOffPoint.x = mapTileOffPoint.x - MAP_SIZE;
			} else {
				loop = false;
			}
		}
		loop = true;
		while (loop) {
			if (mapTileOffPoint.y < 0) {
				mapTilePoint.y = mapTilePoint.y - 1;
				mapTileOffPoint.y = mapTileOffPoint.y + MAP_SIZE;
			} else if (MAP_SIZE <= mapTileOffPoint.y) {
				mapTilePoint.y = mapTilePoint.y + 1;
				mapTileOffPoint.y = mapTileOffPoint.y - MAP_SIZE;
			} else {
				loop = false;
			}
		}
	}

	@Override
	public void onDrawView(Canvas canvas) {
		{

			// drawColor with a transparent color in the default mode would leave old pixels, so
			// CLEAR mode is used to erase them.
			if (mClearColor == Color.TRANSPARENT) {
				canvas.drawColor(mClearColor, PorterDuff.Mode.CLEAR);
			} else {
				canvas.drawColor(mClearColor);
			}

		}
		synchronized (this) {
			MapPixelPoint mapPixelPoint = mCenterMapPoint.getMapPixelPoint(mZoomLevel, MAP_SIZE);
			int mw = getX();
			int mh = getY();
			int mapWidthPx = getWidth();
			int mapHeightPx = getHeight();
			// Screen center, including the view's own position.
			int cx = mw + mapWidthPx / 2;
			int cy = mh + mapHeightPx / 2;
			int tilePixelSize = MAP_SIZE + MAP_PINCH_POUT;
			double xscale = ((double) tilePixelSize / (double) MAP_SIZE);
			int halfTilePixelSize = tilePixelSize / 2;
			// How far the center point sits from the middle of its tile, in screen pixels. An
			// offset of 200 at scale 1 gives 72, so the center tile is drawn 72 px to the left.
			int mapXSizeOff = (int) (mapPixelPoint.getOffsetXY().x * xscale) - halfTilePixelSize;
			int mapYSizeOff = (int) (mapPixelPoint.getOffsetXY().y * xscale) - halfTilePixelSize;
			int startTileIndexX = 0;
			int lastTileIndexX = 0;
			int startTileIndexY = 0;
			int lastTileIndexY = 0;
			// Half of MAP_SIZE is the smallest drawn tile size the pinch allows, so this count,
			// plus two spare, covers the view at any scale.
			int tilePixelBlockCountX = mapWidthPx / (MAP_SIZE / 2) + 2;
			int tilePixelBlockCountY = mapHeightPx / (MAP_SIZE / 2) + 2;
			{
				int offs = cx - halfTilePixelSize;
				int offe = tilePixelSize;
				// first tile whose right edge reaches past the view's left edge
				startTileIndexX = -tilePixelBlockCountX;
				while (startTileIndexX < 0) {
					int st = offs + offe * startTileIndexX - mapXSizeOff;
					int ed = st + offe;
					if (getX() < ed) {
						break;
					}
					startTileIndexX++;
				}
				// Always keeps at least one column left of the center tile.
				if (startTileIndexX >= 0) {
					startTileIndexX = -1;
				}
				// The first column whose left edge lies beyond the view's right edge ends the
				// range. If none is found within the count, 1 is kept.
				lastTileIndexX = 1;
				for (int x = 0; x < tilePixelBlockCountX; x++) {
					int st = offs + offe * x - mapXSizeOff;
					if ((getX() + getWidth()) < st) {
						lastTileIndexX = x - 1;
						break;
					}
				}
			}
			{
				// Rows are found the same way as columns.
				int offs = cy - halfTilePixelSize;
				int offe = tilePixelSize;
				startTileIndexY = -tilePixelBlockCountY;
				while (startTileIndexY < 0) {
					int st = offs + offe * startTileIndexY - mapYSizeOff;
					int ed = st + offe;
					if (getY() < ed) {
						break;
					}
					startTileIndexY++;
				}
				if (startTileIndexY >= 0) {
					startTileIndexY = -1;
				}
				lastTileIndexY = 1;
				for (int y = 0; y < tilePixelBlockCountY; y++) {
					int st = offs + offe * y - mapYSizeOff;
					if ((getY() + getHeight()) < st) {
						lastTileIndexY = y - 1;
						break;
					}
				}
			}
			// Screen rectangle of the center tile.
			Rect clip = new Rect(cx - halfTilePixelSize - mapXSizeOff, cy - halfTilePixelSize - mapYSizeOff, cx + halfTilePixelSize - mapXSizeOff,
					cy + halfTilePixelSize - mapYSizeOff);
			// Each group gets start, drawing and stop before the next group begins, so later
			// groups paint over earlier ones.
			for (int i = 0; i < LAYER.values().length; i++) {
					ArrayList<MapUiViewLayer> layerList = mMapUiViewLayerList[i];
					doLayerDrawStart(mapPixelPoint.getTileXY().x + startTileIndexX, mapPixelPoint.getTileXY().x + lastTileIndexX,
							mapPixelPoint.getTileXY().y + startTileIndexY, mapPixelPoint.getTileXY().y + lastTileIndexY, layerList, canvas);
					doLayerDrawing(layerList, canvas, startTileIndexX, lastTileIndexX, startTileIndexY, lastTileIndexY, cx, cy, mapXSizeOff, mapYSizeOff,
							tilePixelSize, halfTilePixelSize, mapPixelPoint);
					doLayerDrawStop(layerList, mapPixelPoint.getTileXY().x, mapPixelPoint.getTileXY().y, mZoomLevel, canvas, clip);
			}
		}
		super.onDrawView(canvas);
	}

	/**
	 * Tiles per axis. Since addPinPout stops at 30, this stays a positive int.
	 */
	int getTileCount() {
		return 1 << mZoomLevel;
	}

	/**
	 * Does not stop MoveToTask, because that task calls setCenter on each of its own steps.
	 */
	public void setCenter(MapPoint mapPoint) {
		stopMoveAddPixelTask();
		doSetCenter(mapPoint);
	}

	public void setClearColor(int mClearColor) {
		this.mClearColor = mClearColor;
	}

	public void setLayerData(LAYER lay, MapUiViewLayer mapLayer) {
		synchronized (this) {
			mapLayer.setZoomLevel(mZoomLevel);
			mapLayer.setTilePixelSize(MAP_SIZE + MAP_PINCH_POUT);
			mMapUiViewLayerList[lay.ordinal()].add(mapLayer);
			String copyRightString = mapLayer.getCopyRight();
			if (copyRightString != null) {
				mCopyRightTextView.addText(copyRightString);
			}
		}
	}

	public void setMessage(String txt) {
		mMessageTextView.setText(txt);
	}

	public void setMessageClickListener(OnTouchEventView clickListener) {
		mMessageTextView.setOnTouchEventView(clickListener);
	}

	public void setOnMapTouchEventListener(OnMapTouchEventListener listener) {
		mOnMapTouchEventListener = listener;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}

	/**
	 * No range check, no MAP_ZOOM event, and the pinch offset and center are left as they are.
	 */
	public void setZoomLevel(int zoomLevel) {
		this.mZoomLevel = zoomLevel;
		doSetZoomLevelLayer(zoomLevel);
	}

	/**
	 * Fling: each tick moves the center by the remaining mAddX and mAddY, then moves each of them
	 * 10 closer to zero. It stops once both are within ±10. Starting at -30 it moves -30, -20,
	 * then -10, then stops, 60 px in all.
	 */
	private class MoveAddPixelTask extends TimerTask {
		private Timer mTimer;
		private float mAddX = 0;
		private float mAddY = 0;
		private int DX_DY = 10;
		public MoveAddPixelTask() {
		}

		@Override
		public void run() {
			MapPoint mapPoint;
			// Locks the view because the center and zoom are shared with the UI thread.
			synchronized (MapUiView.this) {
				MapPixelPoint mapPixelPoint = mCenterMapPoint.getMapPixelPoint(mZoomLevel, MAP_SIZE);
				Point tilePoint = mapPixelPoint.getTileXY();
				Point offsetPoint = mapPixelPoint.getOffsetXY();
				offsetPoint.x = (int) (offsetPoint.x + mAddX);
				offsetPoint.y = (int) (offsetPoint.y + mAddY);
				normalizeTilePoint(tilePoint, offsetPoint);
				mapPixelPoint = new MapPixelPoint(tilePoint, offsetPoint);
				mapPoint = mapPixelPoint.getMapPoint(mZoomLevel, MAP_SIZE);
			}

			boolean remainX = true;
			boolean remainY = true;
			if (mAddX < -DX_DY) {
				remainX = false;
				mAddX = mAddX + DX_DY;
			} else if (DX_DY < mAddX) {
				remainX = false;
				mAddX = mAddX - DX_DY;
			}
			if (mAddY < -DX_DY) {
				remainY = false;
				mAddY = mAddY + DX_DY;
			} else if (DX_DY < mAddY) {
				remainY = false;
				mAddY = mAddY - DX_DY;
			}
			// Uses doSetCenter, not setCenter, since setCenter would stop this task's own timer.
			doSetCenter(mapPoint);
			if (remainX && remainY) {
				stop();
			}
		}

		public void start(float addX, float addY) {
			stop();
			synchronized (this) {
				// A daemon timer; the first tick comes after 10 ms, then one every 100 ms.
				mTimer = new Timer(true);
				mAddX = addX;
				mAddY = addY;
				mTimer.schedule(this, 10, 100);
			}
		}

		/**
		 * Cancels future ticks; a tick already running still finishes.
		 */
		public void stop() {
			synchronized (this) {
				if (mTimer != null) {
					mTimer.purge();
					mTimer.cancel();
					mTimer = null;
				}
			}
		}

	}

	/**
	 * Each tick moves the center a tenth of the way still left, in unscaled pixels, which slows
	 * the move as it ends. Once the step lands within MAP_SIZE of the target on both axes, it
	 * jumps to the target and stops. From 300 px away it steps to 270, then to 243, then jumps.
	 */
	private class MoveToTask extends TimerTask {
		private Timer mTimer;
		private MapPoint mMoveToMapPoint = null;
		private int MOVE_COUNT_MAX = 10;

		public MoveToTask() {

		}

		@Override
		public void run() {
			MapPixelPoint mapPixelPoint;
			synchronized (MapUiView.this) {
				mapPixelPoint = mCenterMapPoint.getMapPixelPoint(mZoomLevel, MAP_SIZE);
			}
			boolean remain = true;
			MapPoint mapPoint;
			synchronized (this) {
				// mMoveToMapPoint is read under the task's lock because start writes it from
				// another thread.
				MapPixelPoint moveToMapPixelPoint = mMoveToMapPoint.getMapPixelPoint(mZoomLevel, MAP_SIZE);
				
				// Absolute positions in unscaled pixels: tile index times MAP_SIZE plus offset.
				Point mapCenterMapXYOff = new Point(mapPixelPoint.getTileXY().x * MAP_SIZE + mapPixelPoint.getOffsetXY().x, mapPixelPoint.getTileXY().y
						* MAP_SIZE + mapPixelPoint.getOffsetXY().y);
				Point moveToMapXY = new Point(moveToMapPixelPoint.getTileXY().x * MAP_SIZE + moveToMapPixelPoint.getOffsetXY().x,
						moveToMapPixelPoint.getTileXY().y * MAP_SIZE + moveToMapPixelPoint.getOffsetXY().y);
				
				Point direction = new Point((moveToMapXY.x - mapCenterMapXYOff.x) / MOVE_COUNT_MAX, (moveToMapXY.y - mapCenterMapXYOff.y)
						/ MOVE_COUNT_MAX);
				

				Point current = new Point(mapCenterMapXYOff.x + direction.x, mapCenterMapXYOff.y + direction.y);

				remain = false;
				if ((moveToMapXY.x - MAP_SIZE < current.x && current.x < moveToMapXY.x + MAP_SIZE)
						&& (moveToMapXY.y - MAP_SIZE < current.y && current.y < moveToMapXY.y + MAP_SIZE)) {
					remain = true;
				}
				if (remain) {
					mapPoint = mMoveToMapPoint;
				} else {
					// current is an absolute position, so normalizing from tile (0,0) yields its
					// tile and offset: 700 with MAP_SIZE 256 gives tile 2, offset 188.
					Point t = new Point(0, 0);
					normalizeTilePoint(t, current);
					MapPixelPoint o = new MapPixelPoint(t, current);
					mapPoint = o.getMapPoint(mZoomLevel, MAP_SIZE);
				}
			}
			// setCenter also stops any fling before moving the center.
			setCenter(mapPoint);
			if (remain) {
				stop();
			}
		}

		public void start(MapPoint moveToMapPoint, long time) {
			stop();
			synchronized (this) {
				mTimer = new Timer(true);
				mMoveToMapPoint = moveToMapPoint;
				// The period is the total time divided into MOVE_COUNT_MAX steps.
				mTimer.schedule(this, 10, time / MOVE_COUNT_MAX);
			}
		}

		public void stop() {
			synchronized (this) {
				if (mTimer != null) {
					mTimer.purge();
					mTimer.cancel();
					mTimer = null;
				}
			}
		}

		/**
		 * The target while the move runs, else null.
		 */
		MapPoint getMoveToMapPoint() {
			synchronized (this) {
				return mTimer != null ? mMoveToMapPoint : null;
			}
		}

	}

}
