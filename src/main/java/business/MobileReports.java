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

/**
 * Business layer for mobile reports. It saves, lists and loads report data through
 * database.MobileReports and renders account ledger and bills receivable reports as A4 PDFs.
 */
public class MobileReports extends Base {

    /**
     * The title is 20 pt bold, while headings and totals use 15 pt bold. Row cells use the default
     * Phrase font.
     */
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20.0f, Font.BOLD, BaseColor.BLACK);
    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15.0f, Font.BOLD, BaseColor.BLACK);

    database.MobileReports dal;

    public MobileReports(Context context) {
        super(context, new database.MobileReports(context));
        dal = new database.MobileReports(context);
    }

    @Override
    public void destroy() {
        // Only dal is closed here; the instance passed to super is not closed by this method.
        if(dal != null)
            dal.close();
    }

    // region Data

    private String buildDataFilePath() throws Exception {
        // The result is <external storage>/<app_title>/Reports/DAT/Report - <timestamp>.dat.
        String format = "%s/%s/%s";
        Object[] arguments = {Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.app_title),
                "Reports/DAT"};
        String directoryPath = String.format(format, arguments);
        format = "Report - %s.dat";
        // Colons in the timestamp become spaces, e.g. "10:15:30" becomes "10 15 30", because ':'
        // is not allowed in file names on FAT-formatted storage.
        String fileName = Utility.getCurrentDate(true).replaceAll(":", " ");
        arguments = new Object[]{ fileName };
        String filePath = String.format(format, arguments);
        return String.format("%s/%s", directoryPath, filePath);
    }

    /**
     * Sets the path, date and offline-report count on the report before saving it. The caller gets
     * the same path that is stored in report.FilePath.
     */
    public String save(long userId, long companyId, EMobileReport report) throws Exception {
        String dataFilePath = buildDataFilePath();
        report.FilePath = dataFilePath;
        report.DateString = Utility.getCurrentDate(true);
        report.Count = Configuration.getNumberOfOfflineReports(context, userId);
        dal.save(userId, companyId, report);
        return dataFilePath;
    }

    public List<EMobileReport> list(long companyId, byte reportFor) throws Exception {
        return dal.list(companyId, reportFor);
    }

    public String load(String dataFilePath) throws Exception {
        return dal.load(dataFilePath);
    }

    // endregion

    // region PDF

    private String buildFilePath(String directoryPath, String fileName) throws Exception {
        String format = "%s/%s/%s";
        Object[] arguments = {Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.app_title), directoryPath};
        directoryPath = String.format(format, arguments);
        return String.format("%s/%s", directoryPath, fileName);
    }

    /**
     * For example, "Account Ledger" gives <external storage>/<app_title>/Reports/PDF/Account
     * Ledger - <timestamp>.pdf.
     */
    public String buildPdfFilePath(String fileName) throws Exception {
        String directoryPath = "Reports/PDF";
        String format = "%s - %s.pdf";
        Object[] arguments = {fileName, Utility.getCurrentDate(true).replaceAll(":", " ")};
        fileName = String.format(format, arguments);
        return buildFilePath(directoryPath, fileName);
    }

    /**
     * Intermediate files go to Reports/TEMP with a .tmp suffix, so the unstamped PDF never lands
     * in the PDF folder.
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
     * the count and closing balance. Returns the path of the stamped PDF. nod is passed to
     * Utility.roundOff3Decimal for every rounded amount.
     */
    public String createPdf(EMobileAccountLedger accountLedger, int nod) throws Exception {

        String title = "Account Ledger";

        String pdfFilePath = buildPdfFilePath(title);
        String tempFilePath = buildTempFilePath(title);

        File tempFile = new File(tempFilePath);
        Utility.ensureDirectory(tempFile.getParentFile());

        // FileOutputStream truncates an existing file, so a leftover temp file with the same name
        // is overwritten.
        FileOutputStream fis;
        if(tempFile.exists()) {
            fis = new FileOutputStream(tempFile);
        } else {
            tempFile.createNewFile();
            fis = new FileOutputStream(tempFile);
        }

        // One UID per report, printed in the footer of every page of that report.
        String uid = UUID.randomUUID().toString();
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, fis);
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
        paraParty.add("Company:  " + getPrintName(accountLedger.CompanyName, accountLedger.CompanyPrint));
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        paraParty.add("Account: " + getPrintName(accountLedger.AccountName, accountLedger.AccountPrint));
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        // The VerticalPositionMark chunk pushes the text after it to the right edge, so From Date
        // sits at the left and To Date at the right of the same line.
        Chunk linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        // FromDateString and ToDateString must hold at least 12 characters. Only the first 12 are
        // shown, and a shorter string throws StringIndexOutOfBoundsException.
        paraParty.add("From Date: " + accountLedger.FromDateString.substring(0, 12));
        paraParty.add(new Chunk(linkedChunk));
        paraParty.add("To Date: " + accountLedger.ToDateString.substring(0, 12));
        document.add(paraParty);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        // A negative opening balance prints as its absolute value followed by Dr. Zero or positive
        // prints followed by Cr.
        if(accountLedger.OpeningBalance < 0)
            paraParty.add("Opening Balance: " + Utility.roundOff3Decimal(nod, (accountLedger.OpeningBalance * -1)) + " Dr");
        else
            paraParty.add("Opening Balance: " + Utility.roundOff3Decimal(nod, accountLedger.OpeningBalance) + " Cr");
        paraParty.setAlignment(Element.ALIGN_RIGHT);
        document.add(paraParty);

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
        PdfPCell cellItemName = new PdfPCell(new Phrase("Debit", subTitleFont));
        cellItemName.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellItemName);
        PdfPCell cellQuantity = new PdfPCell(new Phrase("Credit", subTitleFont));
        cellQuantity.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cellQuantity);

        int count = accountLedger.Transactions.size();
        EMobileTransaction transactionDetail;
        for (int index = 0; index < count; index++) {
            transactionDetail = accountLedger.Transactions.get(index);
            // Each transaction DateString must also hold at least 12 characters.
            PdfPCell c1 = new PdfPCell(new Phrase(transactionDetail.DateString.substring(0, 12)));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(transactionDetail.TypeName));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(transactionDetail.Number.trim()));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            // A negative amount goes under Debit as its absolute value, with 0.0 under Credit. A
            // zero or positive amount goes under Credit, with 0.0 under Debit.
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

        table = new PdfPTable(3);
        table.setSpacingBefore(1f);
        table.setSpacingAfter(10f);
        table.setWidthPercentage(100f);
        // The widths 6, 2, 2 line up with the five equal ledger columns. 6 covers Date, Type and
        // Number (2 + 2 + 2), which leaves the two totals under Debit and Credit.
        float[] columnWidths2 = {6f, 2f, 2f};
        table.setWidths(columnWidths2);
        PdfPCell c1 = new PdfPCell(new Phrase("Totals", subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(c1);

        // TotalDebit is negated, so a negative debit total prints as a positive figure in the
        // Debit column.
        c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, (accountLedger.TotalDebit * -1)), subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(c1);
        c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, accountLedger.TotalCredit), subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(c1);
        document.add(table);

        linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        paraParty.add("Count: " + accountLedger.TransactionCount);
        paraParty.add(new Chunk(linkedChunk));
        // Same sign rule as the opening balance: negative prints as a positive figure with Dr,
        // otherwise with Cr.
        if(accountLedger.ClosingBalance < 0)
            paraParty.add("Closing Balance : " + Utility.roundOff3Decimal(nod, (accountLedger.ClosingBalance * -1)) + " Dr");
        else
            paraParty.add("Closing Balance : " + Utility.roundOff3Decimal(nod, accountLedger.ClosingBalance) + " Cr");
        paraParty.setAlignment(Element.ALIGN_RIGHT);
        document.add(paraParty);

        // The document must be closed before the temp file is read back, because the PDF is only
        // complete after close. The page count needed for the "n of total" footers is known only
        // at this point, so the output is built in two passes.
        document.close();
        fis.close();

        PdfStamper stamper = null;
        File ftmp = null;
        File fo = null;

        try {
            ftmp = new File(tempFilePath);
            fo = new File(pdfFilePath);

            Utility.ensureDirectory(fo.getParentFile());

            PdfReader pdfReader = new PdfReader(String.valueOf(ftmp));
            stamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(fo)));

            int n = pdfReader.getNumberOfPages();
            PdfContentByte pdfContentByte;
            Phrase phrase;
            // iText page numbers start at 1, so index is incremented inside getOverContent. With 3
            // pages the loop stamps pages 1, 2 and 3 and stops once index reaches 3.
            for (int index = 0; index < pdfReader.getNumberOfPages();) {
                pdfContentByte = stamper.getOverContent(++index);
                phrase = new Phrase(String.format("%s: %s", "UID", uid));
                // document.left(), right() and bottom() still give the A4 margins of the closed
                // document. The UID and page footer therefore sit 10 points below the bottom
                // margin of every page.
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_LEFT, phrase,
                        document.left(), document.bottom() - 10, 0);
                phrase = new Phrase(String.format("%s of %s", index, n));
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_RIGHT, phrase,
                        document.right(), document.bottom() - 10, 0);
            }
        } finally {
            // The stamper must be closed for the stamped PDF to be written. The temp file is
            // deleted here whether or not stamping succeeded.
            if(stamper != null) {
                stamper.close();
            }
            if(ftmp != null) {
                ftmp.delete();
            }
        }

        return pdfFilePath;
    }

    /**
     * Builds the bills receivable PDF: a header, a status date, a seven-column bill table, a
     * totals row and the bill count. Returns the path of the stamped PDF.
     */
    public String createPdf(EMobileBillsReceivable bills, int nod) throws Exception {

        String title = "Bills Receivable";

        String pdfFilePath = buildPdfFilePath(title);
        String tempFilePath = buildTempFilePath(title);

        File tempFile = new File(tempFilePath);
        Utility.ensureDirectory(tempFile.getParentFile());

        FileOutputStream fis;
        if(tempFile.exists()) {
            fis = new FileOutputStream(tempFile);
        } else {
            tempFile.createNewFile();
            fis = new FileOutputStream(tempFile);
        }

        String uid = UUID.randomUUID().toString();
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, fis);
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

        linkedChunk = new Chunk(new VerticalPositionMark());
        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.setSpacingBefore(10f);
        // The empty text before the mark leaves the left side blank, so "Status as on" appears at
        // the right edge.
        paraParty.add("");
        paraParty.add(new Chunk(linkedChunk));
        paraParty.add("Status as on:  " + bills.StatusDateString.substring(0, 12));
        document.add(paraParty);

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

        int count = bills.Bills.size();
        EMobileBill bill;
        String rj;
        for (int index = 0; index < count; index++) {
            bill = bills.Bills.get(index);
            // DateString and DueDateString of every bill must hold at least 12 characters.
            PdfPCell c1 = new PdfPCell(new Phrase(bill.DateString.substring(0, 12)));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(bill.TypeName));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            c1 = new PdfPCell(new Phrase(bill.DueDateString.substring(0, 12)));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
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
            c1 = new PdfPCell(new Phrase(bill.ReferenceNumber));
            c1.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c1);
            // Pending and total amounts are shown as absolute values with no Dr or Cr marker.
            if(bill.PendingAmount < 0) {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, (bill.PendingAmount * -1))));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            } else  {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, bill.PendingAmount)));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            }
            if(bill.TotalAmount < 0) {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, (bill.TotalAmount * -1))));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            } else  {
                c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, bill.TotalAmount)));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(c1);
            }
        }

        document.add(table);

        table = new PdfPTable(3);
        table.setSpacingBefore(1f);
        table.setSpacingAfter(10f);
        table.setWidthPercentage(100f);
        // 12.5 equals the first five bill columns (3 + 2 + 3 + 2 + 2.5), so the two totals fall
        // under Pending Amount and Total Amount.
        float[] columnWidths2 = {12.5f, 2.5f, 2.5f};
        table.setWidths(columnWidths2);
        PdfPCell c1 = new PdfPCell(new Phrase("Totals", subTitleFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(c1);

        // Totals follow the same rule as the rows: negative values print as their absolute value.
        if(bills.PendingAmount < 0) {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, (bills.PendingAmount * -1)), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        } else  {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, bills.PendingAmount), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        }
        if(bills.TotalAmount < 0) {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, (bills.TotalAmount * -1)), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        } else  {
            c1 = new PdfPCell(new Phrase(Utility.roundOff3Decimal(nod, bills.TotalAmount), subTitleFont));
            c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(c1);
        }
        document.add(table);

        paraParty = new Paragraph();
        paraParty.setFont(subTitleFont);
        paraParty.add("Count: " + bills.BillCount);
        paraParty.setAlignment(Element.ALIGN_LEFT);
        document.add(paraParty);

        document.close();
        fis.close();

        PdfStamper stamper;

        // IOException and DocumentException from stamping are printed and not rethrown, so the PDF
        // path is returned either way. The temp file is deleted only when stamping runs to the
        // end.
        try {
            File ftmp = new File(tempFilePath);
            File fo = new File(pdfFilePath);

            Utility.ensureDirectory(fo.getParentFile());

            PdfReader pdfReader = new PdfReader(String.valueOf(ftmp));
            stamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(fo)));

            int n = pdfReader.getNumberOfPages();
            PdfContentByte pdfContentByte;
            Phrase phrase;
            for (int i = 0; i < pdfReader.getNumberOfPages();) {
                pdfContentByte = stamper.getOverContent(++i);
                phrase = new Phrase(String.format("%s: %s", "UID", uid));
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_LEFT, phrase,
                        document.left(), document.bottom() - 10, 0);
                phrase = new Phrase(String.format("%s of %s", i, n));
                ColumnText.showTextAligned(pdfContentByte, Element.ALIGN_RIGHT, phrase,
                        document.right(), document.bottom() - 10, 0);
            }

            stamper.close();
            ftmp.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return pdfFilePath;
    }

    // endregion
}
