/*
 * Turns report and voucher entities into A4 PDF files under the app's folder on external storage,
 * and passes saved report data to and from database.MobileReports. Each report builder works in
 * two passes. First it lays out a heading, header lines, a data table, a totals table and a count
 * or narration in a .tmp file under Reports/TEMP. Then it reopens that file with PdfStamper and
 * writes a copy under Reports/PDF, with a random UUID and an "n of N" page number at the foot of
 * each page. File names join a title to a timestamp whose colons become spaces, and countryCode is
 * only handed on to Utility.roundOff3Decimal.
 */
package business;

import aloof.peddle.R;

import android.content.Context;
import android.os.Environment;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.VerticalPositionMark;
import entities.EMobileAccountLedger;
import entities.EMobileBill;
import entities.EMobileBillsReceivable;
import entities.EMobileReport;
import entities.EMobileTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import utilities.Utility;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.Rectangle;
import entities.EMobileAccount;
import entities.EMobileAccountsPerformance;
import entities.EMobileAmount1;
import entities.EMobileAmountPayable;
import entities.EMobileAmountReceivable;
import entities.EMobileBillsPayable;
import entities.EMobileContraVoucher;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileDayBook;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileInactiveAccount;
import entities.EMobileInactiveitems;
import entities.EMobileItem;
import entities.EMobileItem1;
import entities.EMobileItemLedger;
import entities.EMobileItemsPerformance;
import entities.EMobileJournalVoucher;
import entities.EMobileOrder;
import entities.EMobilePaymentVoucher;
import entities.EMobilePendingPurchaseOrders;
import entities.EMobilePendingSaleOrders;
import entities.EMobilePurchaseRegister;
import entities.EMobilePurchaseReturnVoucher;
import entities.EMobilePurchaseVoucher;
import entities.EMobileReceiptVoucher;
import entities.EMobileSaleRegister;
import entities.EMobileSalesReturnVoucher;
import entities.EMobileSalesVoucher;
import entities.EMobileStock;
import entities.EMobileStock1;
import entities.EMobileStockAnalysis;
import entities.EMobileStockStatus;
import entities.EMobileTransaction1;
import entities.EMobileTransaction2;
import entities.EMobileVoucherTax;
import java.io.OutputStream;
import java.util.Iterator;

// PDF report builders for the mobile day book, sale register and purchase register.
// Each builder writes a temporary PDF, adds page footers with a unique id and page
// numbers, and writes the result to its final location.
/**
 * Business layer for mobile reports. It saves, lists and loads report data through
 * database.MobileReports and renders account ledger and bills receivable reports as A4 PDFs.
 *
 * Builds the mobile bills-payable, amount-payable and amount-receivable reports as A4 PDFs. Each
 * createPdf overload writes a temporary file, stamps footers into a copy at the buildPdfFilePath
 * location and returns that path.
 *
 * Builds the mobile stock and ledger reports as A4 PDFs. Each report is written to a temp file
 * first, then copied to its public path with a UID and "page of pages" footer stamped on every
 * page.
 *
 * Builds the "Pending Sale Orders" PDF reports. Each report is first written to a temp file, then
 * stamped with a UID and page numbers into the final file. The fonts are instance fields, shared
 * by every report this object builds.
 *
 * Builds the "Pending Purchase Orders" PDF. The report is first written to a temp file, then
 * copied to the final path with a UID and page number stamped on every page.
 *
 * Builds A4 sales and sales-return invoice PDFs from mobile voucher data. The title and subtitle
 * fonts are shared by both builders.
 *
 * Builds purchase and purchase-return invoice PDFs for mobile vouchers. Each call writes a temp
 * PDF, stamps a per-report UID and page numbers onto every page, and returns the path of the
 * stamped file.
 *
 * Builds receipt, payment and journal voucher PDFs with one shared layout. Each method writes a
 * temp file first, then stamps a footer onto a copy and returns the path of that copy.
 *
 * Builds A4 PDF vouchers for debit notes, credit notes and contra entries and returns the path of
 * the finished file. Each overload renders to a temporary file first, then stamps a footer onto
 * every page while copying it to the final file.
 *
 * Builds the four mobile report PDFs. Each overload writes the report body to a temporary file. It
 * then copies that file to the final path, stamping a per-report UID and "n of N" page numbers on
 * every page, and returns the final path.
 */
public class MobileReports extends Base {

    /**
     * Heading font, 20-point bold black Times Roman. Each builder sets it on its first paragraph
     * only, and every other styled text uses subTitleFont.
     */
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20.0f, Font.BOLD, BaseColor.BLACK);
    /**
     * 15-point bold Times Roman for header lines, column headings, totals and narration. Data
     * cells built as new Phrase(text) carry no font, so they fall back to iText's default 12-point
     * Helvetica and look lighter than the headings above them.
     */
    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD,
            BaseColor.BLACK);

    /**
     * Data-access object behind save, list and load, closed in destroy. It is a second instance,
     * separate from the one the constructor hands to the base class.
     */
    database.MobileReports dal;

    /**
     * Both database.MobileReports objects are built from the same Context. One goes to Base and
     * the other is kept in dal for this class's own data calls.
     */
    public MobileReports(Context context) {
        super(context, new database.MobileReports(context));
        dal = new database.MobileReports(context);
    }

    @Override
    public void destroy() {
        // The null check lets destroy run even when dal was never set. Only dal is closed here.
        if(dal != null)
            dal.close();
    }

    // region Data

    private String buildDataFilePath() throws Exception {
        // Yields "<external storage>/<app_title>/Reports/DAT". The middle part comes from the
        // app_title string resource, so every call of this method resolves to the same folder.
        String format = "%s/%s/%s";
        Object[] arguments = {Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.app_title),
                "Reports/DAT"};
        String directoryPath = String.format(format, arguments);
        format = "Report - %s.dat";
        // Colons in the stamp from Utility.getCurrentDate(true) become spaces, because many file
        // systems reject ':' in names. For a stamp such as "S 10:05:30" the file becomes "Report -
        // S 10 05 30.dat".
        String fileName = Utility.getCurrentDate(true).replaceAll(":", " ");
        arguments = new Object[]{ fileName };
        String filePath = String.format(format, arguments);
        // Two saves whose stamps come out equal get the same path, so the second one points at the
        // same file as the first.
        return String.format("%s/%s", directoryPath, filePath);
    }

    /**
     * Fills in FilePath, DateString and Count on the report, hands it to dal.save and returns the
     * path now held in report.FilePath. This method only computes the path; anything written there
     * is done inside dal.save.
     */
    public String save(long userId, long companyId, EMobileReport report) throws Exception {
        String dataFilePath = buildDataFilePath();
        report.FilePath = dataFilePath;
        // getCurrentDate is called a second time here, apart from the call inside
        // buildDataFilePath. DateString and the stamp in the file name therefore come from two
        // separate calls.
        report.DateString = Utility.getCurrentDate(true);
        // Count is overwritten with the value Configuration reports for this user at save time,
        // whatever the caller had set.
        report.Count = Configuration.getNumberOfOfflineReports(context, userId);
        dal.save(userId, companyId, report);
        return dataFilePath;
    }

    /**
     * Pass-through to dal.list with companyId and reportFor unchanged; any filtering is done
     * there.
     */
    public List<EMobileReport> list(long companyId, byte reportFor) throws Exception {
        return dal.list(companyId, reportFor);
    }

    /**
     * Pass-through to dal.load with the path unchanged. save returns paths of the form built by
     * buildDataFilePath.
     */
    public String load(String dataFilePath) throws Exception {
        return dal.load(dataFilePath);
    }

    // endregion

    // region PDF

    private String buildFilePath(String directoryPath, String fileName) throws Exception {
        // Joins external storage, the app_title resource and the relative folder, then appends
        // fileName. For example, ("Reports/PDF", "Day Book - S.pdf") gives
        // "<storage>/<title>/Reports/PDF/Day Book - S.pdf". No folder is created here; each
        // builder calls Utility.ensureDirectory on the parent before writing.
        String format = "%s/%s/%s";
        Object[] arguments = {Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.app_title), directoryPath};
        directoryPath = String.format(format, arguments);
        return String.format("%s/%s", directoryPath, fileName);
    }

    /**
     * Public, so a caller can see where a report of a given title would go. Each call makes its
     * own getCurrentDate call, so a later call can return a different name from the one a builder
     * actually used.
     */
    public String buildPdfFilePath(String fileName) throws Exception {
        String directoryPath = "Reports/PDF";
        String format = "%s - %s.pdf";
        // Colons from the date become spaces. Title "Sales Invoice" and stamp "S 09:15:00" give
        // "Sales Invoice - S 09 15 00.pdf".
        Object[] arguments = {fileName, Utility.getCurrentDate(true).replaceAll(":", " ")};
        fileName = String.format(format, arguments);
        return buildFilePath(directoryPath, fileName);
    }

    /**
     * Same naming scheme as buildPdfFilePath, but under Reports/TEMP with a .tmp extension.
     * Builders write the unstamped PDF here, read it back for stamping and then delete it.
     */
    private String buildTempFilePath(String fileName) throws Exception {
        String directoryPath = "Reports/TEMP";
        String format = "%s - %s.tmp";
        Object[] arguments = {fileName, Utility.getCurrentDate(true).replaceAll(":", " ")};
        fileName = String.format(format, arguments);
        return buildFilePath(directoryPath, fileName);
    }

    /**
     * Builds the account ledger PDF: a header, a five-column transaction table, a totals row, then
     * the count and closing balance. Returns the path of the stamped PDF. countryCode is passed to
     * Utility.roundOff3Decimal for every rounded amount.
     */
    public String createPdf(EMobileAccountLedger accountLedger, int countryCode) throws Exception {

        String title = "Account Ledger";

        // The final and temp paths share the title, but each makes its own getCurrentDate call, so
        // their stamps may differ. Nothing below needs them to match.
        String pdfFilePath = buildPdfFilePath(title);
        String tempFilePath = buildTempFilePath(title);

        File tempFile = new File(tempFilePath);
        // The TEMP folder is created before the stream opens. Without it, FileOutputStream would
        // throw FileNotFoundException when the folder does not exist yet.
        Utility.ensureDirectory(tempFile.getParentFile());

        FileOutputStream tempOut;
        // Both branches end with a FileOutputStream on the same file. An existing file is cut to
        // zero length, and a missing one is created first. The boolean from createNewFile is
        // ignored, so the stream is opened either way.
        if(tempFile.exists()) {
            tempOut = new FileOutputStream(tempFile);
        } else {
            tempFile.createNewFile();
            tempOut = new FileOutputStream(tempFile);
        }

        // One UUID per report, made before layout and stamped unchanged on every page, so all
        // pages of this file carry the same id.
        String uid = UUID.randomUUID().toString();
        // A4 is 595 by 842 points and this constructor uses iText's default 36-point margins.
        // Content therefore spans x 36 to 559, and the footers stamped later sit 10 points under
        // the bottom margin.
        Document document = new Document(PageSize.A4);
        // Binds the document to the temp stream. Everything added after open() goes to that file,
        // and closing the document finishes it.
        PdfWriter.getInstance(document, tempOut);
        document.open();

        Paragraph heading = new Paragraph();
        heading.setFont(titleFont);
        heading.setSpacingBefore(30f);
        // Prints "***** Account Ledger Report *****", centred, in titleFont.
        heading.add(String.format("***** %s Report *****", title));
        heading.setAlignment(Element.ALIGN_CENTER);
        document.add(heading);

        Paragraph paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(15f);
        paraParty.add("Company:  " + getPrintName(accountLedger.CompanyName, accountLedger.CompanyPrint));
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        paraParty.add("Account: " + getPrintName(accountLedger.AccountName, accountLedger.AccountPrint));
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        // A Chunk wrapping a VerticalPositionMark acts as glue: text added after it is pushed to
        // the right margin. So "From Date" starts at the left and "To Date" ends at the right of
        // the same line.
        Chunk linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        // substring(0, 12) keeps the first 12 characters. A date string shorter than 12 throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException, either of
        // which stops the whole report.
        paraParty.add("From Date: " + accountLedger.FromDateString.substring(0, 12));
        paraParty.add(new Chunk(linkedChunk));
        paraParty.add("To Date: " + accountLedger.ToDateString.substring(0, 12));
        document.add(paraParty);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        // The sign picks the label. A negative balance is shown as its absolute value with "Dr";
        // zero or positive is shown as is with "Cr". Example: -1200.5 prints "Opening Balance: "
        // plus the formatted 1200.5 and " Dr".
        if(accountLedger.OpeningBalance < 0)
            paraParty.add("Opening Balance: " + Utility.roundOff3Decimal(countryCode, (accountLedger.OpeningBalance * -1)) + " Dr");
        else
            paraParty.add("Opening Balance: " + Utility.roundOff3Decimal(countryCode, accountLedger.OpeningBalance) + " Cr");
        paraParty.setAlignment(Element.ALIGN_RIGHT);
        document.add(paraParty);

        // Five columns with equal relative widths over the 523-point text width (595 minus two
        // 36-point margins), so each is about 104.6 points.
        PdfPTable table = new PdfPTable(5);
        table.setSpacingBefore(10f);
        table.setWidthPercentage(100f);
        float[] columnWidths = {2f, 2f, 2f, 2f, 2f};
        table.setWidths(columnWidths);
        PdfPCell cellDate = new PdfPCell(new Phrase("Date", subTitleFont));
        cellDate.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellDate);
        PdfPCell cellType = new PdfPCell(new Phrase("Type", subTitleFont));
        cellType.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellType);
        PdfPCell cellInvoiceNo = new PdfPCell(new Phrase("Number", subTitleFont));
        cellInvoiceNo.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellInvoiceNo);
        PdfPCell cellDebit = new PdfPCell(new Phrase("Debit", subTitleFont));
        cellDebit.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellDebit);
        PdfPCell cellCredit = new PdfPCell(new Phrase("Credit", subTitleFont));
        cellCredit.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellCredit);

        // Rows follow the order of Transactions. An empty list leaves the table with only its
        // heading row.
        int count = accountLedger.Transactions.size();
        EMobileTransaction transactionDetail;
        for (int index = 0; index < count; index++) {
            transactionDetail = accountLedger.Transactions.get(index);
            // Row cells get no font, so they print in iText's default font, not subTitleFont.
            PdfPCell c1 = new PdfPCell(new Phrase(transactionDetail.DateString.substring(0, 12)));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(transactionDetail.TypeName));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            // trim() strips padding around the voucher number. A null Number throws
            // NullPointerException.
            c1 = new PdfPCell(new Phrase(transactionDetail.Number.trim()));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            // A negative amount goes to Debit as its absolute value, with "0.0" in Credit; zero
            // and positive go to Credit. Example: -250.0 gives Debit "250.0", Credit "0.0". These
            // cells use String.valueOf, so they show Java's plain double text, not the countryCode
            // format of the totals.
            if(transactionDetail.Amount < 0) {
                c1 = new PdfPCell(new Phrase(String.valueOf(transactionDetail.Amount * -1)));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
                c1 = new PdfPCell(new Phrase("0.0"));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            } else  {
                c1 = new PdfPCell(new Phrase("0.0"));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
                c1 = new PdfPCell(new Phrase(String.valueOf(transactionDetail.Amount)));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            }
        }

        document.add(table);

        // Totals are a separate table added right after the data table. Spacing of 1 keeps it
        // close, so it reads as the closing row.
        table = new PdfPTable(3);
        table.setSpacingBefore(1f);
        table.setSpacingAfter(10f);
        table.setWidthPercentage(100f);
        float[] columnWidths2 = {6f, 2f, 2f};
        // Widths 6, 2, 2 add up to 10, like the data table's five widths of 2. The 6 spans Date,
        // Type and Number, so the two totals line up under Debit and Credit.
        table.setWidths(columnWidths2);
        PdfPCell c1 = new PdfPCell(new Phrase("Totals", subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(c1);

        // TotalDebit is multiplied by -1 with no sign test. A stored -500 reaches the formatter as
        // 500, and a stored 500 as -500.
        c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (accountLedger.TotalDebit * -1)), subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(c1);
        c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, accountLedger.TotalCredit), subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(c1);
        document.add(table);

        linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        // TransactionCount is printed as given by the entity; it is not compared with
        // Transactions.size().
        paraParty.add("Count: " + accountLedger.TransactionCount);
        paraParty.add(new Chunk(linkedChunk));
        // Same rule as the opening balance: a negative value is printed as its magnitude with
        // "Dr", anything else as is with "Cr".
        if(accountLedger.ClosingBalance < 0)
            paraParty.add("Closing Balance : " + Utility.roundOff3Decimal(countryCode, (accountLedger.ClosingBalance * -1)) + " Dr");
        else
            paraParty.add("Closing Balance : " + Utility.roundOff3Decimal(countryCode, accountLedger.ClosingBalance) + " Cr");
        paraParty.setAlignment(Element.ALIGN_RIGHT);
        document.add(paraParty);

        // The document must close before its stream, and both must close before stamping.
        // PdfReader below opens the temp file from disk and needs the complete file.
        document.close();
        tempOut.close();

        // These are declared before the try so the finally block can close the stamper and delete
        // the temp file whatever happens during stamping.
        PdfStamper stamper = null;
        File ftmp = null;
        File fo = null;

        try {
            ftmp = new File(tempFilePath);
            fo = new File(pdfFilePath);

            // Reports/PDF may not exist yet; it is created before the output stream is opened.
            Utility.ensureDirectory(fo.getParentFile());

            // String.valueOf(File) is the file's path, so the reader opens the temp file by name.
            PdfReader pdfReader = new PdfReader(String.valueOf(ftmp));
            // The new FileOutputStream belongs to the stamper from here on; stamper.close() in the
            // finally block closes it after writing the final PDF.
            stamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(fo)));

            // The page count is read once for the "of N" part of each footer.
            int n = pdfReader.getNumberOfPages();
            PdfContentByte pdfContentByte;
            Phrase phrase;
            // The counter is raised inside the body because stamper pages are numbered from 1.
            // With 3 pages, the loop stamps pages 1, 2 and 3 and then stops.
            for (int index = 0; index < pdfReader.getNumberOfPages();) {
                // getOverContent draws above the page's existing content, so the footer is not
                // hidden under the tables.
                pdfContentByte = stamper.getOverContent(++index);
                phrase = new Phrase(String.format("%s: %s", "UID", uid));
                // Left-aligned at x 36, the left margin, and y 26 (bottom margin 36 minus 10),
                // inside the empty strip at the foot of the page. The document is already closed
                // here; only its margin values are read.
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_LEFT, phrase,
                        document.left(), document.bottom() - 10, 0);
                // Page text such as "2 of 5", right-aligned to x 559, the right margin.
                phrase = new Phrase(String.format("%s of %s", index, n));
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_RIGHT, phrase,
                        document.right(), document.bottom() - 10, 0);
            }
        } finally {
            // Runs after the stamping loop whether it succeeded or not. Closing the stamper writes
            // and closes the final file, then the temp file is removed.
            if(stamper != null) {
                stamper.close();
            }
            if(ftmp != null) {
                ftmp.delete();
            }
        }

        // Reached only when stamping finished without throwing, so the returned path names the
        // stamped file.
        return pdfFilePath;
    }

    /**
     * Bills Receivable report. The header carries company, party, date range and status date; then
     * come a seven-column bill table, a totals row and the bill count. Amounts are shown without
     * sign and formatted through Utility.roundOff3Decimal with countryCode.
     */
    public String createPdf(EMobileBillsReceivable bills, int countryCode) throws Exception {

        String title = "Bills Receivable";

        String pdfFilePath = buildPdfFilePath(title);
        String tempFilePath = buildTempFilePath(title);

        File tempFile = new File(tempFilePath);
        Utility.ensureDirectory(tempFile.getParentFile());

        FileOutputStream tempOut;
        if(tempFile.exists()) {
            tempOut = new FileOutputStream(tempFile);
        } else {
            tempFile.createNewFile();
            tempOut = new FileOutputStream(tempFile);
        }

        // A fresh UUID per call, so two runs of the same report get different footer ids.
        String uid = UUID.randomUUID().toString();
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, tempOut);
        document.open();

        Paragraph heading = new Paragraph();
        heading.setFont(titleFont);
        heading.setSpacingBefore(30f);
        heading.add(String.format("***** %s Report *****", title));
        heading.setAlignment(Element.ALIGN_CENTER);
        document.add(heading);

        Paragraph paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(15f);
        paraParty.add("Company:  " + getPrintName(bills.CompanyName, bills.CompanyPrint));
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        paraParty.add("Party:  " + getPrintName(bills.AccountName, bills.AccountPrint));
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        Chunk linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        paraParty.add("From Date:  " + bills.FromDateString.substring(0, 12));
        paraParty.add(new Chunk(linkedChunk));
        paraParty.add("To Date:  " + bills.ToDateString.substring(0, 12));
        document.add(paraParty);

        // An empty string before the glue pushes "Status as on" to the right margin and leaves the
        // left half of this line blank.
        linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        paraParty.add("");
        paraParty.add(new Chunk(linkedChunk));
        paraParty.add("Status as on:  " + bills.StatusDateString.substring(0, 12));
        document.add(paraParty);

        // Widths 3, 2, 3, 2, 2.5, 2.5, 2.5 add up to 17.5. On 523 points one unit is about 29.9
        // points, so Date and Due Date get about 89.7 points and each amount column about 74.7.
        PdfPTable table = new PdfPTable(7);
        table.setSpacingBefore(10f);
        table.setWidthPercentage(100f);
        float[] columnWidths = {3f, 2f, 3f, 2f, 2.5f, 2.5f, 2.5f};
        table.setWidths(columnWidths);
        PdfPCell cell;
        cell = new PdfPCell(new Phrase("Date", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Type", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Due Date", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Days", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Ref.Number", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Pending Amount", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Total Amount", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);

        // One row per entry in Bills, in list order. The count printed later is BillCount from the
        // entity, not the number of rows drawn by this loop.
        int count = bills.Bills.size();
        EMobileBill bill;
        String rj;
        for (int index = 0; index < count; index++) {
            bill = bills.Bills.get(index);
            PdfPCell c1 = new PdfPCell(new Phrase(bill.DateString.substring(0, 12)));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(bill.TypeName));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(bill.DueDateString.substring(0, 12)));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            // Both branches build the same cell: the text of Utility.stringOfSize(8, ' ') followed
            // by ExceededDays, centred. Zero and negative day counts print the same way as
            // positive ones.
            if(bill.ExceededDays > 0) {
                rj = Utility.stringOfSize(8, ' ');
                c1 = new PdfPCell(new Phrase(rj + String.valueOf(bill.ExceededDays)));
                c1.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(c1);
            } else {
                rj = Utility.stringOfSize(8, ' ');
                c1 = new PdfPCell(new Phrase(rj + String.valueOf(bill.ExceededDays)));
                c1.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(c1);
            }
            // ReferenceNumber is printed as is; unlike Number in the ledger builders, it is not
            // trimmed.
            c1 = new PdfPCell(new Phrase(bill.ReferenceNumber));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            // A negative pending amount is flipped before formatting, so -75.25 and 75.25 print
            // the same.
            if(bill.PendingAmount < 0) {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (bill.PendingAmount * -1))));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            } else  {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, bill.PendingAmount)));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            }
            // The same rule applies to TotalAmount, so neither amount column ever shows a minus
            // sign.
            if(bill.TotalAmount < 0) {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (bill.TotalAmount * -1))));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            } else  {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, bill.TotalAmount)));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            }
        }

        document.add(table);

        // Widths 12.5, 2.5, 2.5 match the data table. 12.5 equals 3+2+3+2+2.5, the first five
        // columns, so the totals fall under Pending Amount and Total Amount.
        table = new PdfPTable(3);
        table.setSpacingBefore(1f);
        table.setSpacingAfter(10f);
        table.setWidthPercentage(100f);
        float[] columnWidths2 = {12.5f, 2.5f, 2.5f};
        table.setWidths(columnWidths2);
        PdfPCell c1 = new PdfPCell(new Phrase("Totals", subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(c1);

        // The entity's totals are printed, not sums of the rows drawn above, with the same sign
        // flip as the rows.
        if(bills.PendingAmount < 0) {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (bills.PendingAmount * -1)), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        } else  {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, bills.PendingAmount), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        }
        if(bills.TotalAmount < 0) {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (bills.TotalAmount * -1)), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        } else  {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, bills.TotalAmount), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        }
        document.add(table);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        // BillCount is printed with no spacing set, so it sits right after the totals table's
        // 10-point spacing.
        paraParty.add("Count: " + bills.BillCount);
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        // The document closes before its stream, so the temp PDF is complete on disk before
        // PdfReader opens it.
        document.close();
        tempOut.close();

        // The stamper is closed inside the try, while the reader and the output stream are closed
        // in finally. That way the reader and stream are released even when stamping throws
        // part-way.
        PdfStamper stamper;
        PdfReader pdfReader = null;
        FileOutputStream fos = null;

        // IOException and DocumentException from stamping are printed and rethrown, so no PDF
        // path is returned when stamping fails. The temp file is deleted only when stamping runs
        // to the end.
        try {
            File ftmp = new File(tempFilePath);
            File fo = new File(pdfFilePath);

            // Creates Reports/PDF when it is missing, before the output stream is opened.
            Utility.ensureDirectory(fo.getParentFile());

            pdfReader = new PdfReader(String.valueOf(ftmp));
            fos = new FileOutputStream(String.valueOf(fo));
            stamper = new PdfStamper(pdfReader, fos);

            int n = pdfReader.getNumberOfPages();
            PdfContentByte pdfContentByte;
            Phrase phrase;
            // Pages are numbered from 1. i is raised before use, so for n pages the footers read
            // "1 of n" through "n of n".
            for (int i = 0; i < pdfReader.getNumberOfPages();) {
                pdfContentByte = stamper.getOverContent(++i);
                phrase = new Phrase(String.format("%s: %s", "UID", uid));
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_LEFT, phrase,
                        document.left(), document.bottom() - 10, 0);
                phrase = new Phrase(String.format("%s of %s", i, n));
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_RIGHT, phrase,
                        document.right(), document.bottom() - 10, 0);
            }

            // Closing the stamper writes the final file. Only after that is the temp copy removed.
            stamper.close();
            ftmp.delete();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (DocumentException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs after success or failure. A second close on fos, after stamper.close() has
            // already closed it, has no further effect on a FileOutputStream.
            if (pdfReader != null)
                pdfReader.close();
            if (fos != null)
                fos.close();
        }

        return pdfFilePath;
    }

    // endregion


    public String createPdf(EMobileBillsPayable payable, int countryCode) throws Exception
    {
        // Bills Payable report, laid out like the receivable one: party, date range and status
        // date, a seven-column bill table with unsigned amounts, a totals row and BillCount. The
        // outer catch rethrows the same exception, so any failure reaches the caller unchanged.
        try
        {
            String pdfPath = buildPdfFilePath("Bills Payable");
            String tempFilePath = buildTempFilePath("Bills Payable");
            // Declared as OutputStream and assigned in both branches below before it is used.
            OutputStream outStream = null;
            File tempFile = new File(tempFilePath);
            File directory = tempFile.getParentFile();
            Utility.ensureDirectory(directory);
            if (tempFile.exists())
            {
                outStream = new FileOutputStream(tempFile);
            }
            else
            {
                tempFile.createNewFile();
                outStream = new FileOutputStream(tempFile);
            }
            // This UUID is reused for every page's left footer in the stamping pass below.
            String uniqueID = UUID.randomUUID().toString();
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, outStream);
            document.open();
            Paragraph p1 = new Paragraph();
            p1.setFont(titleFont);
            p1.setSpacingBefore(30);
            p1.add(String.format("***** %s Report *****","Bills Payable"));
            p1.setAlignment(Element.ALIGN_CENTER);
            document.add(p1);
            Paragraph p2 = new Paragraph();
            p2.setFont(subTitleFont);
            p2.setSpacingBefore(15);
            p2.add("Company:  " + super.getPrintName(payable.CompanyName, payable.CompanyPrint));
            p2.setAlignment(Element.ALIGN_LEFT);
            document.add(p2);
            Paragraph p3 = new Paragraph();
            p3.setFont(subTitleFont);
            p3.setSpacingBefore(10);
            p3.add("Party:  " + super.getPrintName(payable.AccountName, payable.AccountPrint));
            p3.setAlignment(Element.ALIGN_LEFT);
            document.add(p3);
            // Glue chunk: From Date stays at the left margin and To Date is pushed to the right.
            Chunk glue1 = new Chunk(new VerticalPositionMark());
            Paragraph p4 = new Paragraph();
            p4.setFont(subTitleFont);
            p4.setSpacingBefore(10);
            p4.add("From Date:  " + payable.FromDateString.substring(0, 12));
            p4.add(new Chunk(glue1));
            p4.add("To Date:  " + payable.ToDateString.substring(0, 12));
            document.add(p4);
            // Empty left text plus glue places the status date flush right on its own line.
            Chunk glue2 = new Chunk(new VerticalPositionMark());
            Paragraph p5 = new Paragraph();
            p5.setFont(subTitleFont);
            p5.setSpacingBefore(10);
            p5.add("");
            p5.add(new Chunk(glue2));
            p5.add("Status as on:  " + payable.StatusDateString.substring(0, 12));
            document.add(p5);

            PdfPTable tableReport = null;
            tableReport = new PdfPTable(7);
            tableReport.setSpacingBefore(10);
            tableReport.setWidthPercentage(100);
            // Same 17.5-unit widths as the receivable report, so both reports align their columns
            // the same way.
            tableReport.setWidths(new float[]{3, 2, 3, 2, 2.5f, 2.5f, 2.5f});
            PdfPCell cellHead;
            PdfPCell cellItem;

            cellHead = new PdfPCell(new Phrase("Date", subTitleFont));
            // The alignment is set on the cell that addCell returns, which is the one the table
            // keeps. Setting it after the add still reaches the output.
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Type", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Due Date", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Days", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Ref.Number", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Pending Amount", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Total Amount", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);

            int xCounter = 0;
            // The loop bound is read once from Bills.size(); the list must not change while the
            // table is being built.
            int xLen = payable.Bills.size();
            for(xCounter = 0 ; xCounter < xLen ; xCounter++)
            {
                EMobileBill eBill = payable.Bills.get(xCounter);

                cellItem = new PdfPCell(new Phrase(eBill.DateString.substring(0,12)));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);
                cellItem = new PdfPCell(new Phrase(eBill.TypeName));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);
                cellItem = new PdfPCell(new Phrase(eBill.DueDateString.substring(0,12)));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);

                String stringToPrint = "";
                // Both branches produce the same padded day-count cell, so the Days column looks
                // the same whatever the sign.
                if(eBill.ExceededDays > 0 )
                {
                    stringToPrint = Utility.stringOfSize(8, ' ') + String.valueOf(eBill.ExceededDays);
                    cellItem = new PdfPCell(new Phrase(stringToPrint));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                else
                {
                    stringToPrint = Utility.stringOfSize(8, ' ') + String.valueOf(eBill.ExceededDays);
                    cellItem = new PdfPCell(new Phrase(stringToPrint));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                cellItem = new PdfPCell(new Phrase(eBill.ReferenceNumber));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);

                // Values below zero are negated before formatting, so the column shows magnitudes
                // only. For example, -40 and 40 print alike.
                if(eBill.PendingAmount < 0)
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (eBill.PendingAmount * -1))));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, eBill.PendingAmount)));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                if(eBill.TotalAmount < 0)
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (eBill.TotalAmount * -1))));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, eBill.TotalAmount)));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
            }
            document.add(tableReport);
            PdfPTable tableTotal = new PdfPTable(3);
            tableTotal.setSpacingBefore(1);
            tableTotal.setSpacingAfter(10);
            tableTotal.setWidthPercentage(100);
            // 12.5 equals the first five data widths, placing the two totals under the Pending
            // Amount and Total Amount columns.
            tableTotal.setWidths(new float[]{12.5f, 2.5f, 2.5f});
            PdfPCell cell;
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);

            if(payable.PendingAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (payable.PendingAmount * -1)), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, payable.PendingAmount), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            if(payable.TotalAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, (payable.TotalAmount * -1)), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, payable.TotalAmount), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tableTotal);

            Paragraph p7 = new Paragraph();
            p7.setFont(subTitleFont);
            // The count is BillCount from the entity, not the number of rows drawn.
            p7.add("Count: " + payable.BillCount);
            p7.setAlignment(Element.ALIGN_LEFT);
            document.add(p7);
            // The document is closed before its stream so the temp PDF is complete on disk for the
            // reader.
            document.close();
            outStream.close();
            // Declared outside the try so finally can close them even when the stamper throws
            // part-way.
            PdfReader reader = null;
            FileOutputStream stampOut = null;

            // Stamp the UID and page numbers onto each page of the temporary PDF
            try
            {
                File oldPdfFile = new File(tempFilePath);
                File newPdfFile = new File(pdfPath);
                directory = newPdfFile.getParentFile();
                Utility.ensureDirectory(directory);
                reader = new PdfReader(String.valueOf(oldPdfFile));
                stampOut = new FileOutputStream(String.valueOf(newPdfFile));
                PdfStamper stamper = new PdfStamper(reader, stampOut);
                int total = reader.getNumberOfPages();
                int counter = 0;
                // The condition re-reads the page count each time. counter is raised first, so
                // stamps go to pages 1 through total.
                while (counter < reader.getNumberOfPages())
                {
                    counter++;
                    PdfContentByte pdfByte = stamper.getOverContent(counter);
                    // The UID footer sits at x 36, y 26 (bottom margin 36 minus 10) on A4 with
                    // default margins. The page text is mirrored at x 559.
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueID)), (document.left()), (document.bottom() - 10), 0);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", counter, total)), (document.right()), (document.bottom() - 10), 0);
                }
                // Closing the stamper writes the final PDF. Only then is the temp file deleted, so
                // a failure before this point leaves it in TEMP.
                stamper.close();
                oldPdfFile.delete();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
                throw e;
            }
            finally
            {
                // The reader and the stream are released whether stamping succeeded or not.
                // Closing the stream again after stamper.close() does nothing more.
                if (reader != null)
                    reader.close();
                if (stampOut != null)
                    stampOut.close();
            }
            return pdfPath;
        }
        catch (Exception ex)
        {
            // Rethrows the same exception object, so this catch adds no handling for the caller.
            throw ex;
        }
    }

    /**
     * Amount Payable report. The header carries company, party group and report date; then come
     * one row per entry in Amounts with account name, mobile number and amount, a single total and
     * the row count.
     */
    public String createPdf(EMobileAmountPayable payable, int countryCode) throws Exception
    {
        try
        {
            String pdfPath = buildPdfFilePath("Amount Payable");
            String tempFilePath = buildTempFilePath("Amount Payable");
            OutputStream outStream = null;
            File tempFile = new File(tempFilePath);
            File directory = tempFile.getParentFile();
            Utility.ensureDirectory(directory);
            if (tempFile.exists())
            {
                outStream = new FileOutputStream(tempFile);
            }
            else
            {
                tempFile.createNewFile();
                outStream = new FileOutputStream(tempFile);
            }
            String uniqueID = UUID.randomUUID().toString();
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, outStream);
            document.open();
            Paragraph p1 = new Paragraph();
            p1.setFont(titleFont);
            p1.setSpacingBefore(30);
            p1.add(String.format("***** %s Report *****","Amount Payable"));
            p1.setAlignment(Element.ALIGN_CENTER);
            document.add(p1);
            Paragraph p2 = new Paragraph();
            p2.setFont(subTitleFont);
            p2.setSpacingBefore(15);
            p2.add("Company:  " + super.getPrintName(payable.CompanyName, payable.CompanyPrint));
            p2.setAlignment(Element.ALIGN_LEFT);
            document.add(p2);
            Paragraph p3 = new Paragraph();
            p3.setFont(subTitleFont);
            p3.setSpacingBefore(10);
            p3.add("Party Group:  " + super.getPrintName(payable.AccountGroupName, payable.AccountGroupPrintName));
            p3.setAlignment(Element.ALIGN_LEFT);
            document.add(p3);
            Paragraph p4 = new Paragraph();
            p4.setFont(subTitleFont);
            p4.setSpacingBefore(10);
            // A single date here: no glue and no From/To range, unlike the bills reports. A
            // ReportDateString shorter than 12 characters throws at this point.
            p4.add("Report Date:  " + payable.ReportDateString.substring(0, 12));
            document.add(p4);
            PdfPTable tableReport = null;
            tableReport = new PdfPTable(3);
            tableReport.setSpacingBefore(10);
            tableReport.setWidthPercentage(100);
            // Relative widths 3, 2, 3 over 523 points give about 196, 131 and 196 points.
            tableReport.setWidths(new float[]{3, 2, 3});
            PdfPCell cellHead;
            PdfPCell cellItem;

            // The heading alignments match the data cells below: name left, mobile number centred,
            // amount right.
            cellHead = new PdfPCell(new Phrase("Account Name", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHead = new PdfPCell(new Phrase("Mobile No", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Amount", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_RIGHT);

            int xCounter = 0;
            int xLen = payable.Amounts.size();
            for(xCounter = 0 ; xCounter < xLen ; xCounter++)
            {
                EMobileAmount1 eBill = payable.Amounts.get(xCounter);

                cellItem = new PdfPCell(new Phrase(eBill.AccountName));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_LEFT);
                cellItem = new PdfPCell(new Phrase(eBill.MobileNo));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);
                // The amount is passed to Utility.roundOff3Decimal as given, with no sign flip,
                // unlike the bills reports.
                cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, eBill.Amount)));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);

            }
            document.add(tableReport);
            PdfPTable tableTotal = new PdfPTable(2);
            tableTotal.setSpacingBefore(1);
            tableTotal.setSpacingAfter(10);
            tableTotal.setWidthPercentage(100);
            // 5 equals 3 + 2, the first two data widths, so the total lines up under the Amount
            // column.
            tableTotal.setWidths(new float[]{5, 3});
            PdfPCell cell;
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
            // TotalAmount comes from the entity, not from summing the rows above.
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, payable.TotalAmount), subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tableTotal);

            Paragraph p7 = new Paragraph();
            p7.setFont(subTitleFont);
            // The count is the list size, so it always equals the number of rows drawn.
            p7.add("Count: " + payable.Amounts.size());
            p7.setAlignment(Element.ALIGN_LEFT);
            document.add(p7);
            // The temp file must be complete before the stamping pass reads it, hence document
            // first, then stream.
            document.close();
            outStream.close();

            // Stamp the UID and page numbers onto each page of the temporary PDF
            try
            {
                File oldPdfFile = new File(tempFilePath);
                File newPdfFile = new File(pdfPath);
                directory = newPdfFile.getParentFile();
                Utility.ensureDirectory(directory);
                // The reader and the stamper are locals inside the try, with no finally. If
                // stamping throws, the exception is printed and rethrown and the temp file stays
                // where it is.
                PdfReader reader = new PdfReader(String.valueOf(oldPdfFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(newPdfFile)));
                int total = reader.getNumberOfPages();
                int counter = 0;
                // Pages run 1..total because counter is raised before use.
                while (counter < reader.getNumberOfPages())
                {
                    counter++;
                    PdfContentByte pdfByte = stamper.getOverContent(counter);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueID)), (document.left()), (document.bottom() - 10), 0);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", counter, total)), (document.right()), (document.bottom() - 10), 0);
                }
                stamper.close();
                // The temp file is removed only after stamper.close() has written the final file.
                oldPdfFile.delete();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
                throw e;
            }
            return pdfPath;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Amount Receivable report, the receivable counterpart of Amount Payable: the same header,
     * three-column table, single total and list-size count, fed from the receivable entity.
     */
    public String createPdf(EMobileAmountReceivable receivable, int countryCode) throws Exception
    {
        try
        {
            String pdfPath = buildPdfFilePath("Amount Receivable");
            String tempFilePath = buildTempFilePath("Amount Receivable");
            OutputStream outStream = null;
            File tempFile = new File(tempFilePath);
            File directory = tempFile.getParentFile();
            Utility.ensureDirectory(directory);
            if (tempFile.exists())
            {
                outStream = new FileOutputStream(tempFile);
            }
            else
            {
                tempFile.createNewFile();
                outStream = new FileOutputStream(tempFile);
            }
            String uniqueID = UUID.randomUUID().toString();
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, outStream);
            document.open();
            Paragraph p1 = new Paragraph();
            p1.setFont(titleFont);
            p1.setSpacingBefore(30);
            p1.add(String.format("***** %s Report *****","Amount Receivable"));
            p1.setAlignment(Element.ALIGN_CENTER);
            document.add(p1);
            Paragraph p2 = new Paragraph();
            p2.setFont(subTitleFont);
            p2.setSpacingBefore(15);
            p2.add("Company:  " + super.getPrintName(receivable.CompanyName, receivable.CompanyPrint));
            p2.setAlignment(Element.ALIGN_LEFT);
            document.add(p2);
            Paragraph p3 = new Paragraph();
            p3.setFont(subTitleFont);
            p3.setSpacingBefore(10);
            // Party group comes from AccountGroupName and AccountGroupPrintName of the receivable
            // entity.
            p3.add("Party Group:  " + super.getPrintName(receivable.AccountGroupName, receivable.AccountGroupPrintName));
            p3.setAlignment(Element.ALIGN_LEFT);
            document.add(p3);
            Paragraph p4 = new Paragraph();
            p4.setFont(subTitleFont);
            p4.setSpacingBefore(10);
            // Only the first 12 characters of ReportDateString are printed; a shorter string
            // throws.
            p4.add("Report Date:  " + receivable.ReportDateString.substring(0, 12));
            document.add(p4);
            PdfPTable tableReport = null;
            tableReport = new PdfPTable(3);
            tableReport.setSpacingBefore(10);
            tableReport.setWidthPercentage(100);
            // Widths 3, 2, 3 give account name and amount about 196 points each, and the mobile
            // number about 131.
            tableReport.setWidths(new float[]{3, 2, 3});
            PdfPCell cellHead;
            PdfPCell cellItem;

            cellHead = new PdfPCell(new Phrase("Account Name", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHead = new PdfPCell(new Phrase("Mobile No", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_CENTER);
            cellHead = new PdfPCell(new Phrase("Amount", subTitleFont));
            tableReport.addCell(cellHead).setHorizontalAlignment(Element.ALIGN_RIGHT);

            int xCounter = 0;
            int xLen = receivable.Amounts.size();
            for(xCounter = 0 ; xCounter < xLen ; xCounter++)
            {
                EMobileAmount1 eBill = receivable.Amounts.get(xCounter);

                cellItem = new PdfPCell(new Phrase(eBill.AccountName));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_LEFT);
                cellItem = new PdfPCell(new Phrase(eBill.MobileNo));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_CENTER);
                // Row amounts are formatted as given; a negative amount is not flipped here.
                cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,eBill.Amount)));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);

            }
            document.add(tableReport);
            PdfPTable tableTotal = new PdfPTable(2);
            tableTotal.setSpacingBefore(1);
            tableTotal.setSpacingAfter(10);
            tableTotal.setWidthPercentage(100);
            // 5 = 3 + 2, so the total sits under Amount.
            tableTotal.setWidths(new float[]{5, 3});
            PdfPCell cell;
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
            // The entity's TotalAmount is printed, not a sum computed here.
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,receivable.TotalAmount), subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tableTotal);

            Paragraph p7 = new Paragraph();
            p7.setFont(subTitleFont);
            // The count is Amounts.size(), matching the rows drawn.
            p7.add("Count: " + receivable.Amounts.size());
            p7.setAlignment(Element.ALIGN_LEFT);
            document.add(p7);
            document.close();
            // The stream closes after the document, so the temp file holds the whole PDF before it
            // is reopened.
            outStream.close();

            // Stamp the UID and page numbers onto each page of the temporary PDF
            try
            {
                File oldPdfFile = new File(tempFilePath);
                File newPdfFile = new File(pdfPath);
                directory = newPdfFile.getParentFile();
                Utility.ensureDirectory(directory);
                // Opens the finished temp file for stamping. Its output goes to a new stream on
                // the final path.
                PdfReader reader = new PdfReader(String.valueOf(oldPdfFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(newPdfFile)));
                int total = reader.getNumberOfPages();
                int counter = 0;
                // counter is raised before each stamp, so pages 1..total are stamped in turn.
                while (counter < reader.getNumberOfPages())
                {
                    counter++;
                    PdfContentByte pdfByte = stamper.getOverContent(counter);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueID)), (document.left()), (document.bottom() - 10), 0);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", counter, total)), (document.right()), (document.bottom() - 10), 0);
                }
                stamper.close();
                // The temp file is deleted only on success; a thrown IOException or
                // DocumentException leaves it in TEMP.
                oldPdfFile.delete();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
                throw e;
            }
            return pdfPath;
        }
        catch (Exception ex)
        {
            // Rethrows unchanged.
            throw ex;
        }
    }


    /**
     * Day Book report. It shows company and date range, then one row per transaction with date,
     * type, number, account and the amount placed under Debit or Credit by its sign, then both
     * totals and TransactionCount.
     */
    public String createPdf(EMobileDayBook register, int countryCode) throws Exception {
        String outputFilePath;
        File tempOutputFile;
        FileOutputStream tempOutputStream;
        Document document;
        String uniqueId;
        // The locals are declared before the try so outputFilePath is still in scope at the return
        // after it. The catch rethrows, so that return is reached only on success.
        try {
            outputFilePath = buildPdfFilePath("Day Book");
            String tempOutputFilePath = buildTempFilePath("Day Book");
            tempOutputFile = new File(tempOutputFilePath);
            Utility.ensureDirectory(tempOutputFile.getParentFile());
            // FileOutputStream cuts an existing temp file to zero length, so a leftover file with
            // the same name is overwritten.
            if (tempOutputFile.exists())
                tempOutputStream = new FileOutputStream(tempOutputFile);
            else {
                tempOutputFile.createNewFile();
                tempOutputStream = new FileOutputStream(tempOutputFile);
            }
            // One id per call; every page of this report gets the same value.
            uniqueId = UUID.randomUUID().toString();

            document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, tempOutputStream);
            document.open();
            Paragraph paragraph1 = new Paragraph();
            paragraph1.setFont(titleFont);
            paragraph1.setSpacingBefore(30);
            paragraph1.add(String.format("***** %s Report *****","Day Book"));
            paragraph1.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph1);
            Paragraph paragraph2 = new Paragraph();
            paragraph2.setFont(subTitleFont);
            paragraph2.setSpacingBefore(15);
            paragraph2.add("Company: " + super.getPrintName(register.CompanyName, register.CompanyPrint));
            paragraph2.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph2);
            // Glue chunk that splits the date line: From Date at the left, To Date at the right.
            Chunk dotsChunk = new Chunk(new VerticalPositionMark());
            Paragraph paragraph3 = new Paragraph();
            paragraph3.setFont(subTitleFont);
            paragraph3.setSpacingBefore(10);
            paragraph3.add("From Date: " + register.FromDateString.substring(0, 12));
            paragraph3.add(new Chunk(dotsChunk));
            paragraph3.add("To Date: " + register.ToDateString.substring(0, 12));
            document.add(paragraph3);
            PdfPTable table = new PdfPTable(6);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
            // Widths 2, 1.3, 1.7, 3, 1.5, 1.5 add up to 11. Account gets the widest share, about
            // 142.6 of 523 points.
            table.setWidths(new float[]{2, 1.3f, 1.7f, 3, 1.5f, 1.5f});
            table.addCell(new PdfPCell(new Phrase("Date", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Type", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Number", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Account", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // rowCount is read once from Transactions; rows appear in list order.
            int rowCount = register.Transactions.size();
            for (int i = 0; i < rowCount; i++) {
                EMobileTransaction item = register.Transactions.get(i);
                table.addCell(new PdfPCell(new Phrase(item.DateString.substring(0, 12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // Number is trimmed, while AccountName and TypeName are printed as stored.
                table.addCell(new PdfPCell(new Phrase(item.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // The sign decides the column. -40 shows the formatted 40 under Debit and "0.0"
                // under Credit; 40 shows "0.0" under Debit and 40 under Credit. Unlike the account
                // ledger, these amounts go through Utility.roundOff3Decimal.
                if (item.Amount < 0) {
                    table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.Amount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table.addCell(new PdfPCell(new Phrase("0.0"))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                } else {
                    table.addCell(new PdfPCell(new Phrase("0.0"))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
            }
            document.add(table);
            table = new PdfPTable(3);
            table.setSpacingBefore(1);
            table.setSpacingAfter(10);
            table.setWidthPercentage(100);
            // 8 equals 2+1.3+1.7+3, the first four data widths, so the two totals sit under Debit
            // and Credit.
            table.setWidths(new float[]{8, 1.5f, 1.5f});
            table.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // TotalDebit is made positive only when it is negative.
            if (register.TotalDebit < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, register.TotalDebit * -1), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            else
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, register.TotalDebit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            // TotalCredit is printed as stored, with no sign test.
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, register.TotalCredit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(table);
            Paragraph paragraph4 = new Paragraph();
            paragraph4.setFont(subTitleFont);
            // TransactionCount comes from the entity.
            paragraph4.add("Count: " + register.TransactionCount);
            paragraph4.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph4);
            // Document, then stream, in this order, so the temp PDF is finished before it is
            // reopened.
            document.close();
            tempOutputStream.close();
            // Second pass: the finished temp PDF is stamped with footers into the final file.
            // Failures here are printed and rethrown, and the temp file is not deleted.
            try {
                File inputFile = new File(tempOutputFilePath);
                File outputFile = new File(outputFilePath);
                Utility.ensureDirectory(outputFile.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(inputFile));
                // The stamper writes to a new FileOutputStream on the final path; closing the
                // stamper closes that stream too.
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(outputFile)));

                int pages = reader.getNumberOfPages();
                // The index stays zero-based here and i + 1 is passed to getOverContent and the
                // page text, giving the same 1..n walk as the other builders.
                for (int i = 0; i < reader.getNumberOfPages(); i++) {
                    // do not touch existing content
                    // get a pdf content object
                    PdfContentByte pageContent = stamper.getOverContent(i + 1);

                    // footer: unique id on the left, page number on the right, e.g. "1 of 10"
                    ColumnText.showTextAligned(
                            pageContent,
                            Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s", "UID", uniqueId)),
                            document.left(),
                            document.bottom() - 10,
                            0);
                    ColumnText.showTextAligned(
                            pageContent,
                            Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s", i + 1, pages)),
                            document.right(),
                            document.bottom() - 10,
                            0);
                }
                stamper.close();
                // The delete runs only after a successful close. If stamping throws, the temp file
                // remains.
                inputFile.delete();
            }catch (IOException e){
                e.printStackTrace();
                throw e;
            }catch (DocumentException e){
                e.printStackTrace();
                throw e;
            }
        } catch (Exception ex) {
            throw ex;
        }
        // Reached only when both passes have completed.
        return outputFilePath;
    }

    /**
     * Sale Register report. It shows company, account and date range, then one row per transaction
     * with date, type, material centre, number, account, sale amount and amount, a totals row and
     * TransactionCount.
     */
    public String createPdf(EMobileSaleRegister register, int countryCode) throws Exception {
        String outputFilePath;
        File tempOutputFile;
        FileOutputStream tempOutputStream;
        Document document;
        String uniqueId;
        try {
            outputFilePath = buildPdfFilePath("Sale Register");
            String tempOutputFilePath = buildTempFilePath("Sale Register");
            tempOutputFile = new File(tempOutputFilePath);
            Utility.ensureDirectory(tempOutputFile.getParentFile());
            if (tempOutputFile.exists())
                tempOutputStream = new FileOutputStream(tempOutputFile);
            else {
                tempOutputFile.createNewFile();
                tempOutputStream = new FileOutputStream(tempOutputFile);
            }
            uniqueId = UUID.randomUUID().toString();

            document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, tempOutputStream);
            document.open();
            Paragraph paragraph1 = new Paragraph();
            paragraph1.setFont(titleFont);
            paragraph1.setSpacingBefore(30);
            paragraph1.add(String.format("***** %s Report *****","Sale Register"));
            paragraph1.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph1);
            Paragraph paragraph2 = new Paragraph();
            paragraph2.setFont(subTitleFont);
            paragraph2.setSpacingBefore(15);
            paragraph2.add("Company: " + super.getPrintName(register.CompanyName, register.CompanyPrint));
            paragraph2.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph2);
            Paragraph paragraph3 = new Paragraph();
            paragraph3.setFont(subTitleFont);
            paragraph3.setSpacingBefore(10);
            // Account line for the whole register, below the company line.
            paragraph3.add("Account: " + super.getPrintName(register.AccountName, register.AccountPrint));
            paragraph3.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph3);
            Chunk dotsChunk = new Chunk(new VerticalPositionMark());
            Paragraph paragraph4 = new Paragraph();
            paragraph4.setFont(subTitleFont);
            paragraph4.setSpacingBefore(10);
            paragraph4.add("From Date: " + register.FromDateString.substring(0, 12));
            paragraph4.add(new Chunk(dotsChunk));
            paragraph4.add("To Date: " + register.ToDateString.substring(0, 12));
            document.add(paragraph4);
            PdfPTable table = new PdfPTable(7);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
            // Widths add up to 16.1 (3+2+1.5+2+3+2.3+2.3). Each amount column gets about 74.7 of
            // 523 points.
            table.setWidths(new float[]{3, 2, 1.5f, 2, 3, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Date", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Type", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // The "Material Centre" column is filled from GodownName.
            table.addCell(new PdfPCell(new Phrase("Material Centre", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Number", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Account", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Sale", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            int rowCount = register.Transactions.size();
            for (int i = 0; i < rowCount; i++) {
                // Elements are EMobileTransaction1, which carries the GodownName and SaleAmount
                // fields used below.
                EMobileTransaction1 item = register.Transactions.get(i);
                table.addCell(new PdfPCell(new Phrase(item.DateString.substring(0, 12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.GodownName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // Both amounts are printed as passed, with no sign test; negatives reach
                // Utility.roundOff3Decimal unchanged.
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.SaleAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(table);
            table = new PdfPTable(3);
            table.setSpacingBefore(1);
            table.setSpacingAfter(10);
            table.setWidthPercentage(100);
            // 11.5 equals 3+2+1.5+2+3, so the totals line up under Sale and Amount.
            table.setWidths(new float[]{11.5f, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // Entity totals are printed, not sums of the rows.
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,register.TotalSaleAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,register.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(table);
            Paragraph paragraph5 = new Paragraph();
            paragraph5.setFont(subTitleFont);
            paragraph5.add("Count: " + register.TransactionCount);
            paragraph5.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph5);
            document.close();
            // The stream closes only after the document, so the temp file is whole before
            // PdfReader opens it.
            tempOutputStream.close();
            try {
                File inputFile = new File(tempOutputFilePath);
                File outputFile = new File(outputFilePath);
                Utility.ensureDirectory(outputFile.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(inputFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(outputFile)));

                int pages = reader.getNumberOfPages();
                // getOverContent(i + 1) turns the zero-based index into the 1-based page number
                // iText expects.
                for (int i = 0; i < reader.getNumberOfPages(); i++) {
                    // do not touch existing content
                    // get a pdf content object
                    PdfContentByte pageContent = stamper.getOverContent(i + 1);

                    // footer: unique id on the left, page number on the right, e.g. "1 of 10"
                    ColumnText.showTextAligned(
                            pageContent,
                            Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s", "UID", uniqueId)),
                            document.left(),
                            document.bottom() - 10,
                            0);
                    ColumnText.showTextAligned(
                            pageContent,
                            Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s", i + 1, pages)),
                            document.right(),
                            document.bottom() - 10,
                            0);
                }
                stamper.close();
                // The temp file is deleted only after the final file has been written.
                inputFile.delete();
            }catch (IOException e){
                e.printStackTrace();
                throw e;
            }catch (DocumentException e){
                e.printStackTrace();
                throw e;
            }
        } catch (Exception ex) {
            throw ex;
        }
        // Returned only when layout and stamping both succeeded.
        return outputFilePath;
    }

    /**
     * Purchase Register report, the purchase mirror of the Sale Register. It has the same header
     * lines and seven columns, with Purchase in place of Sale, totals from the entity and
     * TransactionCount.
     */
    public String createPdf(EMobilePurchaseRegister register, int countryCode) throws Exception {
        String outputFilePath;
        File tempOutputFile;
        FileOutputStream tempOutputStream;
        Document document;
        String uniqueId;
        try {
            outputFilePath = buildPdfFilePath("Purchase Register");
            String tempOutputFilePath = buildTempFilePath("Purchase Register");
            tempOutputFile = new File(tempOutputFilePath);
            Utility.ensureDirectory(tempOutputFile.getParentFile());
            if (tempOutputFile.exists())
                tempOutputStream = new FileOutputStream(tempOutputFile);
            else {
                tempOutputFile.createNewFile();
                tempOutputStream = new FileOutputStream(tempOutputFile);
            }
            uniqueId = UUID.randomUUID().toString();
            document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, tempOutputStream);
            document.open();
            Paragraph paragraph1 = new Paragraph();
            paragraph1.setFont(titleFont);
            paragraph1.setSpacingBefore(30);
            paragraph1.add(String.format("***** %s Report *****","Purchase Register"));
            paragraph1.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph1);
            Paragraph paragraph2 = new Paragraph();
            paragraph2.setFont(subTitleFont);
            paragraph2.setSpacingBefore(15);
            paragraph2.add("Company: " + super.getPrintName(register.CompanyName, register.CompanyPrint));
            paragraph2.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph2);
            Paragraph paragraph3 = new Paragraph();
            paragraph3.setFont(subTitleFont);
            paragraph3.setSpacingBefore(10);
            // Account line for the register, shown after the company.
            paragraph3.add("Account: " + super.getPrintName(register.AccountName, register.AccountPrint));
            paragraph3.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph3);
            Chunk dotsChunk = new Chunk(new VerticalPositionMark());
            Paragraph paragraph4 = new Paragraph();
            paragraph4.setFont(subTitleFont);
            paragraph4.setSpacingBefore(10);
            paragraph4.add("From Date: " + register.FromDateString.substring(0, 12));
            paragraph4.add(new Chunk(dotsChunk));
            paragraph4.add("To Date: " + register.ToDateString.substring(0, 12));
            document.add(paragraph4);
            PdfPTable table = new PdfPTable(7);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
            // Same widths as the sale register, summing to 16.1, so the two reports print with
            // identical column sizes.
            table.setWidths(new float[]{3, 2, 1.5f, 2, 3, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Date", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Type", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Material Centre", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Number", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Account", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // The "Purchase" column is filled from PurchaseAmount.
            table.addCell(new PdfPCell(new Phrase("Purchase", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            int rowCount = register.Transactions.size();
            for (int i = 0; i < rowCount; i++) {
                // Elements are EMobileTransaction2, which carries PurchaseAmount and GodownName.
                EMobileTransaction2 item = register.Transactions.get(i);
                table.addCell(new PdfPCell(new Phrase(item.DateString.substring(0, 12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.GodownName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // Amounts go to the formatter with their sign unchanged.
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.PurchaseAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(table);
            table = new PdfPTable(3);
            table.setSpacingBefore(1);
            table.setSpacingAfter(10);
            table.setWidthPercentage(100);
            // 11.5 covers the five text columns, so the totals fall under Purchase and Amount.
            table.setWidths(new float[]{11.5f, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // TotalPurchaseAmount and TotalAmount come from the entity.
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,register.TotalPurchaseAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,register.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(table);
            Paragraph paragraph5 = new Paragraph();
            paragraph5.setFont(subTitleFont);
            paragraph5.add("Count: " + register.TransactionCount);
            paragraph5.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph5);
            document.close();
            // Closed after the document so the temp file is complete for the stamping pass.
            tempOutputStream.close();
            try {
                File inputFile = new File(tempOutputFilePath);
                File outputFile = new File(outputFilePath);
                Utility.ensureDirectory(outputFile.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(inputFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(outputFile)));

                int pages = reader.getNumberOfPages();
                // Stamps pages 1..pages, with the page text made from i + 1.
                for (int i = 0; i < reader.getNumberOfPages(); i++) {
                    // do not touch existing content
                    // get a pdf content object
                    PdfContentByte pageContent = stamper.getOverContent(i + 1);

                    // footer: unique id on the left, page number on the right, e.g. "1 of 10"
                    ColumnText.showTextAligned(
                            pageContent,
                            Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s", "UID", uniqueId)),
                            document.left(),
                            document.bottom() - 10,
                            0);
                    ColumnText.showTextAligned(
                            pageContent,
                            Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s", i + 1, pages)),
                            document.right(),
                            document.bottom() - 10,
                            0);
                }
                stamper.close();
                // The temp file is deleted only when stamping succeeded.
                inputFile.delete();
            }catch (IOException e){
                e.printStackTrace();
                throw e;
            }catch (DocumentException e){
                e.printStackTrace();
                throw e;
            }
        } catch (Exception ex) {
            throw ex;
        }
        // The path of the stamped file, not the temp file.
        return outputFilePath;
    }

	
	/**
	 * Creates a PDF file for stock status and returns its path.
	 * 
	 * @param stockStatus The stockStatus to create the PDF file for.
	 * @param countryCode The company's CountryCode, passed on as the rounding style of quantities.
	 * @return The path of the PDF file.
	 * @throws Exception
	 */
	public String createPdf(EMobileStockStatus stockStatus, int countryCode) 
		throws Exception {
		
		// The outer catch rethrows unchanged, so failures from path building, layout or stamping
		// all reach the caller as thrown.
		try { 
			// Build the public and temp path.
			String publicPath = this.buildPdfFilePath("Stock Status");
			// Built with its own getCurrentDate call; it need not share a stamp with publicPath.
			String tempPath = this.buildTempFilePath("Stock Status");
			
			// Create a FileOutputStream in the temp path.
			File temporaryFile = new File(tempPath);
            // Creates the TEMP folder when it is missing, before the temp stream is opened.
            Utility.ensureDirectory(temporaryFile.getParentFile());
            FileOutputStream fileOutputStream;
            if (temporaryFile.exists()){
                fileOutputStream = new FileOutputStream(temporaryFile);
            } else {
                temporaryFile.createNewFile();
                fileOutputStream = new FileOutputStream(temporaryFile);
            }
			
            // Set the UID for the PDF file.
            String uid = UUID.randomUUID().toString();
            
            // Build the document.
            Document doc = new Document(PageSize.A4);
            // Everything added to doc from here on goes into the temp file.
            PdfWriter.getInstance(doc, fileOutputStream);
            doc.open();
            
            
            Paragraph header = new Paragraph();
            header.setFont(titleFont);
            header.setSpacingBefore(30);
            header.add(String.format("***** %s Report *****","Stock Status"));
            header.setAlignment(Element.ALIGN_CENTER);
            doc.add(header);
            
            
         // CompanyName
            Paragraph company = new Paragraph();
            company.setFont(subTitleFont);
            company.setSpacingBefore(15);
            company.add("Company: "+super.getPrintName(stockStatus.CompanyName, stockStatus.CompanyPrintName));
            company.setAlignment(Element.ALIGN_LEFT);
            doc.add(company);
            
               
            Paragraph date = new Paragraph();
            date.setFont(subTitleFont);
            date.setSpacingBefore(10);
            // The status date is right-aligned on its own line; StatusDateString needs at least 12
            // characters.
            date.add("Status as on: "+stockStatus.StatusDateString.substring(0,12));
            date.setAlignment(Element.ALIGN_RIGHT);
            doc.add(date);
            
            // Four columns with widths 3, 2, 2, 2 (sum 9). Item gets about 174 of 523 points and
            // each of the others about 116.
            PdfPTable table = new PdfPTable(4);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths = new float[]{3f,2f,2f, 2f};
            table.setWidths(columnWidths);
            
            
            //add cells
            PdfPCell itemCell = new PdfPCell(new Phrase("Item", subTitleFont));
            table.addCell(itemCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell unitCell = new PdfPCell(new Phrase("Unit",subTitleFont));
            table.addCell(unitCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell groupCell = new PdfPCell(new Phrase("Group",subTitleFont));
            table.addCell(groupCell).setHorizontalAlignment(Element.ALIGN_CENTER);
         
            PdfPCell quantityCell = new PdfPCell(new Phrase("Qty.",subTitleFont));
            table.addCell(quantityCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            // One row per stock entry, in list order; an empty list leaves only the heading row.
            int count = stockStatus.Stocks.size();
          
            for(int i=0;i<count;i++)
            {
            	EMobileStock stock = stockStatus.Stocks.get(i);
            	table.addCell(new PdfPCell(new Phrase(stock.ItemName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock.GroupName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // countryCode is passed through to the three-decimal rounding along with the value.
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stock.ClosingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            
            
            
            doc.add(table);
            
                      
            
            PdfPTable table2 = new PdfPTable(2);
            table2.setSpacingBefore(1);
            table2.setSpacingAfter(10);
            table2.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths2 = new float[]{7f,2f};
            // 7 equals 3+2+2, so the total quantity lines up under Qty.
            table2.setWidths(columnWidths2);
            
            
            //add cells
            PdfPCell totalCell = new PdfPCell(new Phrase("Totals",subTitleFont));
            table2.addCell(totalCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            // TotalQuantity comes from the entity and is formatted like the rows.
            PdfPCell totalQtyCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stockStatus.TotalQuantity),subTitleFont));
            table2.addCell(totalQtyCell).setHorizontalAlignment(Element.ALIGN_RIGHT);

            
            doc.add(table2);
            
            // ItemCount
            Paragraph count1 = new Paragraph();
            count1.setFont(subTitleFont);
            // ItemCount comes from the entity.
            count1.add("Count: "+stockStatus.ItemCount);
            count1.setAlignment(Element.ALIGN_LEFT);
            doc.add(count1);
            doc.close();
        
            fileOutputStream.close();
            
            // Declared before the try so the finally block can close them even when stamping
            // throws.
            PdfReader reader = null;
            FileOutputStream stampOut = null;
            // Stamp the UID and page numbers onto each page and write the final file.
            try {
                    File f = new File(tempPath);
                    File f1 = new File(publicPath);
                    Utility.ensureDirectory(f1.getParentFile());
                    
                    reader = new PdfReader(String.valueOf(f));
                    stampOut = new FileOutputStream(String.valueOf(f1));
                    PdfStamper stamper = new PdfStamper(reader, stampOut);
                    int n = reader.getNumberOfPages();
                    int i = 0;
                    // i is raised first, so pages 1..n are stamped.
                    while ( i < reader.getNumberOfPages()) {
                        i++;
                        PdfContentByte over = stamper.getOverContent(i);
                        ColumnText.showTextAligned(over, Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s","UID",uid)),
                            doc.left(), doc.bottom() - 10.0f, 0);
                    
                        ColumnText.showTextAligned(over, Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s",i,n)),
                            doc.right(), doc.bottom() - 10.0f, 0);
                    }
                    // Closing the stamper writes the public file; the temp file is removed after
                    // that.
                    stamper.close();
                    f.delete();
            
            }catch (IOException e) {
                    e.printStackTrace();
                    throw e;
            } catch (DocumentException e) {
                    e.printStackTrace();
                    throw e;
            } finally {
                    // Runs on success and failure. Closing stampOut again after the stamper has
                    // closed it does nothing more.
                    if (reader != null)
                        reader.close();
                    if (stampOut != null)
                        stampOut.close();
            }
            
            // Path of the stamped file under Reports/PDF.
            return publicPath;
		} catch (Exception e) {
		    throw e;
        }
	}
	
	/**
	 * Creates a PDF file for stock analysis and returns its path.
	 * 
	 * @param stockAnalysis The stock analysis to create the PDF file for.
	 * @param countryCode The company's CountryCode, passed on as the rounding style of quantities.
	 * @return The path of the PDF file.
	 * @throws Exception
	 */
	public String createPdf(EMobileStockAnalysis stockAnalysis, int countryCode) 
		throws Exception {
		// Layout: company, date range, a seven-column table with one row per stock line, then a
		// single total quantity. Any exception is rethrown unchanged.
		try {
			// Build the public and temp path.
			String publicPath = this.buildPdfFilePath("Stock Analysis");
			String tempPath = this.buildTempFilePath("Stock Analysis");
			
			// Create a FileOutputStream in the temp path.
			File temporaryFile = new File(tempPath);
            Utility.ensureDirectory(temporaryFile.getParentFile());
            FileOutputStream fileOutputStream;
            if (temporaryFile.exists()){
                fileOutputStream = new FileOutputStream(temporaryFile);
            } else {
                temporaryFile.createNewFile();
                fileOutputStream = new FileOutputStream(temporaryFile);
            }
			
            // Set the UID for the PDF file.
            String uid = UUID.randomUUID().toString();
            
            // Build the document.
            Document doc = new Document(PageSize.A4);
            PdfWriter.getInstance(doc, fileOutputStream);
            doc.open();
            
            
            
            Paragraph header = new Paragraph();
            header.setFont(titleFont);
            header.setSpacingBefore(30);
            header.add(String.format("***** %s Report *****","Stock Analysis"));
            header.setAlignment(Element.ALIGN_CENTER);
            doc.add(header);
            
            
         // CompanyName
            Paragraph company = new Paragraph();
            company.setFont(subTitleFont);
            company.setSpacingBefore(15);
            company.add("Company: "+super.getPrintName(stockAnalysis.CompanyName, stockAnalysis.CompanyPrintName));
            company.setAlignment(Element.ALIGN_LEFT);
            doc.add(company);
            
            
            
            // Glue chunk: From Date on the left, To Date pushed to the right margin.
            Chunk date2 = new Chunk(new VerticalPositionMark());
            Paragraph date = new Paragraph();
            date.setFont(subTitleFont);
            date.setSpacingBefore(10);
            date.add("From Date: "+stockAnalysis.FromDateString.substring(0, 12));
            date.add(new Chunk(date2));
            date.add("To Date: "+stockAnalysis.ToDateString.substring(0, 12));
            doc.add(date);
            
            // Widths 4, 1.5 and five times 2.5 add up to 18. Item takes about 116 of 523 points,
            // and each quantity column about 72.6.
            PdfPTable table = new PdfPTable(7);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths = new float[]{4f,1.5f,2.5f, 2.5f, 2.5f,2.5f,2.5f};
            table.setWidths(columnWidths);
            
            
            //add cells
            PdfPCell itemCell = new PdfPCell(new Phrase("Item", subTitleFont));
            table.addCell(itemCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell unitCell = new PdfPCell(new Phrase("Unit",subTitleFont));
            table.addCell(unitCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell groupCell = new PdfPCell(new Phrase("Group",subTitleFont));
            table.addCell(groupCell).setHorizontalAlignment(Element.ALIGN_CENTER);
         
            PdfPCell quantityInCell = new PdfPCell(new Phrase("Qty. In",subTitleFont));
            table.addCell(quantityInCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell quantityOutCell = new PdfPCell(new Phrase("Qty. Out",subTitleFont));
            table.addCell(quantityOutCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            
            PdfPCell openingStockCell = new PdfPCell(new Phrase("Opening Qty.",subTitleFont));
            table.addCell(openingStockCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell closingStockCell = new PdfPCell(new Phrase("Closing Qty.",subTitleFont));
            table.addCell(closingStockCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            
            
            
            // One row per stock line, in list order.
            int count = stockAnalysis.Stocks.size();
          
            for(int i=0;i<count;i++)
            {
            	EMobileStock1 stock1 = stockAnalysis.Stocks.get(i);
            	table.addCell(new PdfPCell(new Phrase(stock1.ItemName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock1.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock1.GroupName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // Incoming, opening and closing stock are printed as given; only outgoing stock is
                // sign-flipped.
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stock1.IncomingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                 // A negative OutgoingStock is negated so Qty. Out shows a magnitude: -12 prints
                 // as the formatted 12.
                 if(stock1.OutgoingStock<0.0)
                {
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stock1.OutgoingStock*-1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stock1.OutgoingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stock1.OpeningStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stock1.ClosingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            	
            }
            
            
            
            doc.add(table);
            
                      
            
            PdfPTable table2 = new PdfPTable(2);
            table2.setSpacingBefore(1);
            table2.setSpacingAfter(10);
            table2.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths2 = new float[]{15.5f,2.5f};
            // 15.5 + 2.5 equals 18, the data table's total width, so the single total sits under
            // the last column, Closing Qty.
            table2.setWidths(columnWidths2);
            
            
            //add cells
            PdfPCell totalCell = new PdfPCell(new Phrase("Totals",subTitleFont));
            table2.addCell(totalCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            // TotalQuantity comes from the entity, not summed here.
            PdfPCell totalQtyCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,stockAnalysis.TotalQuantity),subTitleFont));
            table2.addCell(totalQtyCell).setHorizontalAlignment(Element.ALIGN_RIGHT);

            
            doc.add(table2);
            
            // ItemCount
            Paragraph count1 = new Paragraph();
            count1.setFont(subTitleFont);
            // ItemCount comes from the entity.
            count1.add("Count: "+stockAnalysis.ItemCount);
            count1.setAlignment(Element.ALIGN_LEFT);
            doc.add(count1);
            doc.close();
        
            fileOutputStream.close();
            
            try {
                    File f = new File(tempPath);
                    File f1 = new File(publicPath);
                    Utility.ensureDirectory(f1.getParentFile());
                    
                    // No finally here. On failure the exception is printed and rethrown and the
                    // temp file is not deleted.
                    PdfReader reader = new PdfReader(String.valueOf(f));
                    PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(f1)));
                    int n = reader.getNumberOfPages();
                    int i = 0;
                    // Pages are stamped 1..n, with i raised before each stamp.
                    while ( i < reader.getNumberOfPages()) {
                        i++;
                        PdfContentByte over = stamper.getOverContent(i);
                        ColumnText.showTextAligned(over, Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s","UID",uid)),
                            doc.left(), doc.bottom() - 10.0f, 0);
                    
                        ColumnText.showTextAligned(over, Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s",i,n)),
                            doc.right(), doc.bottom() - 10.0f, 0);
                    }
                    stamper.close();
                    // The temp file is deleted only after the stamper has written the public file.
                    f.delete();
            
            }catch (IOException e) {
                    e.printStackTrace();
                    throw e;
            } catch (DocumentException e) {
                    e.printStackTrace();
                    throw e;
            }
            
            
            return publicPath;
		} catch (Exception e) {
		    throw e;
        }
	}
	
	/**
	 * Creates a PDF file for Item Ledger and returns its path.
	 * 
	 * @param itemLedger The item ledger to create the PDF file for.
	 * @param countryCode The company's CountryCode, passed on as the rounding style of amounts and
	 *            quantities.
	 * @return The path of the PDF file.
	 * @throws Exception
	 */
	public String createPdf(EMobileItemLedger itemLedger, int countryCode) 
		throws Exception {
		// Any exception is rethrown unchanged; the method returns only after both passes complete.
		try {
			// Build the public and temp path.
			String publicPath = this.buildPdfFilePath("Item Ledger");
			String tempPath = this.buildTempFilePath("Item Ledger");
			
			// Create a FileOutputStream in the temp path.
			File temporaryFile = new File(tempPath);
            Utility.ensureDirectory(temporaryFile.getParentFile());
            FileOutputStream fileOutputStream;
            if (temporaryFile.exists()){
                fileOutputStream = new FileOutputStream(temporaryFile);
            } else {
                temporaryFile.createNewFile();
                fileOutputStream = new FileOutputStream(temporaryFile);
            }
			
            // Set the UID for the PDF file.
            String uid = UUID.randomUUID().toString();
            
            // Build the document.
            Document doc = new Document(PageSize.A4);
            PdfWriter.getInstance(doc, fileOutputStream);
            doc.open();
            
            
            
            Paragraph header = new Paragraph();
            header.setFont(titleFont);
            header.setSpacingBefore(30);
            header.add(String.format("***** %s Report *****","Item Ledger"));
            header.setAlignment(Element.ALIGN_CENTER);
            doc.add(header);
            
            
         // CompanyName
            Paragraph company = new Paragraph();
            company.setFont(subTitleFont);
            company.setSpacingBefore(15);
            company.add("Company: "+super.getPrintName(itemLedger.CompanyName, itemLedger.CompanyPrint));
            company.setAlignment(Element.ALIGN_LEFT);
            doc.add(company);
            
            
            
            // Glue chunk used to push To Date to the right margin.
            Chunk date2 = new Chunk(new VerticalPositionMark());
            Paragraph date = new Paragraph();
            date.setFont(subTitleFont);
            date.setSpacingBefore(10);
            date.add("From Date: "+itemLedger.FromDateString.substring(0, 12));
            date.add(new Chunk(date2));
            date.add("To Date: "+itemLedger.ToDateString.substring(0, 12));
            doc.add(date);
            
			// Unit
			Chunk unit1 = new Chunk(new VerticalPositionMark());
			Paragraph unit = new Paragraph();
			unit.setFont(subTitleFont);
			unit.setSpacingBefore(10);
			// UnitName is printed as is, and the glue pushes the opening stock to the right of the
			// same line.
			unit.add("Unit: " + itemLedger.UnitName);
			unit.add(new Chunk(unit1));
			// Both branches add the same text, so zero, negative and positive opening stock all
			// print the same way, sign included.
			if(itemLedger.OpeningStock<=0.0)
			unit.add("Opening Stock: "
					+ Utility.roundOff3Decimal(countryCode, itemLedger.OpeningStock));
			else
			unit.add("Opening Stock: "
					+ Utility.roundOff3Decimal(countryCode, itemLedger.OpeningStock));
			doc.add(unit);
            
            // Widths 1.7, 1, 2 and four times 1.5 add up to 10.7. Number gets about 97.8 of 523
            // points.
            PdfPTable table = new PdfPTable(7);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths = new float[]{1.7f,1f,2f, 1.5f, 1.5f,1.5f,1.5f};
            table.setWidths(columnWidths);
            
            
            //add cells
            PdfPCell dateCell = new PdfPCell(new Phrase("Date", subTitleFont));
            table.addCell(dateCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell typeCell = new PdfPCell(new Phrase("Type",subTitleFont));
            table.addCell(typeCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell numberCell = new PdfPCell(new Phrase("Number",subTitleFont));
            table.addCell(numberCell).setHorizontalAlignment(Element.ALIGN_CENTER);
         
            
            // Column order is Date, Type, Number, Amount In, Amount Out, Qty. In, Qty. Out, and
            // each row below must add its cells in that order.
            PdfPCell amountInCell = new PdfPCell(new Phrase("Amount In",subTitleFont));
            table.addCell(amountInCell).setHorizontalAlignment(Element.ALIGN_CENTER);
             
            PdfPCell amountOutCell = new PdfPCell(new Phrase("Amount Out",subTitleFont));
            table.addCell(amountOutCell).setHorizontalAlignment(Element.ALIGN_CENTER);
             
            
            PdfPCell quantityInCell = new PdfPCell(new Phrase("Qty. In",subTitleFont));
            table.addCell(quantityInCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell quantityOutCell = new PdfPCell(new Phrase("Qty. Out",subTitleFont));
            table.addCell(quantityOutCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            // count is read once; rows follow the order of Transactions.
            int count = itemLedger.Transactions.size(); 
            for(int i=0;i<count;i++)
            { 
            	EMobileTransaction transaction = itemLedger.Transactions.get(i);
                table.addCell(new PdfPCell(new Phrase(transaction.DateString.substring(0,12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(transaction.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(transaction.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // The amount's sign picks the side. -300 puts "0.0" in Amount In and the formatted
                // 300 in Amount Out; zero and above go to Amount In with "0.0" in Amount Out.
                if(transaction.Amount<0.0)
                {
                	table.addCell(new PdfPCell(new Phrase(String.valueOf("0.0")))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,transaction.Amount*-1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                
                }
                else
                {
                	 table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,transaction.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                	 table.addCell(new PdfPCell(new Phrase(String.valueOf("0.0")))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                
                }
                // Quantity is split the same way, but the unused side gets an empty cell instead
                // of "0.0". addCell(String) builds that cell from the table's default cell
                // settings.
                if(transaction.Quantity<0.0)
                {
                	table.addCell("");
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,transaction.Quantity*-1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,transaction.Quantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                	table.addCell("");
                }
            } 
            
            
            doc.add(table);
            
                      
            
            // Three cells: the label and the two stock totals.
            PdfPTable table2 = new PdfPTable(3);
            table2.setSpacingBefore(1);
            table2.setSpacingAfter(10);
            table2.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths2 = new float[]{7.7f,1.5f,1.5f};
            // 7.7 equals 1.7+1+2+1.5+1.5, the width of the first five data columns, so the totals
            // fall under Qty. In and Qty. Out.
            table2.setWidths(columnWidths2);
            
            
            //add cells
            PdfPCell totalCell = new PdfPCell(new Phrase("Totals",subTitleFont));
            table2.addCell(totalCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            // TotalStockIn is printed as stored.
            PdfPCell totalStockInCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,itemLedger.TotalStockIn),subTitleFont));
            table2.addCell(totalStockInCell).setHorizontalAlignment(Element.ALIGN_RIGHT);

            // TotalStockOut is made positive only when negative, matching the rows' Qty. Out
            // column.
            if(itemLedger.TotalStockOut<0.0)
            {
                PdfPCell totalStockOutCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,itemLedger.TotalStockOut*-1),subTitleFont));
                table2.addCell(totalStockOutCell).setHorizontalAlignment(Element.ALIGN_RIGHT);
     
            }
            else
            {
                PdfPCell totalStockOutCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,itemLedger.TotalStockOut),subTitleFont));
                table2.addCell(totalStockOutCell).setHorizontalAlignment(Element.ALIGN_RIGHT);
    
            }
            
            doc.add(table2);
            
			// Glue chunk: Count at the left, Closing Stock at the right of the same line.
			Chunk close = new Chunk(new VerticalPositionMark());
			Paragraph close1 = new Paragraph();
			close1.setFont(subTitleFont);
			close1.add("Count: " + itemLedger.TransactionCount);
			close1.add(new Chunk(close));
			// Identical branches again: the closing stock prints with its own sign whatever its
			// value.
			if(itemLedger.ClosingStock<=0.0)
			close1.add("Closing Stock: "
					+ Utility.roundOff3Decimal(countryCode, itemLedger.ClosingStock));
			else
			close1.add("Closing Stock: "
					+ Utility.roundOff3Decimal(countryCode, itemLedger.ClosingStock));
			doc.add(close1);
			// The document closes first so the temp file is complete before its stream is closed
			// and reread.
			doc.close();

			fileOutputStream.close();
			
			try {
                File f = new File(tempPath);
                File f1 = new File(publicPath);
                Utility.ensureDirectory(f1.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(f));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(f1)));
                int n = reader.getNumberOfPages();
                int i = 0;
                // i is raised before use, so the footers read "1 of n" through "n of n".
                while ( i < reader.getNumberOfPages()) {
                    i++;
                    PdfContentByte over = stamper.getOverContent(i);
                    ColumnText.showTextAligned(over, Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s","UID",uid)),
                            doc.left(), doc.bottom() - 10.0f, 0);
                    
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s",i,n)),
                            doc.right(), doc.bottom() - 10.0f, 0);
                }
                stamper.close();
                // The temp file is removed only after a successful stamp.
                f.delete();
        
			}catch (IOException e) {
				e.printStackTrace();
				throw e;
			} catch (DocumentException e) {
				e.printStackTrace();
				throw e;
			}
			return publicPath;
		} catch (Exception e) {
		    throw e;
        }
	}
	
	/**
	 * Creates a PDF file for the pending sale orders, choosing between the two
	 * layouts by the flag. Returns the file's path.
	 * 
	 * @param parentSaleOrders
	 *            The pending sale orders to make the PDF file with.
	 * @return The file's path.
	 * @throws Exception
	 */
	public String createPdf(
			EMobilePendingSaleOrders parentSaleOrders, boolean printEANNumber, int countryCode)
			throws Exception {
		// printEANNumber picks the layout. true uses createPdf1, the ten-column layout with
		// reference, dates, item and order totals; false uses the five-column layout. Both use the
		// "Pending Sale Orders" naming scheme.
		try {
			if (printEANNumber)
				return createPdf1(parentSaleOrders,countryCode);
			else
				return createPdf(parentSaleOrders,countryCode);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Creates a PDF file for the pending purchase orders, choosing between the
	 * two layouts by the flag. Returns the file's path.
	 * 
	 * @param parentPurchaseOrders
	 *            The pending purchase orders to make the PDF file with.
	 * @return The file's path.
	 * @throws Exception
	 */
	public String createPdf(
			EMobilePendingPurchaseOrders parentPurchaseOrders,
			boolean printEANNumber, int countryCode) throws Exception {
		// Same dispatch for purchase orders. true goes to the ten-column createPdf1 and false to
		// the five-column createPdf, both named "Pending Purchase Orders".
		try {
			if (printEANNumber)
				return createPdf1(parentPurchaseOrders,countryCode);
			else
				return createPdf(parentPurchaseOrders,countryCode);
		} catch (Exception e) {
			throw e;
		}
	}


    /**
     * Writes a five-column report with one row per order: account, unit, price, pending quantity
     * and pending amount. It returns the final file's path. Numeric cells are formatted with
     * countryCode via Utility.roundOff3Decimal.
     */
    private String createPdf(EMobilePendingSaleOrders pendingOrders, int countryCode) throws Exception {

        // Both paths start empty and are set at the top of the try. The return below is reached
        // only when the try completes.
        String filePath = "";
        String tempFilePath = "";
        try {
            // Get the paths for the final and the temporary pdf file.
            filePath = buildPdfFilePath("Pending Sale Orders");
            tempFilePath = buildTempFilePath("Pending Sale Orders");
            // Creating the Temporary File.
            File tempfile = new File(tempFilePath);
            Utility.ensureDirectory(tempfile.getParentFile());
            FileOutputStream fos;
            // An existing temp file is cut to zero length by the new stream, and a missing one is
            // created first.
            if (tempfile.exists())
                fos = new FileOutputStream(tempfile);
            else {
                tempfile.createNewFile();
                fos = new FileOutputStream(tempfile);
            }
            // Creating the Temporary file done.
            String uuid = UUID.randomUUID().toString();
            // A4 with default 36-point margins; these margins also place the footers stamped
            // later.
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, fos);
            document.open();
            Paragraph p = new Paragraph();
            p.setFont(titleFont);
            p.setSpacingBefore(30.0f);
            p.add(String.format("***** %s Report *****", "Pending Sale Orders"));
            // Paragraph.ALIGN_CENTER is the Element constant reached through Paragraph, the same
            // value as Element.ALIGN_CENTER used elsewhere.
            p.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p);
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(15.0f);
            p.add("Company: " + super.getPrintName(pendingOrders.CompanyName, pendingOrders.CompanyPrint));
            p.setAlignment(Paragraph.ALIGN_LEFT);
            document.add(p);
            // Dates section start here...
            Chunk glue;
            PdfPTable table;
            PdfPCell cell;
            glue = new Chunk(new VerticalPositionMark());
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(10.0f);
            p.add("From Date: " + pendingOrders.FromDateString.substring(0, 12));
            p.add(new Chunk(glue));
            p.add("To Date: " + pendingOrders.ToDateString.substring(0, 12));
            document.add(p);
            // Dates section end here...
            glue = new Chunk(new VerticalPositionMark());
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(10.0f);
            // The entity-level AccountName is printed after "Accounts:", and the glue pushes the
            // status date to the right.
            p.add("Accounts: " + pendingOrders.AccountName);
            p.add(new Chunk(glue));
            p.add("Status as on:  " + pendingOrders.StatusDateString.substring(0, 12));
            document.add(p);
            //Table for data
            table = new PdfPTable(5);
            table.setSpacingBefore(10.0f);
            // Full 523-point width. With relative widths 3, 2, 2, 2, 2 (sum 11), Account gets
            // about 142.6 points and the rest about 95.1 each.
            table.setWidthPercentage(100.0f);
            // These numbers are RELATIVE widths
            table.setWidths(new float[]{3, 2, 2, 2, 2});
            // Adding Headers
            cell = new PdfPCell(new Phrase("Account", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Unit", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Price", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Pending Qty.", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Total Amount", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            // The loop runs to OrderCount, not Orders.size(). An OrderCount above the list size
            // makes get() throw IndexOutOfBoundsException, and a smaller one leaves later orders
            // out.
            for (int idx = 0; idx < pendingOrders.OrderCount; idx++) {
                EMobileOrder mobileOrder = pendingOrders.Orders.get(idx);
                cell = new PdfPCell(new Phrase(mobileOrder.AccountName));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase(mobileOrder.UnitName));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                // Price is printed as given; pending quantity and amount below are flipped when
                // negative.
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.Price)));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
                // -5 pending units show as the formatted 5. The column headed "Total Amount" is
                // filled with PendingAmount.
                if (mobileOrder.PendingQuantity < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingQuantity * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingQuantity)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                if (mobileOrder.PendingAmount < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingAmount * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingAmount)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
            }
            document.add(table);
            //Table for totals
            table = new PdfPTable(3);
            table.setSpacingBefore(1.0f);
            table.setSpacingAfter(10.0f);
            // Widths 7, 2, 2: 7 equals 3+2+2, aligning the totals under Pending Qty. and Total
            // Amount.
            table.setWidthPercentage(100.0f);
            // These numbers are RELATIVE widths
            table.setWidths(new float[]{7, 2, 2});
            // Adding Summary
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            // Entity totals, shown as magnitudes like the rows.
            if (pendingOrders.TotalPendingQuantity < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingQuantity * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingQuantity), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            if (pendingOrders.TotalPendingAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingAmount * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingAmount), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            document.add(table);
            //Total number of orders
            p = new Paragraph();
            p.setFont(subTitleFont);
            // OrderCount, the same value that bounded the row loop.
            p.add("Count: " + pendingOrders.OrderCount);
            document.add(p);
            // Document first, then stream, so the temp PDF is finished before it is reopened for
            // stamping.
            document.close();
            fos.close();
            // Adding the Page Numbers and UID onto the File.
            try {
                File tempFile = new File(tempFilePath);
                File targetFile = new File(filePath);
                Utility.ensureDirectory(targetFile.getParentFile());
                PdfReader tempReader = new PdfReader(String.valueOf(tempFile));
                // The stamper copies the temp PDF into a new stream on filePath.
                PdfStamper mStamper = new PdfStamper(tempReader, new FileOutputStream(String.valueOf(targetFile)));
                int pages = tempReader.getNumberOfPages();
                for (int i = 0; i < tempReader.getNumberOfPages(); ) {
                    // pageNumber is taken from the pre-incremented i, so page 1 is stamped first
                    // and the last stamp is "pages of pages".
                    final int pageNumber = ++i;
                    PdfContentByte over = mStamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                mStamper.close();
                tempFile.delete(); // Deleting the Temporary File.
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            } catch (DocumentException de) {
                de.printStackTrace();
                throw de;
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        // Returned only when stamping completed.
        return filePath;
    }

    /**
     * Detailed Pending Sale Orders layout. It has the same header as the short layout, then ten
     * columns per order: reference, order date, item, unit, due date, ordered quantity, price,
     * amount, pending quantity and pending amount. The totals row fills in only the pending
     * figures.
     */
    private String createPdf1(EMobilePendingSaleOrders pendingOrders, int countryCode) throws Exception {

        String filePath = "";
        String tempFilePath = "";
        try {
            // Get the paths for the final and the temporary pdf file.
            filePath = buildPdfFilePath("Pending Sale Orders");
            tempFilePath = buildTempFilePath("Pending Sale Orders");
            // Creating the Temporary File.
            File tempfile = new File(tempFilePath);
            Utility.ensureDirectory(tempfile.getParentFile());
            FileOutputStream fos;
            if (tempfile.exists())
                fos = new FileOutputStream(tempfile);
            else {
                tempfile.createNewFile();
                fos = new FileOutputStream(tempfile);
            }
            // Creating the Temporary file done.
            String uuid = UUID.randomUUID().toString();
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, fos);
            document.open();
            Paragraph p = new Paragraph();
            p.setFont(titleFont);
            p.setSpacingBefore(30.0f);
            p.add(String.format("***** %s Report *****", "Pending Sale Orders"));
            p.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p);
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(15.0f);
            p.add("Company: " + super.getPrintName(pendingOrders.CompanyName, pendingOrders.CompanyPrint));
            p.setAlignment(Paragraph.ALIGN_LEFT);
            document.add(p);
            // Dates section start here...
            Chunk glue;
            PdfPTable table;
            PdfPCell cell;
            glue = new Chunk(new VerticalPositionMark());
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(10.0f);
            p.add("From Date: " + pendingOrders.FromDateString.substring(0, 12));
            p.add(new Chunk(glue));
            p.add("To Date: " + pendingOrders.ToDateString.substring(0, 12));
            document.add(p);
            // Dates section end here...
            glue = new Chunk(new VerticalPositionMark());
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(10.0f);
            p.add("Accounts: " + pendingOrders.AccountName);
            p.add(new Chunk(glue));
            p.add("Status as on:  " + pendingOrders.StatusDateString.substring(0, 12));
            document.add(p);
            //Table for data
            table = new PdfPTable(10);
            table.setSpacingBefore(10.0f);
            // Relative widths add up to 16.5 over 523 points. Item gets about 95.1 points and each
            // other column about 47.5.
            table.setWidthPercentage(100.0f);
            // These numbers are RELATIVE widths
            table.setWidths(new float[]{1.5f, 1.5f, 3, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f});
            // Adding Headers
            cell = new PdfPCell(new Phrase("Ref No.", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Dated", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Item", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Unit", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Due Date", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Total Qty.", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Price", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Total Amount", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Pending Qty.", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("Pending Amount", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            for (int idx = 0; idx < pendingOrders.OrderCount; idx++) {
                EMobileOrder mobileOrder = pendingOrders.Orders.get(idx);
                cell = new PdfPCell(new Phrase(mobileOrder.ReferenceNumber));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                // DateString and DueDateString are printed whole here, not cut to 12 characters as
                // in the header.
                cell = new PdfPCell(new Phrase(mobileOrder.DateString));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase(mobileOrder.ItemName));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase(mobileOrder.UnitName));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase(mobileOrder.DueDateString));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                // Ordered quantity, amount, pending quantity and pending amount are each shown as
                // magnitudes; price is not sign-tested.
                if (mobileOrder.Quantity < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.Quantity * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.Quantity)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                // Price is formatted as given, between the quantity and amount columns.
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.Price)));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
                if (mobileOrder.Amount < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.Amount * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.Amount)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                if (mobileOrder.PendingQuantity < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingQuantity * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingQuantity)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                if (mobileOrder.PendingAmount < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingAmount * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, mobileOrder.PendingAmount)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
            }
            document.add(table);
            //Table for totals
            table = new PdfPTable(5);
            // Five cells: the label, two blank cells, then pending quantity and pending amount.
            table.setSpacingBefore(1.0f);
            table.setSpacingAfter(10.0f);
            table.setWidthPercentage(100.0f);
            // These numbers are RELATIVE widths
            table.setWidths(new float[]{12, 1.5f, 1.5f, 1.5f, 1.5f});
            // Adding Summary
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            // Two-space cells fill the positions that have no total.
            cell = new PdfPCell(new Phrase("  ", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("  ", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            if (pendingOrders.TotalPendingQuantity < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingQuantity * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingQuantity), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            if (pendingOrders.TotalPendingAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingAmount * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pendingOrders.TotalPendingAmount), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            document.add(table);
            //Total number of orders
            p = new Paragraph();
            p.setFont(subTitleFont);
            // OrderCount from the entity, the same bound used by the row loop.
            p.add("Count: " + pendingOrders.OrderCount);
            document.add(p);
            // Closing the document writes the temp file out, and only then is its stream closed.
            document.close();
            fos.close();
            // Adding the Page Numbers and UID onto the File.
            try {
                File tempFile = new File(tempFilePath);
                File targetFile = new File(filePath);
                Utility.ensureDirectory(targetFile.getParentFile());
                PdfReader tempReader = new PdfReader(String.valueOf(tempFile));
                PdfStamper mStamper = new PdfStamper(tempReader, new FileOutputStream(String.valueOf(targetFile)));
                int pages = tempReader.getNumberOfPages();
                // Pre-incrementing i gives 1-based page numbers for the over-content and the "n of
                // N" text.
                for (int i = 0; i < tempReader.getNumberOfPages(); ) {
                    final int pageNumber = ++i;
                    PdfContentByte over = mStamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                // The stamper writes the final file on close; the temp file is deleted on the next
                // line.
                mStamper.close();
                tempFile.delete(); // Deleting the Temporary File.
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            } catch (DocumentException de) {
                de.printStackTrace();
                throw de;
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        // Path of the stamped detailed report.
        return filePath;
    }

	
	//Pending Purchase Orders
	private String createPdf(EMobilePendingPurchaseOrders orders1, int countryCode) throws Exception
	{
		// Five-column Pending Purchase Orders layout: one row per order with account, unit, price,
		// pending quantity and pending amount, then a totals row and OrderCount. The column headed
		// "Total Amount" is filled with PendingAmount.
		try
		{
			String pdfPath = buildPdfFilePath("Pending Purchase Orders");
	        String tempPdfPath = buildTempFilePath("Pending Purchase Orders");
	        File tempPdfFile = new File(tempPdfPath);
	        Utility.ensureDirectory(tempPdfFile.getParentFile());
	        FileOutputStream fileOutputStream;
	        // Either branch leaves a stream on an empty temp file; an existing file is truncated.
	        if(tempPdfFile.exists()) fileOutputStream = new FileOutputStream(tempPdfFile);
	        else { tempPdfFile.createNewFile(); fileOutputStream=new  FileOutputStream(tempPdfFile); }			
	        // Footer id for this report only.
	        String pdfId = UUID.randomUUID().toString();
	        
	        Document document=new Document(PageSize.A4);
			PdfWriter.getInstance(document,fileOutputStream);
			document.open();
			
			Paragraph p1=new Paragraph();
			p1.setFont(titleFont);
			p1.setSpacingBefore(30f);
			p1.add(String.format("***** %s Report *****","Pending Purchase Orders"));
			p1.setAlignment(Element.ALIGN_CENTER);
			document.add(p1);	
			
			Paragraph p2=new Paragraph();
			p2.setFont(subTitleFont); 
			p2.setSpacingBefore(15f);
			p2.add("Company: " + super.getPrintName(orders1.CompanyName, orders1.CompanyPrint));
			p2.setAlignment(Element.ALIGN_LEFT);
			document.add(p2);
			
			// Glue chunk for the From/To date line.
			Chunk glue3 = new Chunk(new VerticalPositionMark());
			Paragraph p3=new Paragraph();
			p3.setFont(subTitleFont);
			p3.setSpacingBefore(10f);
			p3.add("From Date: " + orders1.FromDateString.substring(0,12));
			p3.add(new Chunk(glue3));
			p3.add("To Date: " + orders1.ToDateString.substring(0,12));
			document.add(p3);			

			Chunk glue4 = new Chunk(new VerticalPositionMark());
			Paragraph p4=new Paragraph();
			p4.setFont(subTitleFont);
			p4.setSpacingBefore(10f);
			// Entity AccountName on the left, status date pushed right by the glue.
			p4.add("Accounts: " + orders1.AccountName);
			p4.add(new Chunk(glue4));
			p4.add("Status as on:  " + orders1.StatusDateString.substring(0,12));
			document.add(p4);
			
			// Widths 3, 2, 2, 2, 2 (sum 11), the same as the short sale layout.
			PdfPTable table=new PdfPTable(5);
			table.setSpacingBefore(10f);
			table.setWidthPercentage(100);
			table.setWidths(new float[]{3,2,2,2,2});

			PdfPCell cell = new PdfPCell(new Phrase("Account", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Unit", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Price", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Pending Qty.", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			// The heading reads "Total Amount", while the cells beneath hold PendingAmount.
			cell = new PdfPCell(new Phrase("Total Amount", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			
			// Bounded by OrderCount; it must not exceed Orders.size() or get() throws.
			for (int i = 0; i< orders1.OrderCount; i++)
			{
				EMobileOrder order = orders1.Orders.get(i);
				table.addCell(new PdfPCell(new Phrase(order.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				// Price is formatted with its sign unchanged.
				table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,  order.Price)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				// A negative pending quantity is negated so the column shows magnitudes.
				if(order.PendingQuantity < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,  order.PendingQuantity * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.PendingQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.PendingAmount < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.PendingAmount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.PendingAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			document.add(table);

			PdfPTable table1=new PdfPTable(3);
			table1.setSpacingBefore(1f);
			table1.setSpacingAfter(10f);
			table1.setWidthPercentage(100);
			// 7 equals 3+2+2, aligning the totals under the last two columns.
			table1.setWidths(new float[]{7,2,2});
			
			//Add totals row
			cell = new PdfPCell(new Phrase("Totals", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table1.addCell(cell);
			// Entity totals are flipped to positive when negative, like the rows.
			if(orders1.TotalPendingQuantity < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingQuantity * -1),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingQuantity),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			if(orders1.TotalPendingAmount < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingAmount * -1), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingAmount), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			document.add(table1);
			
			Paragraph p5 = new Paragraph();
			p5.setFont(subTitleFont);
			// Prints OrderCount, which may differ from Orders.size().
			p5.add("Count: " + orders1.OrderCount);
			document.add(p5);
			
			// The document closes before the stream so the temp file is complete for PdfReader.
			document.close();
			fileOutputStream.close();
			// Any IOException or DocumentException from stamping is printed and rethrown, so
			// pdfPath is returned only when stamping finishes. The temp file is deleted
			// only when stamping finishes.
			try
			{
	            File sourceFile = new File(tempPdfPath);
	            File destFile = new File(pdfPath);
	            Utility.ensureDirectory(destFile.getParentFile());
	            // Opens the finished temp file; the stamped copy goes to destFile.
	            PdfReader pdfReader = new PdfReader(String.valueOf(sourceFile));
	            PdfStamper pdfStamper = new PdfStamper(pdfReader,
	                    new FileOutputStream(String.valueOf(destFile)));
	            int totalPages = pdfReader.getNumberOfPages();
	            // i is raised at the top of the body, so stamping covers pages 1..totalPages.
	            for (int i = 0; i < pdfReader.getNumberOfPages(); ) {
	                i++;
	                PdfContentByte pageContentByte = pdfStamper.getOverContent(i);
	                ColumnText.showTextAligned(pageContentByte, Element.ALIGN_LEFT,
	                        new Phrase(String.format("%s: %s","UID",pdfId)), document.left(),
	                        document.bottom() - 10, 0);
	                ColumnText.showTextAligned(pageContentByte, Element.ALIGN_RIGHT,
	                        new Phrase(String.format("%s of %s",i,totalPages)
	                        ), document.right(), document.bottom() - 10, 0);
	            }
	            pdfStamper.close();
	            // The temp file is removed only after the stamper has closed.
	            sourceFile.delete();
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e;
	        } catch (DocumentException e) {
	            e.printStackTrace();
	            throw e;
	        }
			// Returned only when layout and stamping succeeded.
			return pdfPath; 
		}
		catch(Exception ex)	{
			throw ex;
		} 
	}
	
	/**
	 * Ten-column Pending Purchase Orders layout, built like the sale version: reference, date,
	 * item, unit, due date, ordered quantity, price, amount, pending quantity and pending amount,
	 * then pending-only totals and OrderCount.
	 */
	private String createPdf1(EMobilePendingPurchaseOrders orders1, int countryCode) throws Exception
	{
		try
		{
			String pdfPath = buildPdfFilePath("Pending Purchase Orders");
	        String tempPdfPath = buildTempFilePath("Pending Purchase Orders");
	        File tempPdfFile = new File(tempPdfPath);
	        Utility.ensureDirectory(tempPdfFile.getParentFile());
	        FileOutputStream fileOutputStream;
	        if(tempPdfFile.exists()) fileOutputStream = new FileOutputStream(tempPdfFile);
	        else { tempPdfFile.createNewFile(); fileOutputStream=new  FileOutputStream(tempPdfFile); }			
	        String pdfId = UUID.randomUUID().toString();
	        
	        Document document=new Document(PageSize.A4);
			PdfWriter.getInstance(document,fileOutputStream);
			document.open();
			
			Paragraph p1=new Paragraph();
			p1.setFont(titleFont);
			p1.setSpacingBefore(30f);
			p1.add(String.format("***** %s Report *****","Pending Purchase Orders"));
			p1.setAlignment(Element.ALIGN_CENTER);
			document.add(p1);	
			
			Paragraph p2=new Paragraph();
			p2.setFont(subTitleFont); 
			p2.setSpacingBefore(15f);
			p2.add("Company: " + super.getPrintName(orders1.CompanyName, orders1.CompanyPrint));
			p2.setAlignment(Element.ALIGN_LEFT);
			document.add(p2);
			
			Chunk glue3 = new Chunk(new VerticalPositionMark());
			Paragraph p3=new Paragraph();
			p3.setFont(subTitleFont);
			p3.setSpacingBefore(10f);
			p3.add("From Date: " + orders1.FromDateString.substring(0,12));
			p3.add(new Chunk(glue3));
			p3.add("To Date: " + orders1.ToDateString.substring(0,12));
			document.add(p3);			

			Chunk glue4 = new Chunk(new VerticalPositionMark());
			Paragraph p4=new Paragraph();
			p4.setFont(subTitleFont);
			p4.setSpacingBefore(10f);
			p4.add("Accounts: " + orders1.AccountName);
			p4.add(new Chunk(glue4));
			p4.add("Status as on:  " + orders1.StatusDateString.substring(0,12));
			document.add(p4);			
			
			// Ten columns; each row below must add exactly ten cells to stay aligned.
			PdfPTable table=new PdfPTable(10);
			table.setSpacingBefore(10f);
			table.setWidthPercentage(100);
			// Widths add up to 16.5; the 3 gives Item about 95.1 of 523 points.
			table.setWidths(new float[]{1.5f, 1.5f, 3f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f});

			PdfPCell cell = new PdfPCell(new Phrase("Ref No.", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Dated", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Item", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Unit", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Due Date", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Total Qty.", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Price", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Total Amount", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Pending Qty.", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Pending Amount", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			
			for (int i = 0; i< orders1.OrderCount; i++)
			{
				EMobileOrder order = orders1.Orders.get(i);
				table.addCell(new PdfPCell(new Phrase(order.ReferenceNumber))).setHorizontalAlignment(Element.ALIGN_CENTER);
				// Order and due dates are printed in full, without the 12-character cut.
				table.addCell(new PdfPCell(new Phrase(order.DateString))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.ItemName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.DueDateString))).setHorizontalAlignment(Element.ALIGN_CENTER);
				// Ordered quantity and amount are shown as magnitudes.
				if(order.Quantity < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,  order.Quantity * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.Quantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				// Price is not sign-tested.
				table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.Price)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.Amount < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.Amount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.PendingQuantity < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,  order.PendingQuantity * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.PendingQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.PendingAmount < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.PendingAmount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, order.PendingAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			document.add(table);

			// Five cells in the totals row: the label, two blanks, pending quantity and pending
			// amount.
			PdfPTable table1=new PdfPTable(5);
			table1.setSpacingBefore(1f);
			table1.setSpacingAfter(10f);
			table1.setWidthPercentage(100);
			// The first width, 12, gives the label two thirds of the row (12 of 18).
			table1.setWidths(new float[]{12,1.5f,1.5f,1.5f,1.5f});
			
			//Add totals row
			cell = new PdfPCell(new Phrase("Totals", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table1.addCell(cell);
			// Two blank cells fill the positions without totals.
			cell = new PdfPCell(new Phrase("  ",subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell);
			cell = new PdfPCell(new Phrase("  ", subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell);
			if(orders1.TotalPendingQuantity < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingQuantity * -1),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingQuantity),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			if(orders1.TotalPendingAmount < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingAmount * -1), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, orders1.TotalPendingAmount), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			document.add(table1);
			
			Paragraph p5 = new Paragraph();
			p5.setFont(subTitleFont);
			// OrderCount from the entity.
			p5.add("Count: " + orders1.OrderCount);
			document.add(p5);
			
			// Document closed before its stream, so the temp PDF can be read back whole.
			document.close();
			fileOutputStream.close();
			try
			{
	            File sourceFile = new File(tempPdfPath);
	            File destFile = new File(pdfPath);
	            Utility.ensureDirectory(destFile.getParentFile());
	            PdfReader pdfReader = new PdfReader(String.valueOf(sourceFile));
	            PdfStamper pdfStamper = new PdfStamper(pdfReader,
	                    new FileOutputStream(String.valueOf(destFile)));
	            int totalPages = pdfReader.getNumberOfPages();
	            // Stamps pages 1..totalPages with the same id on each.
	            for (int i = 0; i < pdfReader.getNumberOfPages(); ) {
	                i++;
	                PdfContentByte pageContentByte = pdfStamper.getOverContent(i);
	                ColumnText.showTextAligned(pageContentByte, Element.ALIGN_LEFT,
	                        new Phrase(String.format("%s: %s","UID",pdfId)), document.left(),
	                        document.bottom() - 10, 0);
	                ColumnText.showTextAligned(pageContentByte, Element.ALIGN_RIGHT,
	                        new Phrase(String.format("%s of %s",i,totalPages)
	                        ), document.right(), document.bottom() - 10, 0);
	            }
	            pdfStamper.close();
	            // Deleted only after a successful close of the stamper.
	            sourceFile.delete();
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e;
	        } catch (DocumentException e) {
	            e.printStackTrace();
	            throw e;
	        }
			return pdfPath; 
		}
		catch(Exception ex)	{
			throw ex;
		} 
	}	

	
	/**
	 * Writes a sales invoice with party details, an item table, and tax and total rows. Each page
	 * gets a UID and a page counter. Returns the path of the stamped file. countryCode is passed
	 * to Utility.roundOff3Decimal for tax amounts and totals.
	 */
	public String createPdf(EMobileSalesVoucher header, int countryCode) throws Exception
	{
		// Both file names use the title "Sales Invoice". The heading below prints that title
		// plain, without the asterisks used by the report builders.
		String filename = buildPdfFilePath("Sales Invoice");
		String tempFilename = buildTempFilePath ("Sales Invoice");
		
		File file = new File (tempFilename);
		FileOutputStream fos;		
		
		Utility.ensureDirectory(file.getParentFile());
		// The new stream truncates an existing temp file; a missing one is created first.
		if (file.exists())
		{
			fos = new FileOutputStream(file);
		}
		else
		{
			file.createNewFile();
			fos = new FileOutputStream(file);		
		}
		
		// Footer id, the same on every page of this invoice.
		String uid = UUID.randomUUID().toString();
		
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, fos);
		
		document.open();
			
		Paragraph paragraph = new Paragraph();
		
		paragraph.setFont(titleFont);			
		paragraph.setSpacingBefore(30);
		// Plain centred title in titleFont.
		paragraph.add("Sales Invoice");
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);			
		
		paragraph = new Paragraph();
		paragraph.setFont(subTitleFont);
		paragraph.setSpacingBefore(15);
		// The company line is centred, unlike the left-aligned company lines of the reports.
		paragraph.add(super.getPrintName(header.CompanyName, header.CompanyPrintName));
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);	
		
		PdfPCell cell;
		
		// Single-column table: a blank row with a top border, then party, date and invoice number,
		// each on its own row.
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.setSpacingBefore(15);			
		
		// Border set to TOP only, so the blank row draws a rule above the party block.
		cell = new PdfPCell(new Paragraph(""));
		cell.setBorder(Rectangle.TOP);
		table.addCell(cell);		
		
		// These three cells keep their default full borders.
		PdfPCell partyCell = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(header.PartyName, header.PartyPrintName))));
		PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", header.DateString.substring(0, 12))));
		// The invoice number is trimmed; a null Number throws NullPointerException.
		PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Invoice No. : %s", header.Number.trim())));
		// The table keeps its own copy of the added cell, so this border change does not reach the output
		cell.setBorder(Rectangle.BOTTOM);
		table.addCell(partyCell);
		table.addCell(dateCell);
		table.addCell(numberCell);
		
		document.add(table);
		
		table = new PdfPTable(6);
		table.setSpacingBefore(10);
		table.setWidthPercentage(100);
		// Widths 1, 3, 1.5, 1, 1.5, 2 add up to 10; Item Description gets about 156.9 of 523
		// points.
		table.setWidths(new float[] { 1, 3, 1.5f, 1, 1.5f, 2 });
		
		cell = new PdfPCell(new Phrase("Sr No.", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		
		cell = new PdfPCell(new Phrase("Item Description", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
		
		cell = new PdfPCell(new Phrase("Qty.", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		cell = new PdfPCell(new Phrase("Unit", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
		
		cell = new PdfPCell(new Phrase("Price", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		cell = new PdfPCell(new Phrase("Amount", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		EMobileItem item;
		
		// totalQuantity sums item quantities and netAmount sums item amounts; the tax rows then
		// adjust netAmount.
		double totalQuantity = 0, netAmount = 0;
		int count = header.Items.size();
		for (int i = 0; i < count;)
		{
			// i is raised as the item is fetched, so the serial printed next is 1-based: the first
			// item gets "1".
			item = header.Items.get(i++);
			cell = new PdfPCell(new Phrase(String.valueOf(i)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
			cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
			// Quantity, price and amount print as Java double text, for example "2.0" or "149.5",
			// without countryCode formatting.
			cell = new PdfPCell(new Phrase(String.valueOf(item.Quantity)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(super.getPrintName(item.UnitName, item.UnitPrintName)));
			// The Unit heading is left-aligned, but these cells are centred.
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
			cell = new PdfPCell(new Phrase(String.valueOf(item.Price)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(String.valueOf(item.Amount)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			totalQuantity+= item.Quantity;
			netAmount+= item.Amount;
		}
		
		document.add(table);
		
		table = new PdfPTable(4);
		table.setSpacingBefore(1);
		table.setSpacingAfter(10);
		table.setWidthPercentage(100);
		// Widths 4, 1.5, 2.5, 2 also add up to 10. The 4 spans Sr No. and Item Description, 1.5
		// sits under Qty., 2.5 spans Unit and Price, and 2 sits under Amount.
		table.setWidths(new float[] { 4, 1.5f, 2.5f, 2 });
		
		EMobileVoucherTax tax;
		// Each tax becomes one row: name, "@", rate and amount. The same table then gets the
		// Totals row, so taxes print above the totals.
		for (Iterator<EMobileVoucherTax> iterator = header.Taxes.iterator(); iterator.hasNext();)
		{
			tax = iterator.next();
			cell = new PdfPCell(new Phrase(super.getPrintName(tax.BillSundryName, tax.BillSundryPrintName), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase("@", subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			// Rate is printed as raw text; only the amount goes through countryCode.
			cell = new PdfPCell(new Phrase(String.valueOf(tax.Rate), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, tax.Amount), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			// TaxNature 0 subtracts and any other value adds. Example: items of 100 and 50 give
			// 150; a tax of 18 with nature 1 makes 168, then 10 with nature 0 makes 158.
			if (tax.TaxNature == 0) netAmount-= tax.Amount;
			else netAmount+= tax.Amount;
		}		
		cell = new PdfPCell(new Phrase("Totals", subTitleFont));		
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		// Total quantity sits under Qty.; a single space fills the Unit and Price span.
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalQuantity), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);		
		cell = new PdfPCell(new Phrase(" ", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		// netAmount after all taxes, formatted with countryCode.
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, netAmount), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		document.add(table);
		// The document closes first, then the stream, so the temp file is whole before it is read.
		document.close();
		fos.close();
		
		// Both start as null so finally can tell whether the stamper was created.
		PdfReader pdfReader = null;
		PdfStamper pdfStamper = null;		
		
		// Copy the temporary PDF to the final path, stamping a UID and page numbers on every page
		try
		{
			// file is set again to the same temp path so the finally block can delete it.
			file = new File(tempFilename);
			
			File pdfFile = new File(filename);
			Utility.ensureDirectory(pdfFile.getParentFile());
			pdfReader = new PdfReader(String.valueOf(file));
			pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(pdfFile)));
			
			int pageCnt = pdfReader.getNumberOfPages();
			
			// i is raised at the top of the body, giving pages 1..pageCnt.
			for (int i = 0; i < pdfReader.getNumberOfPages();)
			{
				i++;
		        PdfContentByte canvas = pdfStamper.getOverContent(i);
		        
		        ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uid)), 
		        		document.left(), document.bottom() - 10, 0);
		        
		        ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, pageCnt)), 
		        		document.right(), document.bottom() - 10, 0);
		        
			}			
		}
		finally 
		{
			// Closing the stamper writes the final PDF. The temp file is then deleted whether or
			// not stamping succeeded; with no catch, any failure reaches the caller directly.
			if (pdfStamper != null) pdfStamper.close();
			if (file != null) file.delete();			
		}		
		
		// Returned only when stamping did not throw.
		return filename;
	}
	
	/**
	 * Sales-return invoice: the same layout and arithmetic as the sales invoice, titled
	 * "Sales-return Invoice" and filled from the sales-return voucher.
	 */
	public String createPdf(EMobileSalesReturnVoucher header, int countryCode) throws Exception
	{
		String filename = buildPdfFilePath("Sales-return Invoice");
		String tempFilename = buildTempFilePath ("Sales-return Invoice");
		
		File file = new File (tempFilename);
		FileOutputStream fos;
		
		Utility.ensureDirectory(file.getParentFile());
		if (file.exists())
		{
			fos = new FileOutputStream(file);
		}
		else
		{
			file.createNewFile();
			fos = new FileOutputStream(file);		
		}
		
		// One footer id per invoice.
		String uid = UUID.randomUUID().toString();
		
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, fos);
		
		document.open();
			
		Paragraph paragraph = new Paragraph();
		
		paragraph.setFont(titleFont);			
		paragraph.setSpacingBefore(30);
		paragraph.add("Sales-return Invoice");
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);			
		
		paragraph = new Paragraph();
		paragraph.setFont(subTitleFont);
		paragraph.setSpacingBefore(15);
		paragraph.add(super.getPrintName(header.CompanyName, header.CompanyPrintName));
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);	
		
		PdfPCell cell;
		
		// Header block of four single-column rows: rule, party, date and invoice number.
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.setSpacingBefore(15);			
		
		cell = new PdfPCell(new Paragraph(""));
		cell.setBorder(Rectangle.TOP);
		table.addCell(cell);		
		
		// The party name comes from PartyName and PartyPrintName via getPrintName.
		PdfPCell partyCell = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(header.PartyName, header.PartyPrintName))));
		PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", header.DateString.substring(0, 12))));
		PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Invoice No. : %s", header.Number.trim())));
		// The table keeps its own copy of the added cell, so this border change does not reach the output
		cell.setBorder(Rectangle.BOTTOM);
		table.addCell(partyCell);
		table.addCell(dateCell);
		table.addCell(numberCell);
		
		document.add(table);
		
		table = new PdfPTable(6);
		table.setSpacingBefore(10);
		table.setWidthPercentage(100);
		table.setWidths(new float[] { 1, 3, 1.5f, 1, 1.5f, 2 });
		
		cell = new PdfPCell(new Phrase("Sr No.", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		
		cell = new PdfPCell(new Phrase("Item Description", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
		
		cell = new PdfPCell(new Phrase("Qty.", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		cell = new PdfPCell(new Phrase("Unit", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
		
		cell = new PdfPCell(new Phrase("Price", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		cell = new PdfPCell(new Phrase("Amount", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		EMobileItem item;
		
		double totalQuantity = 0, netAmount = 0;
		int count = header.Items.size();
		for (int i = 0; i < count;)
		{
			// The post-increment makes the serial 1-based.
			item = header.Items.get(i++);
			cell = new PdfPCell(new Phrase(String.valueOf(i)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
			cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
			// Raw double text for quantity, price and amount; only tax amounts and totals are
			// formatted.
			cell = new PdfPCell(new Phrase(String.valueOf(item.Quantity)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(super.getPrintName(item.UnitName, item.UnitPrintName)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
			cell = new PdfPCell(new Phrase(String.valueOf(item.Price)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(String.valueOf(item.Amount)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			totalQuantity+= item.Quantity;
			netAmount+= item.Amount;
		}
		
		document.add(table);
		
		// Four-column tax and totals table aligned to the item table's 10-unit width.
		table = new PdfPTable(4);
		table.setSpacingBefore(1);
		table.setSpacingAfter(10);
		table.setWidthPercentage(100);
		table.setWidths(new float[] { 4, 1.5f, 2.5f, 2 });
		
		EMobileVoucherTax tax;
		for (Iterator<EMobileVoucherTax> iterator = header.Taxes.iterator(); iterator.hasNext();)
		{
			tax = iterator.next();
			cell = new PdfPCell(new Phrase(super.getPrintName(tax.BillSundryName, tax.BillSundryPrintName), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase("@", subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(String.valueOf(tax.Rate), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, tax.Amount), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			// A return voucher uses the same rule: TaxNature 0 subtracts from netAmount, any other
			// value adds.
			if (tax.TaxNature == 0) netAmount-= tax.Amount;
			else netAmount+= tax.Amount;
		}		
		cell = new PdfPCell(new Phrase("Totals", subTitleFont));		
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalQuantity), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);		
		cell = new PdfPCell(new Phrase(" ", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		// Net amount after taxes.
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, netAmount), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		document.add(table);
		document.close();
		fos.close();
		
		// Null until created, so finally closes only what exists.
		PdfReader pdfReader = null;
		PdfStamper pdfStamper = null;		
		
		// Copy the temporary PDF to the final path, stamping a UID and page numbers on every page
		try
		{
			// Reassigned so finally deletes the temp file even if stamping fails.
			file = new File(tempFilename);
			
			File pdfFile = new File(filename);
			Utility.ensureDirectory(pdfFile.getParentFile());
			pdfReader = new PdfReader(String.valueOf(file));
			pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(pdfFile)));
			
			int pageCnt = pdfReader.getNumberOfPages();
			
			// Stamps each page from 1 to pageCnt.
			for (int i = 0; i < pdfReader.getNumberOfPages();)
			{
				i++;
		        PdfContentByte canvas = pdfStamper.getOverContent(i);
		        
		        ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uid)), 
		        		document.left(), document.bottom() - 10, 0);
		        
		        ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, pageCnt)), 
		        		document.right(), document.bottom() - 10, 0);
		        
			}			
		}
		finally 
		{
			// Closes the stamper, which writes the final file, then removes the temp file in all
			// cases.
			if (pdfStamper != null) pdfStamper.close();
			if (file != null) file.delete();			
		}		
		
		return filename;
	}		


    /**
     * Returns the path of the finished purchase invoice. countryCode controls how tax amounts
     * and totals are rounded for display.
     */
    public String createPdf(EMobilePurchaseVoucher voucher, int countryCode) throws Exception {
        // The title "Purchase Invoice" names both files; the layout follows the sales invoice.
        String reportFile = buildPdfFilePath("Purchase Invoice");
        String tempFile = buildTempFilePath("Purchase Invoice");
        File fileTemp = new File(tempFile);
        Utility.ensureDirectory(fileTemp.getParentFile());
        FileOutputStream outputStream;

        // Both branches give a stream on an empty temp file.
        if (fileTemp.exists()) {
            outputStream = new FileOutputStream(fileTemp);
        } else {
            fileTemp.createNewFile();
            outputStream = new FileOutputStream(fileTemp);
        }

        String uniqueKey = UUID.randomUUID().toString();

        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, outputStream);

        document.open();
        Paragraph title = new Paragraph();
        title.setFont(titleFont);
        title.setSpacingBefore(30);
        title.add("Purchase Invoice");
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);

        Paragraph companyName = new Paragraph();
        companyName.setFont(subTitleFont);
        companyName.setSpacingBefore(15);
        companyName.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        companyName.setAlignment(Element.ALIGN_CENTER);
        document.add(companyName);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingBefore(15);

        // This blank cell draws the top rule of the header block.
        PdfPCell space = new PdfPCell(new Paragraph(""));
        space.setBorder(Rectangle.TOP);
        table.addCell(space);

        PdfPCell cell1 = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(voucher.PartyName, voucher.PartyPrintName))));
        PdfPCell cell2 = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
        PdfPCell cell3 = new PdfPCell(new Paragraph(String.format("Invoice No. : %s", voucher.Number.trim())));
        // space was already added to the table, and the table holds its own copy, so setting
        // BOTTOM here leaves the printed rule unchanged.
        space.setBorder(Rectangle.BOTTOM);

        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(cell3);

        document.add(table);

        //items
        table = new PdfPTable(6);
        table.setSpacingBefore(10);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{1, 3, 1.5f, 1, 1.5f, 2});
        PdfPCell cell = new PdfPCell(new Phrase("Sr No.", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Item Description", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Qty.", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Unit", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Price", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Amount", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        // count is read once; the while loop below walks the items in list order.
        int count = voucher.Items.size();
        int index = 0;
        double totalQuantity = 0;
        double totalAmount = 0;
        // index is raised while the serial cell is built, so serials run 1..count and the loop
        // ends after the last item.
        while (index < count) {
            EMobileItem item = voucher.Items.get(index);
            cell = new PdfPCell(new Phrase(String.valueOf(++index)));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);
            // Item quantity, price and amount are printed unrounded. Only the tax amounts and the
            // totals below go through countryCode.
            cell = new PdfPCell(new Phrase(String.valueOf(item.Quantity)));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(super.getPrintName(item.UnitName, item.UnitPrintName)));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(String.valueOf(item.Price)));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(String.valueOf(item.Amount)));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);

            totalQuantity += item.Quantity;
            totalAmount += item.Amount;
        }

        document.add(table);

        table = new PdfPTable(4);
        table.setSpacingBefore(1);
        table.setSpacingAfter(10);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{4, 1.5f, 2.5f, 2});

        // Enhanced for over Taxes. An empty list leaves only the Totals row in this table.
        for (EMobileVoucherTax tax : voucher.Taxes) {
            cell = new PdfPCell(new Phrase(super.getPrintName(tax.BillSundryName, tax.BillSundryPrintName), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("@", subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(String.valueOf(tax.Rate), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, tax.Amount), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);

            // Nature 0 lowers the total and anything else raises it. With 500 of items, 90 at
            // nature 1 and 20 at nature 0, the total is 570.
            if (tax.TaxNature == 0) {
                totalAmount -= tax.Amount;
            } else {
                totalAmount += tax.Amount;
            }
        }

        cell = new PdfPCell(new Phrase("Totals", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        // Quantity total sits in the 1.5 column under Qty.
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalQuantity), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(" ", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        // Item amounts plus or minus taxes, formatted with countryCode.
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalAmount), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        document.add(table);
        document.close();
        // Closed after the document so the temp PDF is complete for PdfReader.
        outputStream.close();

        // stamper starts as null, so finally closes it only if it was created.
        PdfStamper stamper = null;
        PdfReader reader;

        try {
            File file = new File(tempFile);
            File destinationFile = new File(reportFile);
            Utility.ensureDirectory(destinationFile.getParentFile());
            reader = new PdfReader(String.valueOf(file));
            stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(destinationFile)));
            final int totalPage = reader.getNumberOfPages();

            int i = 0;

            PdfContentByte over;

            // i is raised first, so pages 1..totalPage are stamped.
            while (i < reader.getNumberOfPages()) {
                i++;
                over = stamper.getOverContent(i);
                ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueKey)), document.left(), document.bottom() - 10, 0);
                ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, totalPage)), document.right(), document.bottom() - 10, 0);
            }

            // Returning inside the try still runs finally, which closes the stamper (writing the
            // file) and deletes the temp file before the caller gets the path.
            return reportFile;
        } finally {
            if (stamper != null)
                stamper.close();
            // A new File on the temp path is deleted in every case, even when stamping failed.
            new File(tempFile).delete();
        }
    }

    /**
     * Purchase-return invoice: the same layout and arithmetic as the purchase invoice, titled
     * "Purchase-return Invoice".
     */
    public String createPdf(EMobilePurchaseReturnVoucher voucher, int countryCode) throws Exception {
        String reportFile = buildPdfFilePath("Purchase-return Invoice");
        String tempFile = buildTempFilePath("Purchase-return Invoice");
        File fileTemp = new File(tempFile);
        Utility.ensureDirectory(fileTemp.getParentFile());
        FileOutputStream outputStream;

        if (fileTemp.exists()) {
            outputStream = new FileOutputStream(fileTemp);
        } else {
            fileTemp.createNewFile();
            outputStream = new FileOutputStream(fileTemp);
        }

        // Footer id for this invoice.
        String uniqueKey = UUID.randomUUID().toString();

        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, outputStream);

        document.open();
        Paragraph title = new Paragraph();
        title.setFont(titleFont);
        title.setSpacingBefore(30);
        title.add("Purchase-return Invoice");
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);

        Paragraph companyName = new Paragraph();
        companyName.setFont(subTitleFont);
        companyName.setSpacingBefore(15);
        companyName.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        companyName.setAlignment(Element.ALIGN_CENTER);
        document.add(companyName);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingBefore(15);

        // The top-bordered blank cell rules off the header block.
        PdfPCell space = new PdfPCell(new Paragraph(""));
        space.setBorder(Rectangle.TOP);
        table.addCell(space);

        PdfPCell cell1 = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(voucher.PartyName, voucher.PartyPrintName))));
        PdfPCell cell2 = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
        PdfPCell cell3 = new PdfPCell(new Paragraph(String.format("Invoice No. : %s", voucher.Number.trim())));
        // Changed after space was added, so the printed border stays TOP.
        space.setBorder(Rectangle.BOTTOM);

        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(cell3);

        document.add(table);

        //items
        table = new PdfPTable(6);
        table.setSpacingBefore(10);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{1, 3, 1.5f, 1, 1.5f, 2});
        PdfPCell cell = new PdfPCell(new Phrase("Sr No.", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Item Description", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Qty.", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Unit", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Price", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase("Amount", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        int count = voucher.Items.size();
        int index = 0;
        double totalQuantity = 0;
        double totalAmount = 0;
        // index is bumped inside the serial cell, giving serials 1..count.
        while (index < count) {
            EMobileItem item = voucher.Items.get(index);
            cell = new PdfPCell(new Phrase(String.valueOf(++index)));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);
            // Quantity, price and amount print as plain double text.
            cell = new PdfPCell(new Phrase(String.valueOf(item.Quantity)));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(super.getPrintName(item.UnitName, item.UnitPrintName)));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(String.valueOf(item.Price)));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(String.valueOf(item.Amount)));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);

            totalQuantity += item.Quantity;
            totalAmount += item.Amount;
        }

        document.add(table);

        table = new PdfPTable(4);
        table.setSpacingBefore(1);
        table.setSpacingAfter(10);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{4, 1.5f, 2.5f, 2});

        // One row per tax, followed by the Totals row in the same table.
        for (EMobileVoucherTax tax : voucher.Taxes) {
            cell = new PdfPCell(new Phrase(super.getPrintName(tax.BillSundryName, tax.BillSundryPrintName), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("@", subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(String.valueOf(tax.Rate), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, tax.Amount), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);

            // TaxNature 0 subtracts from totalAmount and any other value adds.
            if (tax.TaxNature == 0) {
                totalAmount -= tax.Amount;
            } else {
                totalAmount += tax.Amount;
            }
        }

        cell = new PdfPCell(new Phrase("Totals", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalQuantity), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(" ", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        // The net total after taxes.
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalAmount), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        document.add(table);
        document.close();
        outputStream.close();

        PdfStamper stamper = null;
        PdfReader reader;

        try {
            File file = new File(tempFile);
            File destinationFile = new File(reportFile);
            Utility.ensureDirectory(destinationFile.getParentFile());
            reader = new PdfReader(String.valueOf(file));
            stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(destinationFile)));
            final int totalPage = reader.getNumberOfPages();

            int i = 0;

            PdfContentByte over;

            // Pages are stamped from 1 to totalPage.
            while (i < reader.getNumberOfPages()) {
                i++;
                over = stamper.getOverContent(i);
                ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueKey)), document.left(), document.bottom() - 10, 0);
                ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, totalPage)), document.right(), document.bottom() - 10, 0);
            }

            // finally runs before the return completes, so the file is fully written by the time
            // the path is returned.
            return reportFile;
        } finally {
            if (stamper != null)
                stamper.close();
            // The temp file is deleted whether or not stamping succeeded.
            new File(tempFile).delete();
        }
    }

	
	/**
	 * RECEIPT voucher: company, date and voucher number, a five-column Dr./Cr. table from
	 * Receipts, debit and credit totals, then the narration. Any exception is rethrown unchanged.
	 */
	public String createPdf(EMobileReceiptVoucher voucher, int countryCode) throws Exception {
		try {
			String pdfFileName = buildPdfFilePath("RECEIPT");
		    String tempFileName = buildTempFilePath("RECEIPT");
		    
		    File tempFile = new File(tempFileName);
		    Utility.ensureDirectory(tempFile.getParentFile());
		    
		    // Initialised to null but assigned in both branches below.
		    FileOutputStream fileOutputStrem = null;
		    
	        if(tempFile.exists()){
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }else{
	        	tempFile.createNewFile();
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }
	        
	        String uid = UUID.randomUUID().toString();
			
			Document document = new Document(PageSize.A4);
			
			PdfWriter.getInstance(document, fileOutputStrem);
			document.open();
			
			//title
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("RECEIPT");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			//company name
			Paragraph companyName = new Paragraph();
			companyName.setFont(subTitleFont);
			companyName.setSpacingBefore(15);
			companyName.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			companyName.setAlignment(Element.ALIGN_CENTER);
			document.add(companyName);
			
			//voucher 
			PdfPTable voucherTable = new PdfPTable(1);
			voucherTable.setWidthPercentage(100);
			voucherTable.setSpacingBefore(15);
			// A blank row with a top border draws a rule above the date and number rows.
			PdfPCell emptyCell = new PdfPCell(new Paragraph(""));
			emptyCell.setBorder(Rectangle.TOP);
			// Date cut to its first 12 characters; a shorter DateString throws.
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0,12))));
			PdfPCell voucerNumber = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			
			voucherTable.addCell(emptyCell);
			voucherTable.addCell(dateCell);
			voucherTable.addCell(voucerNumber);
			document.add(voucherTable);
			
			//debit and credit
			PdfPTable debitCreditTable = new PdfPTable(5);
			debitCreditTable.setSpacingBefore(10);
			debitCreditTable.setWidthPercentage(100);
			// Widths 1, 3, 1.5, 1.5, 3 add up to 10; Particulars and Short Narration get about
			// 156.9 of 523 points each.
			debitCreditTable.setWidths(new float[]{1,3,1.5f,1.5f,3});
			
			PdfPCell drOrCrCell = new PdfPCell(new Phrase("Dr./Cr.", subTitleFont));
			drOrCrCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			PdfPCell particualarCell = new PdfPCell(new Phrase("Particulars", subTitleFont));
			particualarCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell debitCell = new PdfPCell(new Phrase("Debit", subTitleFont));
			debitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			PdfPCell creditCell = new PdfPCell(new Phrase("Credit", subTitleFont));
			// The Credit heading is left-aligned, while its values are right-aligned.
			creditCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell snCell = new PdfPCell(new Phrase("Short Narration", subTitleFont));
			snCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			debitCreditTable.addCell(drOrCrCell);
			debitCreditTable.addCell(particualarCell);
			debitCreditTable.addCell(debitCell);
			debitCreditTable.addCell(creditCell);
			debitCreditTable.addCell(snCell);
			
			// Sums are kept as double. For example, 0.1 + 0.2 accumulates to 0.30000000000000004,
			// and only the printed totals are passed through countryCode.
			double totalDebit = 0;
			double totalCredit = 0;
			for(int i = 0; i < voucher.Receipts.size(); i++){
				EMobileAccount account = voucher.Receipts.get(i);
				
				// AmountType 1 is labelled "Cr." and every other value "Dr.".
				PdfPCell drOrCrCellInner = new PdfPCell(new Phrase(account.AmountType == 1 ? "Cr." : "Dr." ));
				drOrCrCellInner.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell accountCellInner = new PdfPCell(new Phrase(super.getPrintName(account.AccountName, account.AccountPrintName)));
				accountCellInner.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				debitCreditTable.addCell(drOrCrCellInner);
				debitCreditTable.addCell(accountCellInner);
				
				// Column and total are chosen by a separate test: AmountType 2 fills Debit and
				// totalDebit, and any other value fills Credit and totalCredit.
				if(account.AmountType == 2){
					// Row amounts print the raw double, e.g. 10.5 prints as "10.5", while the
					// totals below use countryCode.
					PdfPCell debitCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					debitCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(debitCellInner);
					
					PdfPCell blankCellCreditInner = new PdfPCell(new Phrase(" "));
					blankCellCreditInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(blankCellCreditInner);
					
					totalDebit+=account.Amount;
				}else{
					PdfPCell blankCellDebitInner = new PdfPCell(new Phrase(" "));
					blankCellDebitInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(blankCellDebitInner);
					
					PdfPCell creditCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					creditCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(creditCellInner);
					
					totalCredit+=account.Amount;
				}
				
				// ShortNarration is right-aligned in the last column.
				PdfPCell snCellInner = new PdfPCell(new Phrase(account.ShortNarration));
				snCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
				debitCreditTable.addCell(snCellInner);
			}
			document.add(debitCreditTable);
			
			//totals
			PdfPTable totalsTable = new PdfPTable(4);
			totalsTable.setSpacingBefore(1);
			totalsTable.setWidthPercentage(100);
			// Widths 4, 1.5, 1.5, 3: 4 equals 1+3 and spans Dr./Cr. and Particulars, putting the
			// totals under Debit and Credit and a blank under Short Narration.
			totalsTable.setWidths(new float[]{4, 1.5f, 1.5f, 3});
			
			PdfPCell totalsCell = new PdfPCell(new Phrase("Totals", subTitleFont));
			totalsCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			// countryCode comes from the caller and applies to both totals.
			PdfPCell totalDebitCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,totalDebit), subTitleFont));
			totalDebitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell totalCreditCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalCredit), subTitleFont));
			totalCreditCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell blankCell = new PdfPCell(new Phrase("", subTitleFont));
			blankCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			totalsTable.addCell(totalsCell);
			totalsTable.addCell(totalDebitCell);
			totalsTable.addCell(totalCreditCell);
			totalsTable.addCell(blankCell);
			
			document.add(totalsTable);
			
			//narration
			PdfPTable narrationTable = new PdfPTable(1);
			narrationTable.setSpacingBefore(1);
			narrationTable.setSpacingAfter(10);
			narrationTable.setWidthPercentage(100);
			// One column at relative width 10, that is, the full width.
			narrationTable.setWidths(new float[]{10});
			
			// Narration fills a single full-width cell in subTitleFont.
			PdfPCell narrativeCell = new PdfPCell(new Phrase(voucher.Narration, subTitleFont));
			narrativeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			narrationTable.addCell(narrativeCell);
			
			document.add(narrationTable);
			document.close();
			
			// Closed after the document so the temp PDF can be read back in full.
			fileOutputStrem.close();
			
			//add uid and page no
			PdfReader reader;
			// Both start as null so finally acts only on what was created.
			PdfStamper stamp = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempFileName);
				File pdfWithUid = new File(pdfFileName);
				Utility.ensureDirectory(pdfWithUid.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				stamp = new PdfStamper(reader, new FileOutputStream(String.valueOf(pdfWithUid)));
				int n = reader.getNumberOfPages();
				int i = 0;
				// i is raised when the content is fetched, so pages 1..n are stamped.
				while(i < reader.getNumberOfPages()){
					Phrase footer = new Phrase(String.format("%s: %s", "UID", uid));
					PdfContentByte canvasContentByte = stamp.getOverContent(++i);
					ColumnText.showTextAligned(canvasContentByte, Element.ALIGN_LEFT, footer, document.left(), document.bottom() - 10, 0);
					
					Phrase footer1 = new Phrase(String.format("%s of %s", i, n));
					// getOverContent is asked again for the same page i, so the right-hand footer
					// lands on that same page's over-content.
					PdfContentByte canvasContentByte1 = stamp.getOverContent(i);
					ColumnText.showTextAligned(canvasContentByte1, Element.ALIGN_RIGHT, footer1, document.right(), document.bottom() - 10, 0);
				}
			}finally{
				// Closing the stamper writes the final file; the temp file is deleted even if
				// stamping threw.
				if(stamp != null){
					stamp.close();
				}
				if(tempPdf != null){
					tempPdf.delete();
				}
			}
			
			// Returned only when no exception escaped the stamping block.
			return pdfFileName;
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * PAYMENT voucher with the RECEIPT layout; rows come from Payments, and only the title and
	 * file name differ.
	 */
	public String createPdf(EMobilePaymentVoucher voucher, int countryCode) throws Exception {
		try {
			String pdfFileName = buildPdfFilePath("PAYMENT");
		    String tempFileName = buildTempFilePath("PAYMENT");
		    
		    File tempFile = new File(tempFileName);
		    Utility.ensureDirectory(tempFile.getParentFile());
		    
		    FileOutputStream fileOutputStrem = null;
		    
	        if(tempFile.exists()){
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }else{
	        	tempFile.createNewFile();
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }
	        
	        // One footer id for every page of this voucher.
	        String uid = UUID.randomUUID().toString();
			
			Document document = new Document(PageSize.A4);
			
			PdfWriter.getInstance(document, fileOutputStrem);
			document.open();
			
			//title
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("PAYMENT");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			//company name
			Paragraph companyName = new Paragraph();
			companyName.setFont(subTitleFont);
			companyName.setSpacingBefore(15);
			companyName.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			companyName.setAlignment(Element.ALIGN_CENTER);
			document.add(companyName);
			
			//voucher 
			PdfPTable voucherTable = new PdfPTable(1);
			voucherTable.setWidthPercentage(100);
			voucherTable.setSpacingBefore(15);
			// Top-bordered blank cell that rules off the date block.
			PdfPCell emptyCell = new PdfPCell(new Paragraph(""));
			emptyCell.setBorder(Rectangle.TOP);
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0,12))));
			PdfPCell voucerNumber = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			
			voucherTable.addCell(emptyCell);
			voucherTable.addCell(dateCell);
			voucherTable.addCell(voucerNumber);
			document.add(voucherTable);
			
			//debit and credit
			PdfPTable debitCreditTable = new PdfPTable(5);
			debitCreditTable.setSpacingBefore(10);
			debitCreditTable.setWidthPercentage(100);
			// Same relative widths as the receipt, summing to 10.
			debitCreditTable.setWidths(new float[]{1,3,1.5f,1.5f,3});
			
			PdfPCell drOrCrCell = new PdfPCell(new Phrase("Dr./Cr.", subTitleFont));
			drOrCrCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			PdfPCell particualarCell = new PdfPCell(new Phrase("Particulars", subTitleFont));
			particualarCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell debitCell = new PdfPCell(new Phrase("Debit", subTitleFont));
			debitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			PdfPCell creditCell = new PdfPCell(new Phrase("Credit", subTitleFont));
			creditCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell snCell = new PdfPCell(new Phrase("Short Narration", subTitleFont));
			snCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			debitCreditTable.addCell(drOrCrCell);
			debitCreditTable.addCell(particualarCell);
			debitCreditTable.addCell(debitCell);
			debitCreditTable.addCell(creditCell);
			debitCreditTable.addCell(snCell);
			
			double totalDebit = 0;
			double totalCredit = 0;
			// Rows follow the order of Payments; an empty list leaves only the heading row and
			// zero totals.
			for(int i = 0; i < voucher.Payments.size(); i++){
				EMobileAccount account = voucher.Payments.get(i);
				
				// Label rule: 1 gives "Cr.", anything else "Dr.".
				PdfPCell drOrCrCellInner = new PdfPCell(new Phrase(account.AmountType == 1 ? "Cr." : "Dr." ));
				drOrCrCellInner.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell accountCellInner = new PdfPCell(new Phrase(super.getPrintName(account.AccountName, account.AccountPrintName)));
				accountCellInner.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				debitCreditTable.addCell(drOrCrCellInner);
				debitCreditTable.addCell(accountCellInner);
				
				// AmountType 2 goes to Debit; any other value goes to Credit and totalCredit.
				if(account.AmountType == 2){
					PdfPCell debitCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					debitCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(debitCellInner);
					
					PdfPCell blankCellCreditInner = new PdfPCell(new Phrase(" "));
					blankCellCreditInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(blankCellCreditInner);
					
					totalDebit+=account.Amount;
				}else{
					PdfPCell blankCellDebitInner = new PdfPCell(new Phrase(" "));
					blankCellDebitInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(blankCellDebitInner);
					
					PdfPCell creditCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					creditCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(creditCellInner);
					
					totalCredit+=account.Amount;
				}
				
				PdfPCell snCellInner = new PdfPCell(new Phrase(account.ShortNarration));
				snCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
				debitCreditTable.addCell(snCellInner);
			}
			document.add(debitCreditTable);
			
			//totals
			PdfPTable totalsTable = new PdfPTable(4);
			totalsTable.setSpacingBefore(1);
			totalsTable.setWidthPercentage(100);
			// 4 spans the first two columns, so the totals align under Debit and Credit.
			totalsTable.setWidths(new float[]{4, 1.5f, 1.5f, 3});
			
			PdfPCell totalsCell = new PdfPCell(new Phrase("Totals", subTitleFont));
			totalsCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			// The unrounded sums are formatted here with countryCode.
			PdfPCell totalDebitCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,totalDebit), subTitleFont));
			totalDebitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell totalCreditCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalCredit), subTitleFont));
			totalCreditCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell blankCell = new PdfPCell(new Phrase("", subTitleFont));
			blankCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			totalsTable.addCell(totalsCell);
			totalsTable.addCell(totalDebitCell);
			totalsTable.addCell(totalCreditCell);
			totalsTable.addCell(blankCell);
			
			document.add(totalsTable);
			
			//narration
			PdfPTable narrationTable = new PdfPTable(1);
			narrationTable.setSpacingBefore(1);
			narrationTable.setSpacingAfter(10);
			narrationTable.setWidthPercentage(100);
			narrationTable.setWidths(new float[]{10});
			
			// Narration in subTitleFont across the full width.
			PdfPCell narrativeCell = new PdfPCell(new Phrase(voucher.Narration, subTitleFont));
			narrativeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			narrationTable.addCell(narrativeCell);
			
			document.add(narrationTable);
			document.close();
			
			fileOutputStrem.close();
			
			//add uid and page no
			PdfReader reader;
			// Declared before the try so finally can close the stamper and delete the temp file.
			PdfStamper stamp = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempFileName);
				File pdfWithUid = new File(pdfFileName);
				Utility.ensureDirectory(pdfWithUid.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				stamp = new PdfStamper(reader, new FileOutputStream(String.valueOf(pdfWithUid)));
				int n = reader.getNumberOfPages();
				int i = 0;
				// Stamps pages 1..n with i raised on each pass.
				while(i < reader.getNumberOfPages()){
					Phrase footer = new Phrase(String.format("%s: %s", "UID", uid));
					PdfContentByte canvasContentByte = stamp.getOverContent(++i);
					ColumnText.showTextAligned(canvasContentByte, Element.ALIGN_LEFT, footer, document.left(), document.bottom() - 10, 0);
					
					Phrase footer1 = new Phrase(String.format("%s of %s", i, n));
					// Second over-content request for the same page i, used for the page-number
					// footer.
					PdfContentByte canvasContentByte1 = stamp.getOverContent(i);
					ColumnText.showTextAligned(canvasContentByte1, Element.ALIGN_RIGHT, footer1, document.right(), document.bottom() - 10, 0);
				}
			}finally{
				// Runs on success or failure: the stamper is closed, then the temp file is
				// deleted.
				if(stamp != null){
					stamp.close();
				}
				if(tempPdf != null){
					tempPdf.delete();
				}
			}
			
			return pdfFileName;
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * JOURNAL voucher with the RECEIPT layout; rows come from Journals.
	 */
	public String createPdf(EMobileJournalVoucher voucher, int countryCode) throws Exception {
		try {
			String pdfFileName = buildPdfFilePath("JOURNAL");
		    String tempFileName = buildTempFilePath("JOURNAL");
		    
		    File tempFile = new File(tempFileName);
		    Utility.ensureDirectory(tempFile.getParentFile());
		    
		    FileOutputStream fileOutputStrem = null;
		    
	        if(tempFile.exists()){
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }else{
	        	tempFile.createNewFile();
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }
	        
	        // Footer id shared by all pages of this journal.
	        String uid = UUID.randomUUID().toString();
			
			Document document = new Document(PageSize.A4);
			
			PdfWriter.getInstance(document, fileOutputStrem);
			document.open();
			
			//title
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("JOURNAL");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			//company name
			Paragraph companyName = new Paragraph();
			companyName.setFont(subTitleFont);
			companyName.setSpacingBefore(15);
			companyName.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			companyName.setAlignment(Element.ALIGN_CENTER);
			document.add(companyName);
			
			//voucher 
			PdfPTable voucherTable = new PdfPTable(1);
			voucherTable.setWidthPercentage(100);
			voucherTable.setSpacingBefore(15);
			// Top rule of the header block.
			PdfPCell emptyCell = new PdfPCell(new Paragraph(""));
			emptyCell.setBorder(Rectangle.TOP);
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0,12))));
			PdfPCell voucerNumber = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			
			voucherTable.addCell(emptyCell);
			voucherTable.addCell(dateCell);
			voucherTable.addCell(voucerNumber);
			document.add(voucherTable);
			
			//debit and credit
			PdfPTable debitCreditTable = new PdfPTable(5);
			debitCreditTable.setSpacingBefore(10);
			debitCreditTable.setWidthPercentage(100);
			// Relative widths summing to 10, matching the totals table below.
			debitCreditTable.setWidths(new float[]{1,3,1.5f,1.5f,3});
			
			PdfPCell drOrCrCell = new PdfPCell(new Phrase("Dr./Cr.", subTitleFont));
			drOrCrCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			PdfPCell particualarCell = new PdfPCell(new Phrase("Particulars", subTitleFont));
			particualarCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell debitCell = new PdfPCell(new Phrase("Debit", subTitleFont));
			debitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			PdfPCell creditCell = new PdfPCell(new Phrase("Credit", subTitleFont));
			creditCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell snCell = new PdfPCell(new Phrase("Short Narration", subTitleFont));
			snCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			debitCreditTable.addCell(drOrCrCell);
			debitCreditTable.addCell(particualarCell);
			debitCreditTable.addCell(debitCell);
			debitCreditTable.addCell(creditCell);
			debitCreditTable.addCell(snCell);
			
			double totalDebit = 0;
			double totalCredit = 0;
			// One row per journal line, in list order.
			for(int i = 0; i < voucher.Journals.size(); i++){
				EMobileAccount account = voucher.Journals.get(i);
				
				// 1 is labelled "Cr." and all other values "Dr.".
				PdfPCell drOrCrCellInner = new PdfPCell(new Phrase(account.AmountType == 1 ? "Cr." : "Dr." ));
				drOrCrCellInner.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell accountCellInner = new PdfPCell(new Phrase(super.getPrintName(account.AccountName, account.AccountPrintName)));
				accountCellInner.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				debitCreditTable.addCell(drOrCrCellInner);
				debitCreditTable.addCell(accountCellInner);
				
				// AmountType 2 fills Debit; anything else fills Credit.
				if(account.AmountType == 2){
					PdfPCell debitCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					debitCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(debitCellInner);
					
					PdfPCell blankCellCreditInner = new PdfPCell(new Phrase(" "));
					blankCellCreditInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(blankCellCreditInner);
					
					totalDebit+=account.Amount;
				}else{
					PdfPCell blankCellDebitInner = new PdfPCell(new Phrase(" "));
					blankCellDebitInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(blankCellDebitInner);
					
					PdfPCell creditCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					creditCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(creditCellInner);
					
					totalCredit+=account.Amount;
				}
				
				PdfPCell snCellInner = new PdfPCell(new Phrase(account.ShortNarration));
				snCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
				debitCreditTable.addCell(snCellInner);
			}
			document.add(debitCreditTable);
			
			//totals
			PdfPTable totalsTable = new PdfPTable(4);
			totalsTable.setSpacingBefore(1);
			totalsTable.setWidthPercentage(100);
			// Widths 4, 1.5, 1.5, 3 line the totals up under Debit and Credit.
			totalsTable.setWidths(new float[]{4, 1.5f, 1.5f, 3});
			
			PdfPCell totalsCell = new PdfPCell(new Phrase("Totals", subTitleFont));
			totalsCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			// Debit and credit sums are rounded only here, for display.
			PdfPCell totalDebitCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode,totalDebit), subTitleFont));
			totalDebitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell totalCreditCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, totalCredit), subTitleFont));
			totalCreditCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell blankCell = new PdfPCell(new Phrase("", subTitleFont));
			blankCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			totalsTable.addCell(totalsCell);
			totalsTable.addCell(totalDebitCell);
			totalsTable.addCell(totalCreditCell);
			totalsTable.addCell(blankCell);
			
			document.add(totalsTable);
			
			//narration
			PdfPTable narrationTable = new PdfPTable(1);
			narrationTable.setSpacingBefore(1);
			narrationTable.setSpacingAfter(10);
			narrationTable.setWidthPercentage(100);
			narrationTable.setWidths(new float[]{10});
			
			// Full-width narration cell.
			PdfPCell narrativeCell = new PdfPCell(new Phrase(voucher.Narration, subTitleFont));
			narrativeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			narrationTable.addCell(narrativeCell);
			
			document.add(narrationTable);
			document.close();
			
			fileOutputStrem.close();
			
			//add uid and page no
			PdfReader reader;
			// Null until created, so finally only acts on existing objects.
			PdfStamper stamp = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempFileName);
				File pdfWithUid = new File(pdfFileName);
				Utility.ensureDirectory(pdfWithUid.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				stamp = new PdfStamper(reader, new FileOutputStream(String.valueOf(pdfWithUid)));
				int n = reader.getNumberOfPages();
				int i = 0;
				// Pages 1..n each get a UID and a page number.
				while(i < reader.getNumberOfPages()){
					Phrase footer = new Phrase(String.format("%s: %s", "UID", uid));
					PdfContentByte canvasContentByte = stamp.getOverContent(++i);
					ColumnText.showTextAligned(canvasContentByte, Element.ALIGN_LEFT, footer, document.left(), document.bottom() - 10, 0);
					
					Phrase footer1 = new Phrase(String.format("%s of %s", i, n));
					// Reuses page i's over-content for the right-hand footer.
					PdfContentByte canvasContentByte1 = stamp.getOverContent(i);
					ColumnText.showTextAligned(canvasContentByte1, Element.ALIGN_RIGHT, footer1, document.right(), document.bottom() - 10, 0);
				}
			}finally{
				// The final file is written by stamp.close(); the temp file is removed afterwards
				// in all cases.
				if(stamp != null){
					stamp.close();
				}
				if(tempPdf != null){
					tempPdf.delete();
				}
			}
			
			return pdfFileName;
		}
		catch (Exception ex) {
			throw ex;
		}
	}


	/**
	 * DEBIT NOTE voucher: header rows, a five-column Dr./Cr. table from DebitNotes, totals and
	 * narration. Rows print raw doubles and totals use countryCode.
	 */
	public String createPdf(EMobileDebitNoteVoucher voucher, int countryCode)
			throws Exception {
		try {
			String pdfPath = this.buildPdfFilePath("DEBIT NOTE");
			String tempPath = this.buildTempFilePath("DEBIT NOTE");
			File tempFile = new File(tempPath);
			// Declared here and assigned after the temp stream is ready.
			Document document;
			FileOutputStream fos;
			Utility.ensureDirectory(tempFile.getParentFile());
			if (tempFile.exists())
				fos = new FileOutputStream(tempFile);
			else {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
			}
			
			String uuid = UUID.randomUUID().toString();
			document = new Document(PageSize.A4);
			PdfWriter.getInstance(document, fos);

			document.open();
			
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("DEBIT NOTE");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			Paragraph company = new Paragraph();
			company.setFont(subTitleFont);
			company.setSpacingBefore(15);
			company.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			company.setAlignment(Element.ALIGN_CENTER);
			document.add(company);

			// headerTable: rule, date and voucher number, with no party row, unlike the invoices.
			PdfPTable headerTable = null;
			headerTable = new PdfPTable(1);
			
			headerTable.setWidthPercentage(100);
			headerTable.setSpacingBefore(15);
			PdfPCell cellTop = new PdfPCell(new Paragraph(""));
			cellTop.setBorder(Rectangle.TOP);
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
			PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			headerTable.addCell(cellTop);
			headerTable.addCell(dateCell);
			headerTable.addCell(numberCell);
			document.add(headerTable);

			PdfPTable table = new PdfPTable(5);
			table.setSpacingBefore(10);
			table.setWidthPercentage(100);
			// Widths 1, 3, 1.5, 1.5, 3 add up to 10, matching the totals table.
			table.setWidths(new float[] { 1.0f, 3.0f, 1.5f, 1.5f, 3.0f});
			table.addCell(new PdfPCell(new Phrase("Dr./Cr.", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(new PdfPCell(new Phrase("Particulars", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Short Narration", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);

			// count is read once; lines print in list order.
			int count = voucher.DebitNotes.size();
			EMobileAccount record = null;
			// debit and credit accumulate unrounded doubles; only the printed totals are
			// formatted.
			double debit = 0, credit = 0;
			for (int i = 0; i < count; ++i) {
				record = voucher.DebitNotes.get(i);
				// AmountType 1 shows "Cr." and anything else "Dr.".
				table.addCell(new PdfPCell(new Phrase(record.AmountType == 1 ? "Cr." : "Dr."))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(super.getPrintName(record.AccountName, record.AccountPrintName)))).setHorizontalAlignment(Element.ALIGN_LEFT);
				// AmountType 2 goes to Debit; any other value goes to Credit.
				if (record.AmountType == 2) {
					// Row amounts use Double's default text: 1250.5 prints "1250.5" and 10000000.0
					// prints "1.0E7". Only the totals below are formatted with countryCode.
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					debit += record.Amount;
				} else {
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					credit += record.Amount;
				}
				// ShortNarration is right-aligned in the last column.
				table.addCell(new PdfPCell(new Phrase(record.ShortNarration))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			
			document.add(table);
			PdfPTable tableBottom = new PdfPTable(4);
			tableBottom.setSpacingBefore(1);
			tableBottom.setWidthPercentage(100);
			// 4 equals 1+3, so the totals fall under Debit and Credit.
			tableBottom.setWidths(new float[] { 4.0f, 1.5f, 1.5f, 3.0f});
			tableBottom.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, debit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, credit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase("", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			document.add(tableBottom);

			PdfPTable tableNarration = new PdfPTable(1);
			tableNarration.setSpacingBefore(1);
			tableNarration.setSpacingAfter(10);
			tableNarration.setWidthPercentage(100);
			// Single relative width of 10: the narration spans the page.
			tableNarration.setWidths(new float[] { 10.0f });
			tableNarration.addCell(new PdfPCell(new Phrase(voucher.Narration, subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			document.add(tableNarration);
			
			// Document before stream, so the temp file is whole for the stamping pass.
			document.close();
			fos.close();
			// Declared null before the try so finally can act on whatever was created. fout is
			// handed to the stamper, whose close closes it.
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream fout = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempPath);
				File pdfFile = new File(pdfPath);
				Utility.ensureDirectory(pdfFile.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				fout = new FileOutputStream(String.valueOf(pdfFile));
				stamper = new PdfStamper(reader, fout);
				int numberOfPages = reader.getNumberOfPages();
				// i is raised first, so pages 1..numberOfPages are stamped.
				for (int i = 0; i < reader.getNumberOfPages();) {
					++i;
					PdfContentByte over = stamper.getOverContent(i);
					ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
					ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, numberOfPages)), document.right(), document.bottom() - 10, 0);
				}
			} finally {
				// Closes the stamper, writing the file, then deletes the temp copy whether or not
				// stamping succeeded.
				if (stamper != null)
					stamper.close();
				if (tempPdf != null)
					tempPdf.delete();
			}
			// The returned path is the stamped file under Reports/PDF.
			return pdfPath;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * CREDIT NOTE voucher, the same layout as DEBIT NOTE with rows from CreditNotes.
	 */
	public String createPdf(EMobileCreditNoteVoucher voucher, int countryCode)
			throws Exception {
		try {
			String pdfPath = this.buildPdfFilePath("CREDIT NOTE");
			String tempPath = this.buildTempFilePath("CREDIT NOTE");
			File tempFile = new File(tempPath);
			Document document;
			FileOutputStream fos;
			Utility.ensureDirectory(tempFile.getParentFile());
			if (tempFile.exists())
				fos = new FileOutputStream(tempFile);
			else {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
			}
			
			// Footer id for this voucher.
			String uuid = UUID.randomUUID().toString();
			document = new Document(PageSize.A4);
			PdfWriter.getInstance(document, fos);

			document.open();
			
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("CREDIT NOTE");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			Paragraph company = new Paragraph();
			company.setFont(subTitleFont);
			company.setSpacingBefore(15);
			company.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			company.setAlignment(Element.ALIGN_CENTER);
			document.add(company);

			// Header block: rule, date and voucher number.
			PdfPTable headerTable = null;
			headerTable = new PdfPTable(1);
			
			headerTable.setWidthPercentage(100);
			headerTable.setSpacingBefore(15);
			PdfPCell cellTop = new PdfPCell(new Paragraph(""));
			cellTop.setBorder(Rectangle.TOP);
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
			PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			headerTable.addCell(cellTop);
			headerTable.addCell(dateCell);
			headerTable.addCell(numberCell);
			document.add(headerTable);

			PdfPTable table = new PdfPTable(5);
			table.setSpacingBefore(10);
			table.setWidthPercentage(100);
			// Relative widths summing to 10.
			table.setWidths(new float[] { 1.0f, 3.0f, 1.5f, 1.5f, 3.0f});
			table.addCell(new PdfPCell(new Phrase("Dr./Cr.", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(new PdfPCell(new Phrase("Particulars", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Short Narration", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);

			// count is read once from CreditNotes.
			int count = voucher.CreditNotes.size();
			EMobileAccount record = null;
			// Unrounded running sums, formatted only in the totals row.
			double debit = 0, credit = 0;
			for (int i = 0; i < count; ++i) {
				record = voucher.CreditNotes.get(i);
				table.addCell(new PdfPCell(new Phrase(record.AmountType == 1 ? "Cr." : "Dr."))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(super.getPrintName(record.AccountName, record.AccountPrintName)))).setHorizontalAlignment(Element.ALIGN_LEFT);
				// AmountType 2 fills Debit and adds to debit; anything else fills Credit.
				if (record.AmountType == 2) {
					// Row amounts use Double's default text, while the totals use countryCode.
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					debit += record.Amount;
				} else {
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					credit += record.Amount;
				}
				table.addCell(new PdfPCell(new Phrase(record.ShortNarration))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			
			document.add(table);
			PdfPTable tableBottom = new PdfPTable(4);
			tableBottom.setSpacingBefore(1);
			tableBottom.setWidthPercentage(100);
			// Totals aligned under Debit and Credit (4 = 1 + 3).
			tableBottom.setWidths(new float[] { 4.0f, 1.5f, 1.5f, 3.0f});
			tableBottom.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, debit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, credit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase("", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			document.add(tableBottom);

			PdfPTable tableNarration = new PdfPTable(1);
			tableNarration.setSpacingBefore(1);
			tableNarration.setSpacingAfter(10);
			tableNarration.setWidthPercentage(100);
			tableNarration.setWidths(new float[] { 10.0f });
			tableNarration.addCell(new PdfPCell(new Phrase(voucher.Narration, subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			document.add(tableNarration);
			
			// Document closed before its stream, as the stamping pass needs the complete file.
			document.close();
			fos.close();
			// Null until created, so finally closes only existing objects.
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream fout = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempPath);
				File pdfFile = new File(pdfPath);
				Utility.ensureDirectory(pdfFile.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				fout = new FileOutputStream(String.valueOf(pdfFile));
				stamper = new PdfStamper(reader, fout);
				int numberOfPages = reader.getNumberOfPages();
				// Stamps pages 1..numberOfPages.
				for (int i = 0; i < reader.getNumberOfPages();) {
					++i;
					PdfContentByte over = stamper.getOverContent(i);
					ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
					ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, numberOfPages)), document.right(), document.bottom() - 10, 0);
				}
			} finally {
				// The temp file is removed after the stamper closes, even on failure.
				if (stamper != null)
					stamper.close();
				if (tempPdf != null)
					tempPdf.delete();
			}
			return pdfPath;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * CONTRA voucher, the same layout as the note vouchers with rows from Amounts.
	 */
	public String createPdf(EMobileContraVoucher voucher, int countryCode)
			throws Exception {
		try {
			String pdfPath = this.buildPdfFilePath("CONTRA");
			String tempPath = this.buildTempFilePath("CONTRA");
			File tempFile = new File(tempPath);
			Document document;
			FileOutputStream fos;
			Utility.ensureDirectory(tempFile.getParentFile());
			if (tempFile.exists())
				fos = new FileOutputStream(tempFile);
			else {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
			}
			
			// One footer id for the whole voucher.
			String uuid = UUID.randomUUID().toString();
			document = new Document(PageSize.A4);
			PdfWriter.getInstance(document, fos);

			document.open();
			
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("CONTRA");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			Paragraph company = new Paragraph();
			company.setFont(subTitleFont);
			company.setSpacingBefore(15);
			company.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			company.setAlignment(Element.ALIGN_CENTER);
			document.add(company);

			// Header block with rule, date and voucher number.
			PdfPTable headerTable = null;
			headerTable = new PdfPTable(1);
			
			headerTable.setWidthPercentage(100);
			headerTable.setSpacingBefore(15);
			PdfPCell cellTop = new PdfPCell(new Paragraph(""));
			cellTop.setBorder(Rectangle.TOP);
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
			PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			headerTable.addCell(cellTop);
			headerTable.addCell(dateCell);
			headerTable.addCell(numberCell);
			document.add(headerTable);

			PdfPTable table = new PdfPTable(5);
			table.setSpacingBefore(10);
			table.setWidthPercentage(100);
			// Relative widths summing to 10.
			table.setWidths(new float[] { 1.0f, 3.0f, 1.5f, 1.5f, 3.0f});
			table.addCell(new PdfPCell(new Phrase("Dr./Cr.", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(new PdfPCell(new Phrase("Particulars", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Short Narration", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);

			// Rows come from Amounts in list order.
			int count = voucher.Amounts.size();
			EMobileAccount record = null;
			// Raw sums, formatted only when printed.
			double debit = 0, credit = 0;
			for (int i = 0; i < count; ++i) {
				record = voucher.Amounts.get(i);
				// 1 gives "Cr.", anything else "Dr.".
				table.addCell(new PdfPCell(new Phrase(record.AmountType == 1 ? "Cr." : "Dr."))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(super.getPrintName(record.AccountName, record.AccountPrintName)))).setHorizontalAlignment(Element.ALIGN_LEFT);
				// AmountType 2 goes to Debit; any other value to Credit.
				if (record.AmountType == 2) {
					// Row amounts use Double's default text, while the totals use countryCode.
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					debit += record.Amount;
				} else {
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					credit += record.Amount;
				}
				table.addCell(new PdfPCell(new Phrase(record.ShortNarration))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			
			document.add(table);
			PdfPTable tableBottom = new PdfPTable(4);
			tableBottom.setSpacingBefore(1);
			tableBottom.setWidthPercentage(100);
			// The 4 spans Dr./Cr. and Particulars, so the totals align under Debit and Credit.
			tableBottom.setWidths(new float[] { 4.0f, 1.5f, 1.5f, 3.0f});
			tableBottom.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, debit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, credit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase("", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			document.add(tableBottom);

			PdfPTable tableNarration = new PdfPTable(1);
			tableNarration.setSpacingBefore(1);
			tableNarration.setSpacingAfter(10);
			tableNarration.setWidthPercentage(100);
			tableNarration.setWidths(new float[] { 10.0f });
			tableNarration.addCell(new PdfPCell(new Phrase(voucher.Narration, subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			document.add(tableNarration);
			
			// Finishes the temp PDF before its stream is closed.
			document.close();
			fos.close();
			// Declared before the try so finally can clean up.
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream fout = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempPath);
				File pdfFile = new File(pdfPath);
				Utility.ensureDirectory(pdfFile.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				fout = new FileOutputStream(String.valueOf(pdfFile));
				stamper = new PdfStamper(reader, fout);
				int numberOfPages = reader.getNumberOfPages();
				// i is raised before use, giving pages 1..numberOfPages.
				for (int i = 0; i < reader.getNumberOfPages();) {
					++i;
					PdfContentByte over = stamper.getOverContent(i);
					ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
					ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, numberOfPages)), document.right(), document.bottom() - 10, 0);
				}
			} finally {
				// Closing the stamper writes the final file; the temp file is deleted regardless.
				if (stamper != null)
					stamper.close();
				if (tempPdf != null)
					tempPdf.delete();
			}
			// Path of the stamped contra voucher.
			return pdfPath;
		} catch (Exception ex) {
			throw ex;
		}
	}


    /**
     * Inactive Accounts report: title, company, date range, one row per account with its amount, a
     * totals row and the row count. countryCode goes unchanged to Utility.roundOff3Decimal for
     * every amount.
     */
    public String createPdf(EMobileInactiveAccount pInactiveAccount, int countryCode) throws Exception {
        try {
            // Starts as null and is assigned before use. It is read again during stamping for its
            // margins.
            Document document = null;
            String filePath = buildPdfFilePath("Inactive Accounts");
            String tempPath = buildTempFilePath("Inactive Accounts");
            File file = new File(tempPath);
            Utility.ensureDirectory(file.getParentFile());
            FileOutputStream fos;
            if (file.exists()) fos  = new FileOutputStream(file);
            else {
                file.createNewFile();
                fos = new FileOutputStream(file);
            }

            // Random id printed in every page's footer for this report.
            String volatileId = UUID.randomUUID().toString();

            document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, fos);
            document.open();
            Paragraph titlePara = new Paragraph();
            titlePara.setFont(titleFont);
            titlePara.setSpacingBefore(30f);
            String title = "Inactive Accounts";
            titlePara.add(String.format("***** %s Report *****", title));
            titlePara.setAlignment(Element.ALIGN_CENTER);
            document.add(titlePara);

            Paragraph companyNamePara = new Paragraph();
            companyNamePara.setFont(subTitleFont);
            companyNamePara.setSpacingBefore(15f);
            companyNamePara.add("Company:  " + super.getPrintName(pInactiveAccount.CompanyName, pInactiveAccount.CompanyPrintName));
            companyNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(companyNamePara);

            // Glue chunk: From Date left, To Date right.
            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            datePara.add("From Date: " + pInactiveAccount.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pInactiveAccount.ToDateString.substring(0, 12));
            document.add(datePara);

            // Two equal columns of about 261.5 points each.
            PdfPTable tAccounts = new PdfPTable(2);
            tAccounts.setSpacingBefore(10f);
            tAccounts.setWidthPercentage(100f);
            tAccounts.setWidths(new float[]{ 3, 3 });
            tAccounts.addCell(new PdfPCell(new Phrase("Account Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tAccounts.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The list size is read once into l.
            for (int i = 0, l = pInactiveAccount.Accounts.size(); i < l; i++) {
                EMobileAmount1 account = pInactiveAccount.Accounts.get(i);
                tAccounts.addCell(new PdfPCell(new Phrase(account.AccountName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                // Amounts are passed to roundOff3Decimal unchanged, with no sign flip.
                tAccounts.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, account.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tAccounts);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            tTotals.setWidths(new float[]{ 5, 3 });
            // The label and the entity's TotalAmount.
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pInactiveAccount.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            // Accounts.size(), so the count matches the rows drawn.
            countPara.add("Count: " + pInactiveAccount.Accounts.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // Document first, then stream, so the temp file is complete.
            document.close();
            fos.close();

            // Stamp the UID and page numbers onto every page of the temporary file
            PdfReader reader;
            PdfStamper stamper;
            try {
                File sourceFile = new File(tempPath);
                File destFile = new File(filePath);
                Utility.ensureDirectory(destFile.getParentFile());
                // Opens the finished temp file for stamping.
                reader = new PdfReader(String.valueOf(sourceFile));
                stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // pageNumber is raised at the top of the body, giving pages 1..pages.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                // Writes the final PDF and closes its stream.
                stamper.close();
                // The temp file is deleted only after the stamper has closed and written the final
                // file. If stamping throws, the temp file stays and the error is printed and rethrown.
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (DocumentException e) {
                e.printStackTrace();
                throw e;
            }
            // The path is returned only when stamping succeeded.
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * Inactive Items report: company, date range, one row per item with quantity and amount, a
     * single total amount and the item count. countryCode goes to Utility.roundOff3Decimal for
     * every number.
     */
    public String createPdf(EMobileInactiveitems pInactiveItems, int countryCode) throws Exception {
        try {
            Document document = null;
            String filePath = buildPdfFilePath("Inactive Items");
            String tempPath = buildTempFilePath("Inactive Items");
            File file = new File(tempPath);
            Utility.ensureDirectory(file.getParentFile());
            FileOutputStream fos;
             if (file.exists()) fos  = new FileOutputStream(file);
             else {
                 file.createNewFile();
                 fos = new FileOutputStream(file);
             }

             // Footer id for this report.
             String volatileId = UUID.randomUUID().toString();

            document = new Document(PageSize.A4);
             PdfWriter.getInstance(document, fos);
            document.open();
            Paragraph titlePara = new Paragraph();
            titlePara.setFont(titleFont);
            titlePara.setSpacingBefore(30f);
            String title = "Inactive Items";
            titlePara.add(String.format("***** %s Report *****", title));
            titlePara.setAlignment(Element.ALIGN_CENTER);
            document.add(titlePara);

            Paragraph companyNamePara = new Paragraph();
            companyNamePara.setFont(subTitleFont);
            companyNamePara.setSpacingBefore(15f);
            companyNamePara.add("Company:  " + super.getPrintName(pInactiveItems.CompanyName, pInactiveItems.CompanyPrint));
            companyNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(companyNamePara);

            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            datePara.add("From Date: " + pInactiveItems.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pInactiveItems.ToDateString.substring(0, 12));
            document.add(datePara);

            // Three columns: item name, quantity and amount.
            PdfPTable tItems = new PdfPTable(3);
            tItems.setSpacingBefore(10f);
            tItems.setWidthPercentage(100f);
            // Widths 3, 2, 3 over 523 points give about 196, 131 and 196 points.
            tItems.setWidths(new float[]{ 3, 2, 3 });
            tItems.addCell(new PdfPCell(new Phrase("Item Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tItems.addCell(new PdfPCell(new Phrase("Quantity", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            tItems.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Reads Items.size() once into l; rows follow list order.
            for (int i = 0, l = pInactiveItems.Items.size(); i < l; i++) {
                EMobileItem1 item = pInactiveItems.Items.get(i);
                tItems.addCell(new PdfPCell(new Phrase(item.ItemName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                // MainQuantity and Amount are formatted with their signs unchanged.
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.MainQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tItems);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            tTotals.setWidths(new float[]{ 5, 3 });
            // The total row holds only TotalAmount; no quantity total is printed.
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pInactiveItems.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            // The count is Items.size().
            countPara.add("Count: " + pInactiveItems.Items.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // Document closed before its stream so the temp PDF is complete.
            document.close();
            fos.close();

             // Stamp the UID and page numbers onto every page of the temporary file
             PdfReader reader;
             PdfStamper stamper;
            try {
                File sourceFile = new File(tempPath);
                File destFile = new File(filePath);
                Utility.ensureDirectory(destFile.getParentFile());
                // Reads the temp file back for stamping.
                reader = new PdfReader(String.valueOf(sourceFile));
                stamper = new PdfStamper(reader,  new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // Stamps pages 1..pages.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                // Closing writes the final file; the temp file is deleted next, only on success.
                stamper.close();
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (DocumentException e) {
                e.printStackTrace();
                throw e;
            }
            // Returned only when stamping completed.
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * Accounts Performance report: company, account group, date range, one row per account with
     * its amount, a total and the account count, with amounts formatted through countryCode.
     */
    public String createPdf(EMobileAccountsPerformance pAccountsPerformance, int countryCode) throws Exception {
        try {
            Document document = null;
            String filePath = buildPdfFilePath("Accounts Performance");
            String tempPath = buildTempFilePath("Accounts Performance");
            File file = new File(tempPath);
            Utility.ensureDirectory(file.getParentFile());
            FileOutputStream fos;
             if (file.exists()) fos  = new FileOutputStream(file);
             else {
                 file.createNewFile();
                 fos = new FileOutputStream(file);
             }

             // Footer id for this report.
             String volatileId = UUID.randomUUID().toString();

            document = new Document(PageSize.A4);
             PdfWriter.getInstance(document, fos);
            document.open();
            Paragraph titlePara = new Paragraph();
            titlePara.setFont(titleFont);
            titlePara.setSpacingBefore(30f);
            String title = "Accounts Performance";
            titlePara.add(String.format("***** %s Report *****", title));
            titlePara.setAlignment(Element.ALIGN_CENTER);
            document.add(titlePara);

            Paragraph companyNamePara = new Paragraph();
            companyNamePara.setFont(subTitleFont);
            companyNamePara.setSpacingBefore(15f);
            companyNamePara.add("Company:  " + super.getPrintName(pAccountsPerformance.CompanyName, pAccountsPerformance.CompanyPrintName));
            companyNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(companyNamePara);

            // The group line follows the company line with the same 15-point spacing.
            Paragraph groupNamePara = new Paragraph();
            groupNamePara.setFont(subTitleFont);
            groupNamePara.setSpacingBefore(15f);
            groupNamePara.add("Group: " + super.getPrintName(pAccountsPerformance.AccountGroupName, pAccountsPerformance.AccountGroupPrintName));
            groupNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(groupNamePara);

            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            datePara.add("From Date: " + pAccountsPerformance.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pAccountsPerformance.ToDateString.substring(0, 12));
            document.add(datePara);

            // Two equal columns for name and amount.
            PdfPTable tAccounts = new PdfPTable(2);
            tAccounts.setSpacingBefore(10f);
            tAccounts.setWidthPercentage(100f);
            tAccounts.setWidths(new float[]{ 3, 3 });
            tAccounts.addCell(new PdfPCell(new Phrase("Account Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tAccounts.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            // l is taken once from Accounts.size().
            for (int i = 0, l = pAccountsPerformance.Accounts.size(); i < l; i++) {
                EMobileAmount1 account = pAccountsPerformance.Accounts.get(i);
                tAccounts.addCell(new PdfPCell(new Phrase(account.AccountName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                tAccounts.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, account.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tAccounts);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            // Widths 3, 3 match the data table, so the total sits under Amount.
            tTotals.setWidths(new float[]{ 3, 3 });
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // TotalAmount comes from the entity.
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pAccountsPerformance.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            // The count is the list size.
            countPara.add("Count: " + pAccountsPerformance.Accounts.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // Document first, then stream.
            document.close();
            fos.close();

             // Stamp the UID and page numbers onto every page of the temporary file
             PdfReader reader;
             PdfStamper stamper;
            try {
                File sourceFile = new File(tempPath);
                File destFile = new File(filePath);
                Utility.ensureDirectory(destFile.getParentFile());
                reader = new PdfReader(String.valueOf(sourceFile));
                // The stamped copy goes to the final path.
                stamper = new PdfStamper(reader,  new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // Stamps pages 1..pages.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                // The temp file is deleted after this close succeeds.
                stamper.close();
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (DocumentException e) {
                e.printStackTrace();
                throw e;
            }
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }


    /**
     * Items Performance report: company, item group, date range, one row per item with quantity
     * and amount, a total amount and the item count. Numbers go through Utility.roundOff3Decimal
     * with countryCode.
     */
    public String createPdf(EMobileItemsPerformance pItemsPerformance, int countryCode) throws Exception {
        try {
            Document document = null;
            String filePath = buildPdfFilePath("Items Performance");
            String tempPath = buildTempFilePath("Items Performance");
            File file = new File(tempPath);
            Utility.ensureDirectory(file.getParentFile());
            FileOutputStream fos;
             if (file.exists()) fos  = new FileOutputStream(file);
             else {
                 file.createNewFile();
                 fos = new FileOutputStream(file);
             }

             // Footer id for this report.
             String volatileId = UUID.randomUUID().toString();

            document = new Document(PageSize.A4);
             PdfWriter.getInstance(document, fos);
             document.open();
            Paragraph titlePara = new Paragraph();
            titlePara.setFont(titleFont);
            titlePara.setSpacingBefore(30f);
            String title = "Items Performance";
            titlePara.add(String.format("***** %s Report *****", title));
            titlePara.setAlignment(Element.ALIGN_CENTER);
            document.add(titlePara);

            Paragraph companyNamePara = new Paragraph();
            companyNamePara.setFont(subTitleFont);
            companyNamePara.setSpacingBefore(15f);
            companyNamePara.add("Company:  " + super.getPrintName(pItemsPerformance.CompanyName, pItemsPerformance.CompanyPrintName));
            companyNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(companyNamePara);

            // The item group comes from ItemGroupName and ItemGroupPrintName.
            Paragraph groupNamePara = new Paragraph();
            groupNamePara.setFont(subTitleFont);
            groupNamePara.setSpacingBefore(15f);
            groupNamePara.add("Group: " + super.getPrintName(pItemsPerformance.ItemGroupName, pItemsPerformance.ItemGroupPrintName));
            groupNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(groupNamePara);

            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            datePara.add("From Date: " + pItemsPerformance.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pItemsPerformance.ToDateString.substring(0, 12));
            document.add(datePara);

            // Three columns: item name, quantity and amount.
            PdfPTable tItems = new PdfPTable(3);
            tItems.setSpacingBefore(10f);
            tItems.setWidthPercentage(100f);
            // Relative widths 3, 2, 3 (sum 8).
            tItems.setWidths(new float[]{ 3, 2, 3 });
            tItems.addCell(new PdfPCell(new Phrase("Item Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tItems.addCell(new PdfPCell(new Phrase("Quantity", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            tItems.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Rows follow the order of Items.
            for (int i = 0, l = pItemsPerformance.Items.size(); i < l; i++) {
                EMobileItem1 item = pItemsPerformance.Items.get(i);
                tItems.addCell(new PdfPCell(new Phrase(item.ItemName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                // MainQuantity is formatted with its sign unchanged.
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.MainQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tItems);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            // 5 equals 3 + 2, so the total sits under Amount.
            tTotals.setWidths(new float[]{ 5, 3 });
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(countryCode, pItemsPerformance.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            // The count is Items.size().
            countPara.add("Count: " + pItemsPerformance.Items.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // The temp PDF is finished before the stream closes.
            document.close();
            fos.close();

             // Stamp the UID and page numbers onto every page of the temporary file
             PdfReader reader;
             PdfStamper stamper;
            try {
                File sourceFile = new File(tempPath);
                File destFile = new File(filePath);
                Utility.ensureDirectory(destFile.getParentFile());
                reader = new PdfReader(String.valueOf(sourceFile));
                // The stamper writes the copy to filePath.
                stamper = new PdfStamper(reader,  new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // pageNumber is raised first, so pages 1..pages are stamped.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                // Writes the final file; the temp file is removed after this.
                stamper.close();
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (DocumentException e) {
                e.printStackTrace();
                throw e;
            }
            // Returned only when stamping succeeded.
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }
}
