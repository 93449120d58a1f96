package net.jallanor.texteditor.view;

import java.util.ArrayList;

/**
 * class to keep cursor position information
 */

public class HVCursor {
	private int mLineCount;
	private int mCharCount;
	private int mPreCharPosition = -1;
	private String mComposingText = "";
	private int mComposingCursorPosition = 0;
	private int mSelectComposingStart = 0;
	private int mSelectComposingEnd = 0;

	private HVTextData hvTextData;

	public HVCursor(HVTextData htd) {
		this.hvTextData = htd;
	}

	public int getCharCount() {
		return mCharCount;
	}

	public int getComposingCursorPosition() {
		return mComposingCursorPosition;
	}

	public String getComposingText() {
		return mComposingText;
	}

	public int getLineCount() {
		return mLineCount;
	}

	public int getSelectComposingEnd() {
		return mSelectComposingEnd;
	}

	public int getSelectComposingStart() {
		return mSelectComposingStart;
	}

	public boolean isSameLine(int lineCount) {
		if (mLineCount == lineCount) {
			return true;
		}
		return false;
	}

	/**
	 * Positive direction moves down one row, anything else moves up one. Rows are the
	 * HVOneLineData regions of a line.
	 */
	public void moveLine(int direction) {
		int charCount = 0;
		// get OneLineData ArrayList of the current line
		ArrayList<HVOneLineData> regions = hvTextData.getTextData()
				.get(mLineCount).getOneLineDataList();
		// A line without regions leaves the cursor unchanged.
		if (regions.size() <= 0) {
			return;
		}

		if (direction > 0) {
			/***** cursor move to next line *****/
			// find the position corresponds to the cursor position of First Line  
			int i = 0;
			// Stops at the last region, so i is always a valid index. charCount ends as the total
			// of the regions before i.
			while (i < regions.size() - 1
					&& mCharCount >= charCount + regions.get(i).getCharCount()) {
				charCount += regions.get(i).getCharCount();
				i++;
			}

			// This code is to find the cursor position of First Line region
			int position = mCharCount - charCount;
			// The first vertical move records the column within the current region, and later
			// vertical moves reuse it, so passing through a shorter row does not lose the column.
			// moveNext, movePrev and setCharCount reset it to -1.
			if (mPreCharPosition == -1)
				mPreCharPosition = mCharCount - charCount;
			else
				position = mPreCharPosition;
			// if there is (i+1)th line at the first(current) line region
			if (i < regions.size() - 1) {
				// if the position fits into the (i+1)th region
				if ((position) < regions.get(i + 1).getCharCount()) {
					mCharCount = charCount
							+ regions.get(i).getCharCount() + position;
				} else {
					// The column is past the end of the next region, so the cursor is clamped to
					// that region's last character. Example: regions of 10 and 6 with i = 0 give
					// 15, or 14 when the region ends in EOF.
					mCharCount = (charCount
							+ regions.get(i).getCharCount() + regions
								.get(i + 1).getCharCount()) - 1;
					if (regions.get(i + 1).getDataLastHVCharData().isEOF())
						mCharCount = mCharCount - 1;
				}
			} else {
				// jump directly to the next line (fist region of secondline)
				if (mLineCount < hvTextData.getTextData().size() - 1) {

					// find the position
					ArrayList<HVOneLineData> nextLineRegions = hvTextData
							.getTextData().get(mLineCount + 1)
							.getOneLineDataList();
					mLineCount = mLineCount + 1;
					int column = position;
					// An EOF-only first region puts the cursor at 0. In a region that ends in EOF,
					// a column on the EOF goes to the char before it.
					if (column < nextLineRegions.get(0).getCharCount()) {
						if(nextLineRegions.get(0).getData().get(
								nextLineRegions.get(0).getData().size()-1)
								.isEOF()){
							if(nextLineRegions.get(0).getData().size()==1){
								mCharCount=0;
							}else{
								mCharCount= Math.min(column, nextLineRegions.get(0).getData().size() - 2);
							}
						}else{
							mCharCount = (column);
						}
					} else {
						mCharCount = (nextLineRegions.get(0).getCharCount()) - 1;
						if (nextLineRegions.get(0).getDataLastHVCharData().isEOF() && mCharCount > 0)
							mCharCount = mCharCount - 1;
					}
				}
			}
		} else {
			/***** cursor move to previous line *****/
			// find the position corresponds to the cursor position of First Line  
			// variable i indecate the corresponded region
			int i = 0;
			while (i < regions.size() - 1
					&& mCharCount >= charCount + regions.get(i).getCharCount()) {
				charCount += regions.get(i).getCharCount();
				i++;
			}

			int startPosition = mCharCount - charCount;
			if (mPreCharPosition == -1)
				mPreCharPosition = mCharCount - charCount;
			else
				startPosition = mPreCharPosition;
			if (i > 0) {
				if (startPosition >= regions.get(i - 1).getCharCount()){
					startPosition = regions.get(i - 1).getCharCount() - 1;
				}
				// Example: regions of 10 and 5, cursor in region 1 (charCount 10) at column 3,
				// gives 10 - 10 + 3 = 3.
				mCharCount = charCount- regions.get(i - 1).getCharCount() + startPosition;
			} else { // cursor is in the first region of the line
				// From the first region the cursor goes to the last region of the previous line.
				// lastRegionStart sums every region but the last. Example: regions of 8 and 4 with
				// column 6 clamp to 3, giving 11.
				if (mLineCount > 0) {
					// find the position
					mLineCount = mLineCount - 1;
					ArrayList<HVOneLineData> prevLineRegions = hvTextData
							.getTextData().get(mLineCount).getOneLineDataList();
					int lastRegionStart = 0;

					int j = 0;
					while (j < prevLineRegions.size() - 1) {
						lastRegionStart += prevLineRegions.get(j).getCharCount();
						j++;
					}
					int column = startPosition;
					if ((prevLineRegions.get(prevLineRegions.size() - 1).getCharCount() - 1) < column) {
						column = (prevLineRegions.get(prevLineRegions.size() - 1)
								.getCharCount() - 1);
					}
					mCharCount = lastRegionStart+ column;
				}
			}

		}
	}

	public void moveNext(int count) {
		mPreCharPosition = -1;

		int temp = mCharCount + count;
		int charCount = hvTextData.getTextData().get(mLineCount)
				.getCharCount();
		// no data in this line
		if (charCount == 0) {
			return;
		}
		// Example: line lengths 5 and 3, cursor at (0,4), moving 2 gives temp 1 and lands at
		// (1,1).
		if (temp >= charCount) {
			temp = temp - charCount;
			for (int i = mLineCount + 1; i < hvTextData.getTextData().size(); i++) {
				charCount = hvTextData.getTextData().get(i).getCharCount();
				// this line is empty line
				if (charCount == 0) {
					mLineCount = i;
					mCharCount = 0;
					continue;
				}
				if (temp < charCount) {
					mLineCount = i;
					mCharCount = temp;
					return;
				} else {
					temp = temp - charCount;
				}
			}
		} else {
			mCharCount = temp;
		}
	}

	public void movePrev(int count) {
		mPreCharPosition = -1;

		int temp = mCharCount - count;
		if (temp < 0) {
			if (mLineCount == 0) {
				mCharCount = 0;
				return;
			}
			// Walks back, adding each earlier line's length until the offset is non-negative.
			// Example: lengths 5 and 3, cursor at (1,1), moving 3 gives -2 + 5 = 3, so (0,3).
			for (int i = mLineCount; i >= 0; i--) {
				int j = i - 1;
				if (j < 0) {
					mCharCount = 0;
					break;
				} else {
					mLineCount = j;
					temp = temp
							+ hvTextData.getTextData().get(mLineCount)
									.getCharCount();
					if (temp >= 0) {
						mCharCount = temp;
						break;
					}
				}
			}
		} else {
			mCharCount = temp;
		}
	}

	public void setCharCount(int charCount) {
		mPreCharPosition = -1;
		mCharCount = charCount;
	}

	public void setComposingCursorPosition(int composingCursorPosition) {
		mComposingCursorPosition = composingCursorPosition;
	}
	
	public void setComposingText(String composingText) {
		mComposingText = composingText;
	}

	public void setLineCount(int lineCount) {
		mLineCount = lineCount;
	}

	public void setSelectComposing(int start, int end) {
		mSelectComposingStart = start;
		mSelectComposingEnd = end;
	}
}
