package net.jallanor.util.glview.sprite.textedit;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One text line, ending in its LF (the last line ends in the EOF char), wrapped into
 * DrawableLineData parts that fit the config's drawable line size.
 */
public class LineData {
	private TextEditConfig mConfig;
	private ArrayList<CharData> mCharDataList;
	private LinkedList<DrawableLineData> mDrawableLineDataList = new LinkedList<DrawableLineData>();

	public LineData(TextEditConfig config, ArrayList<CharData> charDataList) {
		mConfig = config;
		mCharDataList = charDataList;
		calculationDrawableLineData();
	}

	/**
	 * Rewraps the line. A part takes characters while their total extent along the writing
	 * direction fits the drawable line size; every part holds at least one character.
	 */
	public void calculationDrawableLineData() {
		mDrawableLineDataList = new LinkedList<DrawableLineData>();
		float limit = mConfig.getDrawableLineSize();
		int start = 0;
		float size = 0;
		for (int i = 0; i < mCharDataList.size(); i++) {
			CharData charData = mCharDataList.get(i);
			float charSize = mConfig.isVertical() ? charData.getHeight() : charData.getWidth();
			if (i > start && limit > 0 && size + charSize > limit) {
				mDrawableLineDataList.add(new DrawableLineData(start, i - start));
				start = i;
				size = 0;
			}
			size += charSize;
		}
		mDrawableLineDataList.add(new DrawableLineData(start, mCharDataList.size() - start));
	}

	public void cleanUp() {
		mCharDataList.clear();
		mDrawableLineDataList.clear();
	}

	public int getCharCount() {
		return mCharDataList.size();
	}

	public ArrayList<CharData> getCharDataList() {
		return mCharDataList;
	}

	public LinkedList<DrawableLineData> getDrawableLineData() {
		return mDrawableLineDataList;
	}

	/**
	 * A run of the line's characters drawn as one row (or column when vertical).
	 */
	public class DrawableLineData {
		private int mStart;
		private int mCount;

		DrawableLineData(int start, int count) {
			mStart = start;
			mCount = count;
		}

		public void cleanUp() {
			mCount = 0;
		}

		public int getCharCount() {
			return mCount;
		}

		public CharData getCharData(int index) {
			return mCharDataList.get(mStart + index);
		}

		/**
		 * Index in the line of this part's first character.
		 */
		public int getStart() {
			return mStart;
		}
	}
}
