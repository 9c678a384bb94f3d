package business;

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
import entities.EMobileOrder;
import entities.EMobilePendingSaleOrders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds the "Pending Sale Orders" PDF reports. Each report is first written to a temp file, then
 * stamped with a UID and page numbers into the final file. The fonts are instance fields, shared
 * by every report this object builds.
 */
public class MobileReports extends Base {

    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15.0f,
            Font.BOLD, BaseColor.BLACK);
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20.0f,
            Font.BOLD, BaseColor.BLACK);

    /**
     * Writes a five-column report with one row per order: account, unit, price, pending quantity
     * and pending amount. It returns the final file's path. Numeric cells are formatted with
     * roundOffDecimal via Utility.roundOff3Decimal.
     */
    private String createPdf(EMobilePendingSaleOrders pendingOrders, int roundOffDecimal) throws Exception {

        String filePath = "";
        String tempFilePath = "";
        try {
            // Get the paths for the final and the temporary pdf file.
            filePath = buildPdfFilePath("Pending Sale Orders");
            // The final and temp paths both come from the same report title, and only the final
            // path is returned.
            tempFilePath = buildTempFilePath("Pending Sale Orders");
            // Creating the Temporary File.
            File tempfile = new File(tempFilePath);
            // The parent directory must exist before the stream is opened, or FileOutputStream
            // throws.
            Utility.ensureDirectory(tempfile.getParentFile());
            FileOutputStream fos;
            // FileOutputStream truncates an existing file, so a leftover temp file from an earlier
            // run is overwritten from the start.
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
            // setFont must come before add. Strings added to a Paragraph take the font set at the
            // time they are added.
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
            // A VerticalPositionMark chunk pushes the text after it to the right margin. The From
            // date stays on the left and the To date lands on the right of the same line.
            glue = new Chunk(new VerticalPositionMark());
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.setSpacingBefore(10.0f);
            // Both date strings must hold at least 12 characters, or substring(0, 12) throws
            // StringIndexOutOfBoundsException and no file is produced. Only the first 12
            // characters are printed.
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
            // The status date must also hold at least 12 characters.
            p.add("Status as on:  " + pendingOrders.StatusDateString.substring(0, 12));
            document.add(p);
            //Table for data
            table = new PdfPTable(5);
            table.setSpacingBefore(10.0f);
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
            // OrderCount drives the loop, so Orders must hold at least that many entries or get()
            // throws. With zero orders the table holds only its header row.
            for (int idx = 0; idx < pendingOrders.OrderCount; idx++) {
                EMobileOrder mobileOrder = pendingOrders.Orders.get(idx);
                // Data cells are built without a font, so they use the default font. Only the
                // headers and totals use subTitleFont.
                cell = new PdfPCell(new Phrase(mobileOrder.AccountName));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase(mobileOrder.UnitName));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.Price)));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
                // Negative values are printed without their sign. For example, -4 and 4 both show
                // as 4. The same rule applies to every quantity and amount cell below.
                if (mobileOrder.PendingQuantity < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingQuantity * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingQuantity)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                if (mobileOrder.PendingAmount < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingAmount * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingAmount)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
            }
            document.add(table);
            //Table for totals
            table = new PdfPTable(3);
            table.setSpacingBefore(1.0f);
            table.setSpacingAfter(10.0f);
            table.setWidthPercentage(100.0f);
            // These numbers are RELATIVE widths
            table.setWidths(new float[]{7, 2, 2});
            // Adding Summary
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            if (pendingOrders.TotalPendingQuantity < 0)
            {
                // Totals follow the same rule as rows: a negative total is shown without its sign.
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingQuantity * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingQuantity), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            if (pendingOrders.TotalPendingAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingAmount * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingAmount), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            document.add(table);
            //Total number of orders
            p = new Paragraph();
            p.setFont(subTitleFont);
            // The count is OrderCount, the same value that bounds the row loop, so it matches the
            // number of data rows.
            p.add("Count: " + pendingOrders.OrderCount);
            document.add(p);
            // The document must be closed and the stream released before PdfReader opens the temp
            // file. Otherwise the reader sees an incomplete PDF.
            document.close();
            fos.close();
            // Adding the Page Numbers and UID onto the File.
            try {
                File tempFile = new File(tempFilePath);
                File targetFile = new File(filePath);
                // The target directory may differ from the temp one, so it is ensured separately.
                Utility.ensureDirectory(targetFile.getParentFile());
                PdfReader tempReader = new PdfReader(String.valueOf(tempFile));
                PdfStamper mStamper = new PdfStamper(tempReader, new FileOutputStream(String.valueOf(targetFile)));
                int pages = tempReader.getNumberOfPages();
                // The page count is known only after the document is closed, so "n of N" is
                // stamped in a second pass over the finished temp file. PdfReader pages start at
                // 1, so the pre-increment gives 1..N. With 3 pages this prints "1 of 3", "2 of 3"
                // and "3 of 3".
                for (int i = 0; i < tempReader.getNumberOfPages(); ) {
                    final int pageNumber = ++i;
                    PdfContentByte over = mStamper.getOverContent(pageNumber);
                    // Every page gets the same UUID, so pages from one run can be matched. The
                    // text sits 10 points below the bottom margin of the closed document, with the
                    // UID on the left margin and the page number right-aligned to the right
                    // margin.
                    ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                mStamper.close();
                // The temp file is deleted only after the stamper has closed and written the final
                // file.
                tempFile.delete(); // Deleting the Temporary File.
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (DocumentException de) {
                de.printStackTrace();
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        return filePath;
    }

    /**
     * Writes a ten-column detail report with one row per order: reference, date, item, unit, due
     * date, quantity, price, amount, pending quantity and pending amount. The header, dates,
     * totals, count and stamping steps are the same as in createPdf.
     */
    private String createPdf1(EMobilePendingSaleOrders pendingOrders, int roundOffDecimal) throws Exception {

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
            // This method also needs every date string to hold at least 12 characters.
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
            // As in createPdf, Orders must hold at least OrderCount entries.
            for (int idx = 0; idx < pendingOrders.OrderCount; idx++) {
                EMobileOrder mobileOrder = pendingOrders.Orders.get(idx);
                cell = new PdfPCell(new Phrase(mobileOrder.ReferenceNumber));
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                table.addCell(cell);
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
                // Quantity and amount cells drop the sign of negative values, as in createPdf.
                if (mobileOrder.Quantity < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.Quantity * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.Quantity)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.Price)));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
                if (mobileOrder.Amount < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.Amount * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.Amount)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                if (mobileOrder.PendingQuantity < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingQuantity * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingQuantity)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                if (mobileOrder.PendingAmount < 0)
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingAmount * -1)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
                else
                {
                    cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, mobileOrder.PendingAmount)));
                    cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                    table.addCell(cell);
                }
            }
            document.add(table);
            //Table for totals
            table = new PdfPTable(5);
            table.setSpacingBefore(1.0f);
            table.setSpacingAfter(10.0f);
            table.setWidthPercentage(100.0f);
            // These numbers are RELATIVE widths
            table.setWidths(new float[]{12, 1.5f, 1.5f, 1.5f, 1.5f});
            // Adding Summary
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("  ", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase("  ", subTitleFont));
            cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
            table.addCell(cell);
            if (pendingOrders.TotalPendingQuantity < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingQuantity * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingQuantity), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            if (pendingOrders.TotalPendingAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingAmount * -1), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundOffDecimal, pendingOrders.TotalPendingAmount), subTitleFont));
                cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
                table.addCell(cell);
            }
            document.add(table);
            //Total number of orders
            p = new Paragraph();
            p.setFont(subTitleFont);
            p.add("Count: " + pendingOrders.OrderCount);
            document.add(p);
            document.close();
            // The stream is closed after the document, so the temp file is complete before it is
            // read back.
            fos.close();
            // Adding the Page Numbers and UID onto the File.
            try {
                File tempFile = new File(tempFilePath);
                File targetFile = new File(filePath);
                Utility.ensureDirectory(targetFile.getParentFile());
                PdfReader tempReader = new PdfReader(String.valueOf(tempFile));
                PdfStamper mStamper = new PdfStamper(tempReader, new FileOutputStream(String.valueOf(targetFile)));
                int pages = tempReader.getNumberOfPages();
                // Pages are numbered from 1, and the total comes from the finished temp file.
                for (int i = 0; i < tempReader.getNumberOfPages(); ) {
                    final int pageNumber = ++i;
                    PdfContentByte over = mStamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                mStamper.close();
                tempFile.delete(); // Deleting the Temporary File.
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (DocumentException de) {
                de.printStackTrace();
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        return filePath;
    }


}
