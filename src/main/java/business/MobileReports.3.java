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
import entities.EMobileDayBook;
import entities.EMobilePurchaseRegister;
import entities.EMobileSaleRegister;
import entities.EMobileTransaction;
import entities.EMobileTransaction1;
import entities.EMobileTransaction2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import utilities.Utility;

// PDF report builders for the mobile day book, sale register and purchase register.
// Each builder writes a temporary PDF, adds page footers with a unique id and page
// numbers, and writes the result to its final location.
public class MobileReports extends Base {
    /**
     * Header cells and totals use this font. Data rows use the default font.
     */
    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);

    /**
     * Builds the Day Book PDF and returns the final file path. The register, its Transactions list
     * and the from/to date strings must be non-null. An empty list gives a table with only the
     * header row.
     */
    public String createPdf(EMobileDayBook register, int decimals) throws Exception {
        String outputFilePath;
        File tempOutputFile;
        FileOutputStream tempOutputStream;
        Document document;
        String uniqueId;
        try {
            outputFilePath = buildPdfFilePath("Day Book");
            String tempOutputFilePath = buildTempFilePath("Day Book");
            tempOutputFile = new File(tempOutputFilePath);
            Utility.ensureDirectory(tempOutputFile.getParentFile());
            // Both branches open the file for writing from the start, so anything left from an
            // earlier run is overwritten.
            if (tempOutputFile.exists())
                tempOutputStream = new FileOutputStream(tempOutputFile);
            else {
                tempOutputFile.createNewFile();
                tempOutputStream = new FileOutputStream(tempOutputFile);
            }
            // A new id is made on each call, so two runs of the same report carry different ids.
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
            Chunk dotsChunk = new Chunk(new VerticalPositionMark());
            Paragraph paragraph3 = new Paragraph();
            paragraph3.setFont(subTitleFont);
            paragraph3.setSpacingBefore(10);
            // Only the first 12 characters of each date string are shown. A string shorter than 12
            // characters throws StringIndexOutOfBoundsException and no report is produced.
            paragraph3.add("From Date: " + register.FromDateString.substring(0, 12));
            // The vertical position mark takes up the free space on the line, so "To Date" is
            // pushed to the right edge while "From Date" stays on the left.
            paragraph3.add(new Chunk(dotsChunk));
            paragraph3.add("To Date: " + register.ToDateString.substring(0, 12));
            document.add(paragraph3);
            PdfPTable table = new PdfPTable(6);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{2, 1.3f, 1.7f, 3, 1.5f, 1.5f});
            // Each row must add exactly as many cells as the table has columns (6 here), or later
            // cells shift into the wrong columns.
            table.addCell(new PdfPCell(new Phrase("Date", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Type", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Number", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Account", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            int rowCount = register.Transactions.size();
            for (int i = 0; i < rowCount; i++) {
                EMobileTransaction item = register.Transactions.get(i);
                // Each transaction date string must be at least 12 characters long. Item Number
                // must be non-null because it is trimmed.
                table.addCell(new PdfPCell(new Phrase(item.DateString.substring(0, 12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // The sign of Amount chooses the column. A negative amount is shown as a positive
                // Debit, for example -250.5 becomes 250.5 under Debit with "0.0" under Credit.
                // Zero and positive amounts go under Credit.
                if (item.Amount < 0) {
                    table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, item.Amount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table.addCell(new PdfPCell(new Phrase("0.0"))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                } else {
                    table.addCell(new PdfPCell(new Phrase("0.0"))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
            }
            document.add(table);
            table = new PdfPTable(3);
            table.setSpacingBefore(1);
            table.setSpacingAfter(10);
            table.setWidthPercentage(100);
            // The first width equals the sum of the first four detail columns (2 + 1.3 + 1.7 + 3 =
            // 8), so the two 1.5 totals line up under Debit and Credit.
            table.setWidths(new float[]{8, 1.5f, 1.5f});
            table.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // A negative total debit is printed as its absolute value. The total credit on the
            // next line is printed as stored, with no sign handling.
            if (register.TotalDebit < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, register.TotalDebit * -1), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            else
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, register.TotalDebit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, register.TotalCredit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(table);
            Paragraph paragraph4 = new Paragraph();
            paragraph4.setFont(subTitleFont);
            // The count is printed as the register supplies it, not from the number of rows added
            // above.
            paragraph4.add("Count: " + register.TransactionCount);
            paragraph4.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph4);
            // The document must be closed and its stream flushed before the temp file is read
            // back, because the total page count for "i of N" is only known once the whole report
            // has been laid out.
            document.close();
            tempOutputStream.close();
            // Second pass: the finished temp PDF is stamped with footers into the final file.
            // Failures here are only printed, the output path is still returned, and the temp file
            // is not deleted.
            try {
                File inputFile = new File(tempOutputFilePath);
                File outputFile = new File(outputFilePath);
                Utility.ensureDirectory(outputFile.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(inputFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(outputFile)));

                // The count is read once so that every footer shows the same total.
                int pages = reader.getNumberOfPages();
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
                // The stamper has to be closed before the temp file is deleted, since closing it
                // is what writes the final file.
                stamper.close();
                inputFile.delete();
            }catch (IOException e){
                e.printStackTrace();

            }catch (DocumentException e){
                e.printStackTrace();

            }
        } catch (Exception ex) {
            throw ex;
        }
        return outputFilePath;
    }

    /**
     * Builds the Sale Register PDF with the same two-pass layout as the Day Book. Sale and Amount
     * are printed as given, with no split by sign.
     */
    public String createPdf(EMobileSaleRegister register, int decimals) throws Exception {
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
            // Both branches open the file for writing from the start, so leftover content from an
            // earlier run is overwritten.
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
            paragraph3.add("Account: " + super.getPrintName(register.AccountName, register.AccountPrint));
            paragraph3.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph3);
            Chunk dotsChunk = new Chunk(new VerticalPositionMark());
            Paragraph paragraph4 = new Paragraph();
            paragraph4.setFont(subTitleFont);
            paragraph4.setSpacingBefore(10);
            paragraph4.add("From Date: " + register.FromDateString.substring(0, 12));
            // The position mark pushes "To Date" to the right edge of the line.
            paragraph4.add(new Chunk(dotsChunk));
            paragraph4.add("To Date: " + register.ToDateString.substring(0, 12));
            document.add(paragraph4);
            // Seven columns: every data row below must add exactly seven cells, in header order.
            PdfPTable table = new PdfPTable(7);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{3, 2, 1.5f, 2, 3, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Date", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Type", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Material Centre", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Number", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Account", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Sale", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            int rowCount = register.Transactions.size();
            for (int i = 0; i < rowCount; i++) {
                EMobileTransaction1 item = register.Transactions.get(i);
                // Each date string must be at least 12 characters long, and Number must be
                // non-null for trim.
                table.addCell(new PdfPCell(new Phrase(item.DateString.substring(0, 12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.GodownName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, item.SaleAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(table);
            table = new PdfPTable(3);
            table.setSpacingBefore(1);
            table.setSpacingAfter(10);
            table.setWidthPercentage(100);
            // 11.5 is the sum of the first five detail widths (3 + 2 + 1.5 + 2 + 3), so both 2.3
            // totals sit under the last two detail columns.
            table.setWidths(new float[]{11.5f, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // The total goes through its string form before parsing, so it must print as something
            // Double.parseDouble accepts, or a NumberFormatException ends the report.
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals,Double.parseDouble(String.valueOf(register.TotalSaleAmount))), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals,Double.parseDouble(String.valueOf(register.TotalAmount))), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(table);
            Paragraph paragraph5 = new Paragraph();
            paragraph5.setFont(subTitleFont);
            // The count comes from the register, not from the rows rendered.
            paragraph5.add("Count: " + register.TransactionCount);
            paragraph5.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph5);
            document.close();
            tempOutputStream.close();
            try {
                File inputFile = new File(tempOutputFilePath);
                File outputFile = new File(outputFilePath);
                Utility.ensureDirectory(outputFile.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(inputFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(outputFile)));

                int pages = reader.getNumberOfPages();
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
                inputFile.delete();
            }catch (IOException e){
                e.printStackTrace();

            }catch (DocumentException e){
                e.printStackTrace();

            }
        } catch (Exception ex) {
            throw ex;
        }
        return outputFilePath;
    }

    /**
     * Builds the Purchase Register PDF with the same two-pass layout as the Day Book. Purchase and
     * Amount are printed as given, with no split by sign.
     */
    public String createPdf(EMobilePurchaseRegister register, int decimals) throws Exception {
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
            // Both branches open the file for writing from the start, so leftover content from an
            // earlier run is overwritten.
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
            paragraph3.add("Account: " + super.getPrintName(register.AccountName, register.AccountPrint));
            paragraph3.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph3);
            Chunk dotsChunk = new Chunk(new VerticalPositionMark());
            Paragraph paragraph4 = new Paragraph();
            paragraph4.setFont(subTitleFont);
            paragraph4.setSpacingBefore(10);
            paragraph4.add("From Date: " + register.FromDateString.substring(0, 12));
            // The position mark pushes "To Date" to the right edge of the line.
            paragraph4.add(new Chunk(dotsChunk));
            paragraph4.add("To Date: " + register.ToDateString.substring(0, 12));
            document.add(paragraph4);
            // Seven columns: every data row below must add exactly seven cells, in header order.
            PdfPTable table = new PdfPTable(7);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{3, 2, 1.5f, 2, 3, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Date", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Type", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Material Centre", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Number", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Account", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Purchase", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            int rowCount = register.Transactions.size();
            for (int i = 0; i < rowCount; i++) {
                EMobileTransaction2 item = register.Transactions.get(i);
                // Each date string must be at least 12 characters long, and Number must be
                // non-null for trim.
                table.addCell(new PdfPCell(new Phrase(item.DateString.substring(0, 12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.GodownName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(item.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, item.PurchaseAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(table);
            table = new PdfPTable(3);
            table.setSpacingBefore(1);
            table.setSpacingAfter(10);
            table.setWidthPercentage(100);
            // 11.5 is the sum of the first five detail widths (3 + 2 + 1.5 + 2 + 3), so both 2.3
            // totals sit under Purchase and Amount.
            table.setWidths(new float[]{11.5f, 2.3f, 2.3f});
            table.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            // The total goes through its string form before parsing, so it must print as something
            // Double.parseDouble accepts, or a NumberFormatException ends the report.
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals,Double.parseDouble(String.valueOf(register.TotalPurchaseAmount))), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimals,Double.parseDouble(String.valueOf(register.TotalAmount))), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(table);
            Paragraph paragraph5 = new Paragraph();
            paragraph5.setFont(subTitleFont);
            // The count comes from the register, not from the rows rendered.
            paragraph5.add("Count: " + register.TransactionCount);
            paragraph5.setAlignment(Element.ALIGN_LEFT);
            document.add(paragraph5);
            document.close();
            tempOutputStream.close();
            try {
                File inputFile = new File(tempOutputFilePath);
                File outputFile = new File(outputFilePath);
                Utility.ensureDirectory(outputFile.getParentFile());
                PdfReader reader = new PdfReader(String.valueOf(inputFile));
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(outputFile)));

                int pages = reader.getNumberOfPages();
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
                inputFile.delete();
            }catch (IOException e){
                e.printStackTrace();

            }catch (DocumentException e){
                e.printStackTrace();

            }
        } catch (Exception ex) {
            throw ex;
        }
        return outputFilePath;
    }

}
