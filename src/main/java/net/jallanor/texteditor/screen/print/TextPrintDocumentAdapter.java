/*
 * Renders the editor's text as PDF pages for the Android print framework. The constructor copies
 * the text and a recoloured config into an HVTextData. onLayout builds a PrintedPdfDocument for
 * the given attributes, measures where each page ends and reports that count. onWrite then draws
 * each requested page from the previous page's end to its own and writes the PDF, so layout must
 * run first. The text is taken once, so later edits are not printed.
 */
package net.jallanor.texteditor.screen.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.TextFileData;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.view.HVOneLineData;
import net.jallanor.texteditor.view.HVTextData;
import net.jallanor.texteditor.view.HVTextEditConfig;
import net.jallanor.texteditor.view.basetext.PrintTextPosition;
import net.jallanor.util.util.DpDx;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class TextPrintDocumentAdapter extends PrintDocumentAdapter {
    private Context mContext;
    private TextFileData mTextFileData;
    private HVTextEditConfig mTextEditConfig;
    /**
     * Created in onLayout, then closed and set to null after every write.
     */
    private PrintedPdfDocument mPdfDocument;
    private PrintAttributes mPrintAttributes;
    /**
     * One entry per page: the line and sub-line on which that page ends; its size is the page
     * count reported to the framework.
     */
    private ArrayList<PrintTextPosition> mPrintLineList;
    private HVTextData mHVTextData;
    private DpDx mDpDx;
    private PreferenceDataUtil mPreferenceDataUtil;

    public TextPrintDocumentAdapter(Context context, TextFileData textFileData) {
        mContext = context;
        mPreferenceDataUtil = new PreferenceDataUtil(mContext);

        mDpDx = new DpDx(mContext);
        mTextFileData = textFileData;

        String text = mTextFileData.getHVTextEditView().getText();

        // The line-number paint's colour is passed as the sixth setColor argument below, falling
        // back to black when the view has no such paint.
        Paint paint = mTextFileData.getHVTextEditView().getTextEditConfig().getLineNumberPaint();
        int color;
        if (paint != null) {
            color = paint.getColor();
        } else {
            color = Color.BLACK;
        }

        // The changes below go to the cloned object rather than to the view's own config.
        mTextEditConfig = mTextFileData.getHVTextEditView().getTextEditConfig().clone();
        mTextEditConfig.setColor(Color.BLACK, Color.WHITE,
                Color.BLACK, Color.BLACK, Color.BLACK, color, Color.BLACK);

        // getTextSize is cast to int before dxToDp, so a size like 14.7 is converted as 14.
        mTextEditConfig.setTextSize(mDpDx.dxToDp((int) mTextEditConfig.getTextSize()));
        mTextEditConfig.setBetweenLineSize(mDpDx.dxToDp(mTextEditConfig.getBetweenLineSize()));

        // Marker visibility comes from the print preferences, not from the on-screen settings.
        mTextEditConfig.mTabShow = mPreferenceDataUtil.getPrintTabShow();
        mTextEditConfig.mCRShow = mPreferenceDataUtil.getPrintCRShow();
        mTextEditConfig.mLFShow = mPreferenceDataUtil.getPrintLFShow();
        mTextEditConfig.mEOFShow = mPreferenceDataUtil.getPrintEOFShow();

        int pad = mDpDx.dxToDp(textFileData.getHVTextEditView().getDrawPadding());
        mHVTextData = new HVTextData(mTextEditConfig,
                new Rect(pad,pad,pad,pad));
        mHVTextData.setText(text);
    }

    private boolean containsPage(PageRange[] pageRanges, int page) {
        boolean retval = false;
        for (int i = 0; i < pageRanges.length; i++) {
            if (pageRanges[i].getStart() <= page &&
                    page <= pageRanges[i].getEnd()) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        mPrintAttributes = newAttributes;
        mPdfDocument = new PrintedPdfDocument(mContext, newAttributes);
        int width = mPdfDocument.getPageWidth();
        int height = mPdfDocument.getPageHeight();
        // Measuring against the document's own page size makes the page breaks match the pages
        // drawn in onWrite.
        mHVTextData.setCanvasSize(width , height);

        //preCalc
        mPrintLineList = mHVTextData.measurePrintDraw();

        // Cancellation is only checked after measuring, so a cancelled layout still does the full
        // measurement.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
        } else {
            // The job name falls back to a string resource when there is no FileEx; either way
            // ".pdf" is appended, e.g. notes.txt becomes notes.txt.pdf.
            String fileName = mContext.getString(R.string.dialog_window_no_name);
            FileEx fileEx = mTextFileData.getFileInfo().getFileEx();
            if (fileEx != null) {
                fileName = fileEx.getName();
            }
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(fileName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
            // Passing true to onLayoutFinished reports the content as changed.
            builder.setPageCount(mPrintLineList.size());
            PrintDocumentInfo info = builder.build();

            callback.onLayoutFinished(info, true);
        }
    }

    @Override
    public void onWrite(PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        // There is nothing to write if layout never ran; after an earlier write closed the
        // document, a new one is built from the last layout's attributes.
        if (mPdfDocument == null) {
            if (mPrintAttributes == null || mPrintLineList == null) {
                callback.onWriteFailed(null);
                return;
            }
            mPdfDocument = new PrintedPdfDocument(mContext, mPrintAttributes);
        }
        PrintTextPosition lastPrintTextPosition=new PrintTextPosition(0,0);
        for (int i = 0; i < mPrintLineList.size(); i++) {
            PrintTextPosition printTextPosition = mPrintLineList.get(i);
            // Every page is walked, but only those inside a requested range are drawn.
            if (containsPage(pages, i)) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    mPdfDocument.close();
                    mPdfDocument = null;
                    return;
                }
                // startPage(i) keeps each page's number equal to its index in the whole document,
                // even when earlier pages were skipped.
                PdfDocument.Page page = mPdfDocument.startPage(i);

                mHVTextData.onPrintDraw(page.getCanvas(),
                        lastPrintTextPosition,
                        printTextPosition);

                mPdfDocument.finishPage(page);
            }

            // Pages left out still move the start on, so a chosen page begins where it ends in
            // the document.
            ArrayList<HVOneLineData> hvLineDataList =
                    mHVTextData.getTextData().get(printTextPosition.getLinePosition()).getOneLineDataList();
            if(printTextPosition.getSubLinePosition()+1<hvLineDataList.size()) {
                lastPrintTextPosition.setLinePosition(printTextPosition.getLinePosition());
                lastPrintTextPosition.setSubLinePosition(printTextPosition.getSubLinePosition()+1);
            } else {
                lastPrintTextPosition.setLinePosition(printTextPosition.getLinePosition()+1);
                lastPrintTextPosition.setSubLinePosition(0);
            }
        }

        // The document is closed and dropped whether writing succeeds or fails, so writing again
        // builds a new document.
        try {
            mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException ioe) {
            callback.onWriteFailed(ioe.toString());
            return;
        } finally {
            mPdfDocument.close();
            mPdfDocument = null;
        }

        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }
}
