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
import entities.EMobileAccountsPerformance;
import entities.EMobileAmount1;
import entities.EMobileInactiveAccount;
import entities.EMobileInactiveitems;
import entities.EMobileItem1;
import entities.EMobileItemsPerformance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds the four mobile report PDFs. Each overload writes the report body to a temporary file. It
 * then copies that file to the final path, stamping a per-report UID and "n of N" page numbers on
 * every page, and returns the final path.
 */
public class MobileReports extends Base{
    /**
     * Used for section lines, table headers and the totals row. Body cells keep the default Phrase
     * font.
     */
    Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD,
            BaseColor.BLACK);
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD,
            BaseColor.BLACK);

    /**
     * Inactive Accounts report: title, company, date range, one row per account with its amount, a
     * totals row and the row count. pRound goes unchanged to Utility.roundOff3Decimal for every
     * amount.
     */
    public String createPdf(EMobileInactiveAccount pInactiveAccount, int pRound) throws Exception {
        try {
            Document document = null;
            String filePath = buildPdfFilePath("Inactive Accounts");
            String tempPath = buildTempFilePath("Inactive Accounts");
            File file = new File(tempPath);
            Utility.ensureDirectory(file.getParentFile());
            FileOutputStream fos;
            // FileOutputStream creates or truncates the file, so both branches start from an empty
            // temp file and a leftover from an earlier run is overwritten.
            if (file.exists()) fos  = new FileOutputStream(file);
            else {
                file.createNewFile();
                fos = new FileOutputStream(file);
            }

            // One id per call, so every page of one report carries the same UID and each run gets
            // a different one.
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

            // The position mark acts as glue: it pushes the text after it to the right margin, so
            // From Date sits left and To Date right on the same line.
            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            // Only the first 12 characters are shown. A date string shorter than 12 throws
            // StringIndexOutOfBoundsException and a null one throws NullPointerException; both
            // reach the caller through the outer catch.
            datePara.add("From Date: " + pInactiveAccount.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pInactiveAccount.ToDateString.substring(0, 12));
            document.add(datePara);

            PdfPTable tAccounts = new PdfPTable(2);
            tAccounts.setSpacingBefore(10f);
            tAccounts.setWidthPercentage(100f);
            // Widths are relative: 3 and 3 split the full width evenly, 50% each.
            tAccounts.setWidths(new float[]{ 3, 3 });
            tAccounts.addCell(new PdfPCell(new Phrase("Account Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tAccounts.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            // An empty list yields only the header row, the total and "Count: 0".
            for (int i = 0, l = pInactiveAccount.Accounts.size(); i < l; i++) {
                EMobileAmount1 account = pInactiveAccount.Accounts.get(i);
                tAccounts.addCell(new PdfPCell(new Phrase(account.AccountName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                tAccounts.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, account.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tAccounts);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            // 5 and 3 give the totals label 5/8 = 62.5% of the width and the value 3/8 = 37.5%.
            tTotals.setWidths(new float[]{ 5, 3 });
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, pInactiveAccount.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            // The count is the number of rows listed, not anything derived from the total.
            countPara.add("Count: " + pInactiveAccount.Accounts.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // The body must be closed before stamping. The page count for "n of N" is only known
            // once the whole document is laid out, so footers are added in a second pass over the
            // finished temp file.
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
                stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // Stamper pages are 1-based, so the counter is raised before use and runs from 1
                // to N.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    // The footer sits 10 points below the bottom margin. The margin values come
                    // from the A4 body document, so they match the pages of the temp file.
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                stamper.close();
                // The temp file is deleted only after the stamper has closed and written the final
                // file. If stamping throws, the temp file stays and the error is only printed.
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            // The path is returned even when stamping failed, so the file there may be missing or
            // incomplete.
            return (filePath);

        } catch (Exception ex) {
            // Any failure while building the body is passed to the caller.
            throw ex;
        }

    }

    /**
     * Inactive Items report: same layout as the accounts report, with item name, quantity and
     * amount columns.
     */
    public String createPdf(EMobileInactiveitems pInactiveItems, int pRound) throws Exception {
        try {
            Document document = null;
            String filePath = buildPdfFilePath("Inactive Items");
            String tempPath = buildTempFilePath("Inactive Items");
            File file = new File(tempPath);
            Utility.ensureDirectory(file.getParentFile());
            FileOutputStream fos;
             // Both branches leave an empty temp file open for writing.
             if (file.exists()) fos  = new FileOutputStream(file);
             else {
                 file.createNewFile();
                 fos = new FileOutputStream(file);
             }

             // Same UID for every page of this report only.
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
            // Same 12-character cut as the accounts report; shorter or null strings throw.
            datePara.add("From Date: " + pInactiveItems.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pInactiveItems.ToDateString.substring(0, 12));
            document.add(datePara);

            PdfPTable tItems = new PdfPTable(3);
            tItems.setSpacingBefore(10f);
            tItems.setWidthPercentage(100f);
            // 3, 2 and 3 out of 8 give name 37.5%, quantity 25% and amount 37.5%. The totals
            // table's 5/3 split puts its value column directly under Amount.
            tItems.setWidths(new float[]{ 3, 2, 3 });
            tItems.addCell(new PdfPCell(new Phrase("Item Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tItems.addCell(new PdfPCell(new Phrase("Quantity", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            tItems.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            for (int i = 0, l = pInactiveItems.Items.size(); i < l; i++) {
                EMobileItem1 item = pInactiveItems.Items.get(i);
                tItems.addCell(new PdfPCell(new Phrase(item.ItemName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                // Quantity goes through the same rounding call as the amounts.
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, item.MainQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tItems);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            tTotals.setWidths(new float[]{ 5, 3 });
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, pInactiveItems.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            countPara.add("Count: " + pInactiveItems.Items.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // Closed first so the page count is final before stamping.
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
                stamper = new PdfStamper(reader,  new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // Pages are numbered from 1 to N.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                stamper.close();
                // Reached only when stamping succeeded; otherwise the temp file is kept.
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * Accounts Performance report: same as Inactive Accounts, plus a line for the account group.
     */
    public String createPdf(EMobileAccountsPerformance pAccountsPerformance, int pRound) throws Exception {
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

            Paragraph groupNamePara = new Paragraph();
            groupNamePara.setFont(subTitleFont);
            groupNamePara.setSpacingBefore(15f);
            // Uses the account group's name and print name, picked by getPrintName.
            groupNamePara.add("Group: " + super.getPrintName(pAccountsPerformance.AccountGroupName, pAccountsPerformance.AccountGroupPrintName));
            groupNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(groupNamePara);

            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            // Same 12-character cut; shorter or null strings throw.
            datePara.add("From Date: " + pAccountsPerformance.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pAccountsPerformance.ToDateString.substring(0, 12));
            document.add(datePara);

            PdfPTable tAccounts = new PdfPTable(2);
            tAccounts.setSpacingBefore(10f);
            tAccounts.setWidthPercentage(100f);
            tAccounts.setWidths(new float[]{ 3, 3 });
            tAccounts.addCell(new PdfPCell(new Phrase("Account Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tAccounts.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            for (int i = 0, l = pAccountsPerformance.Accounts.size(); i < l; i++) {
                EMobileAmount1 account = pAccountsPerformance.Accounts.get(i);
                tAccounts.addCell(new PdfPCell(new Phrase(account.AccountName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                tAccounts.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, account.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tAccounts);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            // Here the totals split is 3 and 3, the same as the accounts table, so the total sits
            // under the Amount column.
            tTotals.setWidths(new float[]{ 3, 3 });
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, pAccountsPerformance.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            countPara.add("Count: " + pAccountsPerformance.Accounts.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // Closed first so the page count is final before stamping.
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
                stamper = new PdfStamper(reader,  new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // Pages are numbered from 1 to N.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                stamper.close();
                // Reached only when stamping succeeded; otherwise the temp file is kept.
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }


    /**
     * Items Performance report: same as Inactive Items, plus a line for the item group.
     */
    public String createPdf(EMobileItemsPerformance pItemsPerformance, int pRound) throws Exception {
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

            Paragraph groupNamePara = new Paragraph();
            groupNamePara.setFont(subTitleFont);
            groupNamePara.setSpacingBefore(15f);
            // Uses the item group's name and print name, picked by getPrintName.
            groupNamePara.add("Group: " + super.getPrintName(pItemsPerformance.ItemGroupName, pItemsPerformance.ItemGroupPrintName));
            groupNamePara.setAlignment(Element.ALIGN_LEFT);
            document.add(groupNamePara);

            Chunk glue = new Chunk(new VerticalPositionMark());
            Paragraph datePara = new Paragraph();
            datePara.setFont(subTitleFont);
            datePara.setSpacingBefore(10f);
            // Same 12-character cut; shorter or null strings throw.
            datePara.add("From Date: " + pItemsPerformance.FromDateString.substring(0, 12));
            datePara.add(new Chunk(glue));
            datePara.add("To Date: " + pItemsPerformance.ToDateString.substring(0, 12));
            document.add(datePara);

            PdfPTable tItems = new PdfPTable(3);
            tItems.setSpacingBefore(10f);
            tItems.setWidthPercentage(100f);
            tItems.setWidths(new float[]{ 3, 2, 3 });
            tItems.addCell(new PdfPCell(new Phrase("Item Name", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
            tItems.addCell(new PdfPCell(new Phrase("Quantity", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            tItems.addCell(new PdfPCell(new Phrase("Amount", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            for (int i = 0, l = pItemsPerformance.Items.size(); i < l; i++) {
                EMobileItem1 item = pItemsPerformance.Items.get(i);
                tItems.addCell(new PdfPCell(new Phrase(item.ItemName))).setHorizontalAlignment(Element.ALIGN_LEFT);
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, item.MainQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                tItems.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, item.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            document.add(tItems);

            PdfPTable tTotals = new PdfPTable(2);
            tTotals.setSpacingBefore(1f);
            tTotals.setSpacingAfter(10f);
            tTotals.setWidthPercentage(100f);
            // 5/8 and 3/8 line the total value up with the 3/8 Amount column of the items table.
            tTotals.setWidths(new float[]{ 5, 3 });
            tTotals.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
            tTotals.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(pRound, pItemsPerformance.TotalAmount), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            document.add(tTotals);

            Paragraph countPara = new Paragraph();
            countPara.setFont(subTitleFont);
            countPara.add("Count: " + pItemsPerformance.Items.size());
            countPara.setAlignment(Element.ALIGN_LEFT);
            document.add(countPara);

            // Closed first so the page count is final before stamping.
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
                stamper = new PdfStamper(reader,  new FileOutputStream(String.valueOf(destFile)));
                int pages = reader.getNumberOfPages();
                // Pages are numbered from 1 to N.
                for (int pageNumber = 0; pageNumber < reader.getNumberOfPages();) {
                    pageNumber++;
                    PdfContentByte canvas = stamper.getOverContent(pageNumber);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", volatileId)), document.left(), document.bottom() - 10, 0);
                    ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", pageNumber, pages)), document.right(), document.bottom() - 10, 0);
                }
                stamper.close();
                // Reached only when stamping succeeded; otherwise the temp file is kept.
                sourceFile.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            return (filePath);

        } catch (Exception ex) {
            throw ex;
        }

    }

}
