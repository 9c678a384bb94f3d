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
import entities.EMobileAmount1;
import entities.EMobileAmountPayable;
import entities.EMobileAmountReceivable;
import entities.EMobileBill;
import entities.EMobileBillsPayable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds the mobile bills-payable, amount-payable and amount-receivable reports as A4 PDFs. Each
 * createPdf overload writes a temporary file, stamps footers into a copy at the buildPdfFilePath
 * location and returns that path.
 */
public class MobileReports extends Base{

    /**
     * Both fonts are shared by all three overloads. Data cells built without a font use the Phrase
     * default, so rows are plainer than headers and totals.
     */
    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);

    /**
     * Precondition: FromDateString, ToDateString, StatusDateString and every bill's DateString and
     * DueDateString have at least 12 characters. An empty Bills list gives a header row and totals
     * only.
     */
    public String createPdf(EMobileBillsPayable payable, int decimals) throws Exception
    {
        try
        {
            String pdfPath = buildPdfFilePath("Bills Payable");
            String tempFilePath = buildTempFilePath("Bills Payable");
            OutputStream outStream = null;
            File tempFile = new File(tempFilePath);
            File directory = tempFile.getParentFile();
            Utility.ensureDirectory(directory);
            // FileOutputStream truncates an existing file, so a temporary file left from an
            // earlier run is overwritten rather than appended to.
            if (tempFile.exists())
            {
                outStream = new FileOutputStream(tempFile);
            }
            else
            {
                tempFile.createNewFile();
                outStream = new FileOutputStream(tempFile);
            }
            // One UID is made per call and stamped on every page of this report only.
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
            Chunk glue1 = new Chunk(new VerticalPositionMark());
            Paragraph p4 = new Paragraph();
            p4.setFont(subTitleFont);
            p4.setSpacingBefore(10);
            // Only the first 12 characters of the date string are printed. A shorter string makes
            // substring throw StringIndexOutOfBoundsException.
            p4.add("From Date:  " + payable.FromDateString.substring(0, 12));
            // The VerticalPositionMark glue pushes the text after it to the right margin, so From
            // Date is left-aligned and To Date is right-aligned on the same line.
            p4.add(new Chunk(glue1));
            p4.add("To Date:  " + payable.ToDateString.substring(0, 12));
            document.add(p4);
            Chunk glue2 = new Chunk(new VerticalPositionMark());
            Paragraph p5 = new Paragraph();
            p5.setFont(subTitleFont);
            p5.setSpacingBefore(10);
            // With empty leading text, only the glue comes before the status date, which puts it
            // on the right margin.
            p5.add("");
            p5.add(new Chunk(glue2));
            p5.add("Status as on:  " + payable.StatusDateString.substring(0, 12));
            document.add(p5);

            PdfPTable tableReport = null;
            tableReport = new PdfPTable(7);
            tableReport.setSpacingBefore(10);
            tableReport.setWidthPercentage(100);
            tableReport.setWidths(new float[]{3, 2, 3, 2, 2.5f, 2.5f, 2.5f});
            PdfPCell cellHead;
            PdfPCell cellItem;

            cellHead = new PdfPCell(new Phrase("Date", subTitleFont));
            // Alignment is set on the cell that addCell returns, which is the one placed in the
            // table.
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

            // Each bill adds exactly seven cells, matching the column count, so every row is
            // complete and the columns stay aligned with the header.
            int xCounter = 0;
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

                // Negative amounts are printed as their absolute value, so a PendingAmount of
                // -1250.5 shows the same as 1250.5. The sign does not appear anywhere in the
                // table.
                if(eBill.PendingAmount < 0)
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, (eBill.PendingAmount * -1))));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, eBill.PendingAmount)));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                if(eBill.TotalAmount < 0)
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, (eBill.TotalAmount * -1))));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                    cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, eBill.TotalAmount)));
                    tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
            }
            document.add(tableReport);
            PdfPTable tableTotal = new PdfPTable(3);
            tableTotal.setSpacingBefore(1);
            tableTotal.setSpacingAfter(10);
            tableTotal.setWidthPercentage(100);
            // These widths sum to 17.5, like the report table's, and 12.5 equals its first five
            // columns (3+2+3+2+2.5). That puts the two total amounts under the Pending Amount and
            // Total Amount columns.
            tableTotal.setWidths(new float[]{12.5f, 2.5f, 2.5f});
            PdfPCell cell;
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);

            // The totals follow the same rule as the rows: a negative total is printed without its
            // sign.
            if(payable.PendingAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, (payable.PendingAmount * -1)), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, payable.PendingAmount), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            if(payable.TotalAmount < 0)
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, (payable.TotalAmount * -1)), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            else
            {
                cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, payable.TotalAmount), subTitleFont));
                tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tableTotal);

            Paragraph p7 = new Paragraph();
            p7.setFont(subTitleFont);
            // The count comes from BillCount, not from the number of rows printed above.
            p7.add("Count: " + payable.BillCount);
            p7.setAlignment(Element.ALIGN_LEFT);
            document.add(p7);
            // Closing here finishes the temporary file. The stamping pass below reads it back, so
            // this close must come before it.
            document.close();
            outStream.close();

            // Stamp the UID and page numbers onto each page of the temporary PDF
            try
            {
                // A second pass is needed because the page total is only known once the first
                // document is closed. The stamper copies the temporary file to pdfPath and draws
                // on top of each page.
                File oldPdfFile = new File(tempFilePath);
                File newPdfFile = new File(pdfPath);
                directory = newPdfFile.getParentFile();
                Utility.ensureDirectory(directory);
                // The first pass must already be closed here, or the reader sees an incomplete
                // file.
                PdfReader reader = new PdfReader(String.valueOf(oldPdfFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(newPdfFile)));
                int total = reader.getNumberOfPages();
                int counter = 0;
                // Page numbers are 1-based, so counter is raised before getOverContent. A
                // three-page report prints "1 of 3", "2 of 3" and "3 of 3", each next to the same
                // UID.
                while (counter < reader.getNumberOfPages())
                {
                    counter++;
                    PdfContentByte pdfByte = stamper.getOverContent(counter);
                    // The document still holds its A4 size and margins after close, so left, right
                    // and bottom give the first pass's text area. The footer sits 10 points below
                    // the bottom margin.
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueID)), (document.left()), (document.bottom() - 10), 0);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", counter, total)), (document.right()), (document.bottom() - 10), 0);
                }
                stamper.close();
                // The temporary file is removed only after the stamper has closed. If stamping
                // throws, the temporary file stays on disk.
                oldPdfFile.delete();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
            }
            return pdfPath;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Precondition: ReportDateString has at least 12 characters. Amounts are printed as given,
     * with no sign handling, and an empty list gives a header row, the total and a count of 0.
     */
    public String createPdf(EMobileAmountPayable payable, int decimals) throws Exception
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
            // Only the first 12 characters are printed. A shorter string makes substring throw
            // StringIndexOutOfBoundsException.
            p4.add("Report Date:  " + payable.ReportDateString.substring(0, 12));
            document.add(p4);
            PdfPTable tableReport = null;
            tableReport = new PdfPTable(3);
            tableReport.setSpacingBefore(10);
            tableReport.setWidthPercentage(100);
            tableReport.setWidths(new float[]{3, 2, 3});
            PdfPCell cellHead;
            PdfPCell cellItem;

            cellHead = new PdfPCell(new Phrase("Account Name", subTitleFont));
            // The header alignments match the data cells below: name left, mobile number centred,
            // amount right.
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
                cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, eBill.Amount)));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);

            }
            document.add(tableReport);
            PdfPTable tableTotal = new PdfPTable(2);
            tableTotal.setSpacingBefore(1);
            tableTotal.setSpacingAfter(10);
            tableTotal.setWidthPercentage(100);
            // 5 equals the report table's first two widths (3+2), and both tables sum to 8, so the
            // total lines up under the Amount column.
            tableTotal.setWidths(new float[]{5, 3});
            PdfPCell cell;
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, payable.TotalAmount), subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tableTotal);

            Paragraph p7 = new Paragraph();
            p7.setFont(subTitleFont);
            // Here the count is the number of rows printed in the table.
            p7.add("Count: " + payable.Amounts.size());
            p7.setAlignment(Element.ALIGN_LEFT);
            document.add(p7);
            document.close();
            outStream.close();

            // Stamp the UID and page numbers onto each page of the temporary PDF
            try
            {
                File oldPdfFile = new File(tempFilePath);
                File newPdfFile = new File(pdfPath);
                // The target directory may differ from the temporary one, so it is ensured
                // separately before the stamper opens its output.
                directory = newPdfFile.getParentFile();
                Utility.ensureDirectory(directory);
                PdfReader reader = new PdfReader(String.valueOf(oldPdfFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(newPdfFile)));
                int total = reader.getNumberOfPages();
                int counter = 0;
                while (counter < reader.getNumberOfPages())
                {
                    counter++;
                    PdfContentByte pdfByte = stamper.getOverContent(counter);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueID)), (document.left()), (document.bottom() - 10), 0);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", counter, total)), (document.right()), (document.bottom() - 10), 0);
                }
                stamper.close();
                oldPdfFile.delete();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
            }
            return pdfPath;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Precondition: ReportDateString has at least 12 characters. Amounts are printed as given,
     * with no sign handling, and an empty list gives a header row, the total and a count of 0.
     */
    public String createPdf(EMobileAmountReceivable receivable, int decimals) throws Exception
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
            p3.add("Party Group:  " + super.getPrintName(receivable.AccountGroupName, receivable.AccountGroupPrintName));
            p3.setAlignment(Element.ALIGN_LEFT);
            document.add(p3);
            Paragraph p4 = new Paragraph();
            p4.setFont(subTitleFont);
            p4.setSpacingBefore(10);
            // Only the first 12 characters are printed. A shorter string makes substring throw
            // StringIndexOutOfBoundsException.
            p4.add("Report Date:  " + receivable.ReportDateString.substring(0, 12));
            document.add(p4);
            PdfPTable tableReport = null;
            tableReport = new PdfPTable(3);
            tableReport.setSpacingBefore(10);
            tableReport.setWidthPercentage(100);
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
                cellItem = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals,eBill.Amount)));
                tableReport.addCell(cellItem).setHorizontalAlignment(Element.ALIGN_RIGHT);

            }
            document.add(tableReport);
            PdfPTable tableTotal = new PdfPTable(2);
            tableTotal.setSpacingBefore(1);
            tableTotal.setSpacingAfter(10);
            tableTotal.setWidthPercentage(100);
            // 5 equals the report table's first two widths (3+2), and both tables sum to 8, so the
            // total lines up under the Amount column.
            tableTotal.setWidths(new float[]{5, 3});
            PdfPCell cell;
            cell = new PdfPCell(new Phrase("Totals", subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals,receivable.TotalAmount), subTitleFont));
            tableTotal.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tableTotal);

            Paragraph p7 = new Paragraph();
            p7.setFont(subTitleFont);
            // Here the count is the number of rows printed in the table.
            p7.add("Count: " + receivable.Amounts.size());
            p7.setAlignment(Element.ALIGN_LEFT);
            document.add(p7);
            document.close();
            outStream.close();

            // Stamp the UID and page numbers onto each page of the temporary PDF
            try
            {
                File oldPdfFile = new File(tempFilePath);
                File newPdfFile = new File(pdfPath);
                directory = newPdfFile.getParentFile();
                Utility.ensureDirectory(directory);
                PdfReader reader = new PdfReader(String.valueOf(oldPdfFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(newPdfFile)));
                int total = reader.getNumberOfPages();
                int counter = 0;
                while (counter < reader.getNumberOfPages())
                {
                    counter++;
                    PdfContentByte pdfByte = stamper.getOverContent(counter);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueID)), (document.left()), (document.bottom() - 10), 0);
                    ColumnText.showTextAligned(pdfByte, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", counter, total)), (document.right()), (document.bottom() - 10), 0);
                }
                stamper.close();
                oldPdfFile.delete();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (DocumentException e)
            {
                e.printStackTrace();
            }
            return pdfPath;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }


}
