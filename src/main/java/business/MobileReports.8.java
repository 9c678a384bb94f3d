package business;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import entities.EMobileItem;
import entities.EMobilePurchaseReturnVoucher;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds purchase and purchase-return invoice PDFs for mobile vouchers. Each call writes a temp
 * PDF, stamps a per-report UID and page numbers onto every page, and returns the path of the
 * stamped file.
 */
public class MobileReports extends Base {
    /**
     * These fonts are shared by both report methods and all their headers, tax rows and totals.
     */
    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);

    /**
     * Returns the path of the finished purchase invoice. decimalPlaces controls how tax amounts
     * and totals are rounded for display.
     */
    public String createPdf(EMobilePurchaseVoucher voucher, int decimalPlaces) throws Exception {
        String reportFile = buildPdfFilePath("Purchase Invoice");
        String tempFile = buildTempFilePath("Purchase Invoice");
        File fileTemp = new File(tempFile);
        Utility.ensureDirectory(fileTemp.getParentFile());
        FileOutputStream outputStream;

        // FileOutputStream truncates an existing file, so a temp file left over from an earlier
        // run is overwritten rather than appended to.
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

        PdfPCell space = new PdfPCell(new Paragraph(""));
        space.setBorder(Rectangle.TOP);
        table.addCell(space);

        PdfPCell cell1 = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(voucher.PartyName, voucher.PartyPrintName))));
        // DateString must be at least 12 characters long, or substring throws before any page is
        // written. Only the first 12 characters are printed.
        PdfPCell cell2 = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
        PdfPCell cell3 = new PdfPCell(new Paragraph(String.format("Invoice No. : %s", voucher.Number.trim())));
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
        // Both sums start at zero, so a voucher with no items prints the header row only, and its
        // totals come from taxes alone.
        double totalQuantity = 0;
        double totalAmount = 0;
        while (index < count) {
            EMobileItem item = voucher.Items.get(index);
            // The pre-increment both advances the loop and gives a 1-based serial number, so the
            // first row prints "1".
            cell = new PdfPCell(new Phrase(String.valueOf(++index)));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);
            // Item quantity, price and amount are printed unrounded. Only the tax amounts and the
            // totals below go through decimalPlaces.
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
        // Both tables have widths that sum to 10. Here the column edges fall at 4, 5.5, 8 and 10,
        // which match the item table's Qty column (4 to 5.5) and Amount column (8 to 10). That
        // keeps the totals under their columns, so the two width arrays must change together.
        table.setWidths(new float[]{4, 1.5f, 2.5f, 2});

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
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, tax.Amount), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);

            // Any tax with TaxNature 0 is subtracted from the running total, and every other value
            // adds. For example, items of 100 and 50 make 150; a nature-1 tax of 18 gives 168, and
            // a further nature-0 sundry of 10 gives 158.
            if (tax.TaxNature == 0) {
                totalAmount -= tax.Amount;
            } else {
                totalAmount += tax.Amount;
            }
        }

        // The totals row must fill exactly four cells. The third is a blank spacer so the amount
        // lands in the last column.
        cell = new PdfPCell(new Phrase("Totals", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalQuantity), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(" ", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalAmount), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        document.add(table);
        // The document and its stream must be closed before the temp file is read back. Otherwise
        // the reader would see an incomplete PDF.
        document.close();
        outputStream.close();

        // The PDF is built in two passes because the total page count is only known after the
        // document is closed. The first pass writes the temp file; this pass reads it back and
        // writes the stamped copy to the report path.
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

            while (i < reader.getNumberOfPages()) {
                i++;
                over = stamper.getOverContent(i);
                // Every page gets the same UID, generated once per call, so all pages of one
                // report can be matched. The text sits 10 points below the bottom margin, in the
                // footer area.
                ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueKey)), document.left(), document.bottom() - 10, 0);
                // Pages are numbered from 1 and read "i of N", for example "2 of 3" on the second
                // of three pages.
                ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, totalPage)), document.right(), document.bottom() - 10, 0);
            }

            return reportFile;
        } finally {
            if (stamper != null)
                stamper.close();
            new File(tempFile).delete();
        }
    }

    /**
     * Uses the same layout, totals rule and stamping as the purchase invoice. Only the title and
     * the file label differ, so a change to one method usually needs the same change in the other.
     */
    public String createPdf(EMobilePurchaseReturnVoucher voucher, int decimalPlaces) throws Exception {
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

        PdfPCell space = new PdfPCell(new Paragraph(""));
        space.setBorder(Rectangle.TOP);
        table.addCell(space);

        PdfPCell cell1 = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(voucher.PartyName, voucher.PartyPrintName))));
        PdfPCell cell2 = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
        PdfPCell cell3 = new PdfPCell(new Paragraph(String.format("Invoice No. : %s", voucher.Number.trim())));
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
        while (index < count) {
            EMobileItem item = voucher.Items.get(index);
            cell = new PdfPCell(new Phrase(String.valueOf(++index)));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
            cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);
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
            cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, tax.Amount), subTitleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell);

            // Uses the same sign rule as the purchase invoice: nature 0 reduces the total, and any
            // other value increases it.
            if (tax.TaxNature == 0) {
                totalAmount -= tax.Amount;
            } else {
                totalAmount += tax.Amount;
            }
        }

        cell = new PdfPCell(new Phrase("Totals", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalQuantity), subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(" ", subTitleFont));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalAmount), subTitleFont));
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

            // getOverContent is 1-based, which is why i is incremented before use.
            while (i < reader.getNumberOfPages()) {
                i++;
                over = stamper.getOverContent(i);
                ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uniqueKey)), document.left(), document.bottom() - 10, 0);
                ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, totalPage)), document.right(), document.bottom() - 10, 0);
            }

            return reportFile;
        } finally {
            if (stamper != null)
                stamper.close();
            new File(tempFile).delete();
        }
    }

}
