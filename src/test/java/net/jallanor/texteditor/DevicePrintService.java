package net.jallanor.texteditor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * The device's print service, which Robolectric lacks: the print spooler takes the app's document and keeps its job
 * queued until the user saves it as a PDF file through the print framework (start, layout, write, finish), and the
 * PDF writer (Skia's PDF back end, absent here) writes the pages. Registered as shadows with
 * {@code @Config(shadows = {DevicePrintService.Spooler.class, DevicePrintService.PdfWriter.class})}.
 */
public final class DevicePrintService {
    /** What the print dialog offers first: A4 at 300 dpi, with no margins. */
    public static final PrintAttributes A4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

    private DevicePrintService() {
    }

    /** The job the app gave the print service last, or null. */
    public static Job job() {
        return Spooler.sJob;
    }

    /** A print job: the document's name, the app's adapter that lays it out and the job's state. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        final PrintJobInfo mInfo;

        Job(String name, PrintDocumentAdapter adapter, PrintJobInfo info) {
            this.name = name;
            this.adapter = adapter;
            mInfo = info;
        }

        public boolean isQueued() {
            return mInfo.getState() == PrintJobInfo.STATE_QUEUED;
        }
    }

    /**
     * The user saves the queued job as a PDF file, as the print dialog's "Save as PDF" does: the adapter is started,
     * laid out on A4, writes all pages into the file and is finished, and the job is completed. Returns the page count.
     */
    public static int saveAsPdf(File pdf) throws IOException {
        Job job = job();
        if (job == null || !job.isQueued()) {
            throw new IllegalStateException("no print job is waiting");
        }
        job.adapter.onStart();
        try {
            PrintDocumentInfo info = layout(job.adapter, null, A4);
            if (info == null) {
                throw new IOException("the document was not laid out");
            }
            write(job.adapter, PageRange.ALL_PAGES, pdf);
            job.mInfo.setState(PrintJobInfo.STATE_COMPLETED);
            return info.getPageCount();
        } finally {
            job.adapter.onFinish();
        }
    }

    /** The framework lays the document out on the given attributes; returns what the adapter reports, or null. */
    public static PrintDocumentInfo layout(PrintDocumentAdapter adapter, PrintAttributes old, PrintAttributes attributes) {
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onLayout(old, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info[0] = i;
            }
        }, null);
        return info[0];
    }

    /** The framework has the adapter write the given pages into the file; returns the pages it reports written. */
    public static PageRange[] write(PrintDocumentAdapter adapter, PageRange pages, File out) throws IOException {
        PageRange[][] written = new PageRange[1][];
        String[] failure = new String[1];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[] {pages}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] p) {
                            written[0] = p;
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            failure[0] = String.valueOf(error);
                        }
                    });
        }
        if (failure[0] != null) {
            throw new IOException(failure[0]);
        }
        return written[0];
    }

    /** The print spooler behind PrintManager: it takes the document and keeps the job queued. */
    @Implements(PrintManager.class)
    public static class Spooler {
        static Job sJob;
        @RealObject
        private PrintManager mRealManager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            PrintJobInfo info = new PrintJobInfo();
            info.setId(new PrintJobId());
            info.setLabel(name);
            info.setState(PrintJobInfo.STATE_QUEUED);
            sJob = new Job(name, adapter, info);
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info),
                    ClassParameter.from(PrintManager.class, mRealManager));
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            return sJob != null && sJob.mInfo.getId().equals(id) ? sJob.mInfo : null;
        }

        @Resetter
        public static void reset() {
            sJob = null;
        }
    }

    /** The PDF writer: each page is drawn on a bitmap and written as an image page of a PDF file. */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        /** The pages of the PDF written last. */
        static List<Bitmap> sPages;
        private final List<Bitmap> mPages = new ArrayList<>();
        @RealObject
        private PdfDocument mDocument;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            mPages.add(bitmap);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                    ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        /** The document is let go (there is no native document here to close with it). */
        @Implementation
        protected void close() {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mDocument, "mCloseGuard"), "close");
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            sPages = mPages;
            int n = mPages.size();
            StringBuilder kids = new StringBuilder();
            List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", ""));
            for (int i = 0; i < n; i++) {
                Bitmap page = mPages.get(i);
                int w = page.getWidth();
                int h = page.getHeight();
                kids.append(3 + 3 * i).append(" 0 R ");
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                        + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>");
                objects.add(stream("", ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes(US_ASCII)));
                objects.add(stream("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb(page)));
            }
            objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                xref.append(String.format("%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
            }
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(start).append("\n%%EOF\n");
            out.write(pdf.toString().getBytes(ISO_8859_1));
        }

        private static String stream(String dictionary, byte[] data) {
            return "<< " + dictionary + " /Length " + data.length + " >>\nstream\n"
                    + new String(data, ISO_8859_1) + "\nendstream";
        }

        private static byte[] rgb(Bitmap page) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int[] row = new int[page.getWidth()];
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
                for (int y = 0; y < page.getHeight(); y++) {
                    page.getPixels(row, 0, row.length, 0, y, row.length, 1);
                    for (int c : row) {
                        out.write(Color.red(c));
                        out.write(Color.green(c));
                        out.write(Color.blue(c));
                    }
                }
            }
            return bytes.toByteArray();
        }
    }
}
