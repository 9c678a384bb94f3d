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
import entities.EMobileItemLedger;
import entities.EMobilePendingPurchaseOrders;
import entities.EMobilePendingSaleOrders;
import entities.EMobileStock;
import entities.EMobileStock1;
import entities.EMobileStockAnalysis;
import entities.EMobileStockStatus;
import entities.EMobileTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds the mobile stock and ledger reports as A4 PDFs. Each report is written to a temp file
 * first, then copied to its public path with a UID and "page of pages" footer stamped on every
 * page.
 */
public class MobileReports extends Base {	
	/**
	 * Per-instance fonts shared by all reports: 20-point bold Times Roman for titles and 15-point
	 * bold for subtitles, headers and totals.
	 */
	Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15,Font.BOLD, BaseColor.BLACK);
    Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20,Font.BOLD, BaseColor.BLACK);
	
	/**
	 * Creates a PDF file for stock status and returns its path.
	 * 
	 * @param stockStatus The stockStatus to create the PDF file for.
	 * @param id Passed on to the rounding of quantities.
	 * @return The path of the PDF file.
	 * @throws Exception
	 */
	public String createPdf(EMobileStockStatus stockStatus, int id) 
		throws Exception {
		
		try { 
			// Build the public and temp path.
			String publicPath = this.buildPdfFilePath("Stock Status");
			String tempPath = this.buildTempFilePath("Stock Status");
			
			// Create a FileOutputStream in the temp path.
			File temporaryFile = new File(tempPath);
            // The parent directory must exist before the file is created or opened.
            Utility.ensureDirectory(temporaryFile.getParentFile());
            FileOutputStream fileOutputStream;
            // FileOutputStream truncates an existing temp file, so content from an earlier run at
            // this path is overwritten.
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
            // The writer must be attached before doc.open(); content added before open() is not
            // written.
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
            // StatusDateString must be at least 12 characters long, or substring throws
            // StringIndexOutOfBoundsException; only its first 12 characters are printed.
            date.add("Status as on: "+stockStatus.StatusDateString.substring(0,12));
            date.setAlignment(Element.ALIGN_RIGHT);
            doc.add(date);
            
            PdfPTable table = new PdfPTable(4);
            table.setSpacingBefore(10);
            table.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths = new float[]{3f,2f,2f, 2f};
            table.setWidths(columnWidths);
            
            
            //add cells
            PdfPCell itemCell = new PdfPCell(new Phrase("Item", subTitleFont));
            // Header cells use the bold 15-point subtitle font; data cells below use the default
            // font.
            table.addCell(itemCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell unitCell = new PdfPCell(new Phrase("Unit",subTitleFont));
            table.addCell(unitCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell groupCell = new PdfPCell(new Phrase("Group",subTitleFont));
            table.addCell(groupCell).setHorizontalAlignment(Element.ALIGN_CENTER);
         
            PdfPCell quantityCell = new PdfPCell(new Phrase("Qty.",subTitleFont));
            table.addCell(quantityCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            int count = stockStatus.Stocks.size();
          
            // Each row adds exactly four cells to match PdfPTable(4); a row with fewer or more
            // would shift the following cells into the wrong columns.
            for(int i=0;i<count;i++)
            {
            	EMobileStock stock = stockStatus.Stocks.get(i);
            	table.addCell(new PdfPCell(new Phrase(stock.ItemName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock.GroupName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // id is passed through to the three-decimal rounding along with the value.
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stock.ClosingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            }
            
            
            
            doc.add(table);
            
                      
            
            PdfPTable table2 = new PdfPTable(2);
            table2.setSpacingBefore(1);
            table2.setSpacingAfter(10);
            table2.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths2 = new float[]{7f,2f};
            table2.setWidths(columnWidths2);
            
            
            //add cells
            PdfPCell totalCell = new PdfPCell(new Phrase("Totals",subTitleFont));
            table2.addCell(totalCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            // The total is shown as given in TotalQuantity, not summed from the rows above.
            PdfPCell totalQtyCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stockStatus.TotalQuantity),subTitleFont));
            table2.addCell(totalQtyCell).setHorizontalAlignment(Element.ALIGN_RIGHT);

            
            doc.add(table2);
            
            // ItemCount
            Paragraph count1 = new Paragraph();
            count1.setFont(subTitleFont);
            // ItemCount is printed as given, not taken from Stocks.size().
            count1.add("Count: "+stockStatus.ItemCount);
            count1.setAlignment(Element.ALIGN_LEFT);
            doc.add(count1);
            doc.close();
        
            // The temp file must be complete before PdfReader opens it below; the stamped copy
            // goes to publicPath, not back into tempPath.
            fileOutputStream.close();
            
            // Stamp the UID and page numbers onto each page and write the final file.
            try {
                    File f = new File(tempPath);
                    File f1 = new File(publicPath);
                    // The public directory is ensured separately because the public and temp paths
                    // can have different parents.
                    Utility.ensureDirectory(f1.getParentFile());
                    
                    PdfReader reader = new PdfReader(String.valueOf(f));
                    PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(String.valueOf(f1)));
                    // The page count is read once, before any stamping, so every footer shows the
                    // same total, e.g. "2 of 3" on the second of three pages.
                    int n = reader.getNumberOfPages();
                    int i = 0;
                    // PdfStamper pages are numbered from 1, so i is incremented before use and
                    // runs 1..n.
                    while ( i < reader.getNumberOfPages()) {
                        i++;
                        PdfContentByte over = stamper.getOverContent(i);
                        // doc has been closed, but left(), right() and bottom() still give the A4
                        // page's margin edges, so the footer sits 10 points below the bottom
                        // margin, with the UID at the left edge and the page number at the right
                        // edge.
                        ColumnText.showTextAligned(over, Element.ALIGN_LEFT,
                            new Phrase(String.format("%s: %s","UID",uid)),
                            doc.left(), doc.bottom() - 10.0f, 0);
                    
                        ColumnText.showTextAligned(over, Element.ALIGN_RIGHT,
                            new Phrase(String.format("%s of %s",i,n)),
                            doc.right(), doc.bottom() - 10.0f, 0);
                    }
                    stamper.close();
                    // The temp file is removed only after stamper.close() has returned, so it
                    // stays on disk if reading or stamping throws.
                    f.delete();
            
            }catch (IOException e) {
                    e.printStackTrace();
            } catch (DocumentException e) {
                    e.printStackTrace();
            }
            
            return publicPath;
		} catch (Exception e) {
		    // Any exception from building the document is passed on to the caller unchanged.
		    throw e;
        }
	}
	
	/**
	 * Creates a PDF file for stock analysis and returns its path.
	 * 
	 * @param stockAnalysis The stock analysis to create the PDF file for.
	 * @param id Passed on to the rounding of quantities.
	 * @return The path of the PDF file.
	 * @throws Exception
	 */
	public String createPdf(EMobileStockAnalysis stockAnalysis, int id) 
		throws Exception {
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
            
            
            
            // The VerticalPositionMark chunk pushes the text after it to the right margin, so From
            // Date sits at the left and To Date at the right of one line.
            Chunk date2 = new Chunk(new VerticalPositionMark());
            Paragraph date = new Paragraph();
            date.setFont(subTitleFont);
            date.setSpacingBefore(10);
            // Both date strings must be at least 12 characters long, or substring throws
            // StringIndexOutOfBoundsException.
            date.add("From Date: "+stockAnalysis.FromDateString.substring(0, 12));
            date.add(new Chunk(date2));
            date.add("To Date: "+stockAnalysis.ToDateString.substring(0, 12));
            doc.add(date);
            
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
         
            PdfPCell quantity = new PdfPCell(new Phrase("Qty. In",subTitleFont));
            table.addCell(quantity).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell priceCell = new PdfPCell(new Phrase("Qty. Out",subTitleFont));
            table.addCell(priceCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            
            PdfPCell openingStockCell = new PdfPCell(new Phrase("Opening Qty.",subTitleFont));
            table.addCell(openingStockCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell closingStockCell = new PdfPCell(new Phrase("Closing Qty.",subTitleFont));
            table.addCell(closingStockCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            
            
            
            int count = stockAnalysis.Stocks.size();
          
            // Each row adds exactly seven cells, one per header; both branches of the outgoing
            // check add one cell each.
            for(int i=0;i<count;i++)
            {
            	EMobileStock1 stock1 = stockAnalysis.Stocks.get(i);
            	table.addCell(new PdfPCell(new Phrase(stock1.ItemName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock1.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(stock1.GroupName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stock1.IncomingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                 // Outgoing stock is shown as a positive magnitude under "Qty. Out", e.g. -12.5
                 // prints as 12.5 after rounding.
                 if(stock1.OutgoingStock<0.0)
                {
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stock1.OutgoingStock*-1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stock1.OutgoingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stock1.OpeningStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stock1.ClosingStock)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
            	
            }
            
            
            
            doc.add(table);
            
                      
            
            PdfPTable table2 = new PdfPTable(2);
            table2.setSpacingBefore(1);
            table2.setSpacingAfter(10);
            table2.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths2 = new float[]{15.5f,2.5f};
            table2.setWidths(columnWidths2);
            
            
            //add cells
            PdfPCell totalCell = new PdfPCell(new Phrase("Totals",subTitleFont));
            table2.addCell(totalCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell totalQtyCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,stockAnalysis.TotalQuantity),subTitleFont));
            table2.addCell(totalQtyCell).setHorizontalAlignment(Element.ALIGN_RIGHT);

            
            doc.add(table2);
            
            // ItemCount
            Paragraph count1 = new Paragraph();
            count1.setFont(subTitleFont);
            count1.add("Count: "+stockAnalysis.ItemCount);
            count1.setAlignment(Element.ALIGN_LEFT);
            doc.add(count1);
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
                    f.delete();
            
            }catch (IOException e) {
                    e.printStackTrace();
            } catch (DocumentException e) {
                    e.printStackTrace();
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
	 * @param id Passed on to the rounding of amounts and quantities.
	 * @return The path of the PDF file.
	 * @throws Exception
	 */
	public String createPdf(EMobileItemLedger itemLedger, int id) 
		throws Exception {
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
            
            
            
            Chunk date2 = new Chunk(new VerticalPositionMark());
            Paragraph date = new Paragraph();
            date.setFont(subTitleFont);
            date.setSpacingBefore(10);
            // Both date strings must be at least 12 characters long, or substring throws
            // StringIndexOutOfBoundsException.
            date.add("From Date: "+itemLedger.FromDateString.substring(0, 12));
            date.add(new Chunk(date2));
            date.add("To Date: "+itemLedger.ToDateString.substring(0, 12));
            doc.add(date);
            
			// Unit
			Chunk unit1 = new Chunk(new VerticalPositionMark());
			Paragraph unit = new Paragraph();
			unit.setFont(subTitleFont);
			unit.setSpacingBefore(10);
			unit.add("Unit: " + itemLedger.UnitName);
			unit.add(new Chunk(unit1));
			// Both branches print the same text, so the opening stock appears as rounded whatever
			// its sign.
			if(itemLedger.OpeningStock<=0.0)
			unit.add("Opening Stock: "
					+ Utility.roundOff3Decimal(id, itemLedger.OpeningStock));
			else
			unit.add("Opening Stock: "
					+ Utility.roundOff3Decimal(id, itemLedger.OpeningStock));
			doc.add(unit);
            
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
         
            
            PdfPCell amountInCell = new PdfPCell(new Phrase("Amount In",subTitleFont));
            table.addCell(amountInCell).setHorizontalAlignment(Element.ALIGN_CENTER);
             
            PdfPCell amountOutCell = new PdfPCell(new Phrase("Amount Out",subTitleFont));
            table.addCell(amountOutCell).setHorizontalAlignment(Element.ALIGN_CENTER);
             
            
            PdfPCell quantityInCell = new PdfPCell(new Phrase("Qty. In",subTitleFont));
            table.addCell(quantityInCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell quantityOutCell = new PdfPCell(new Phrase("Qty. Out",subTitleFont));
            table.addCell(quantityOutCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            int count = itemLedger.Transactions.size(); 
            for(int i=0;i<count;i++)
            { 
            	EMobileTransaction transaction = itemLedger.Transactions.get(i);
                // Every transaction's DateString must be at least 12 characters long, and Number
                // must be non-null for trim().
                table.addCell(new PdfPCell(new Phrase(transaction.DateString.substring(0,12)))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(transaction.TypeName))).setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(new PdfPCell(new Phrase(transaction.Number.trim()))).setHorizontalAlignment(Element.ALIGN_CENTER);
                // The sign picks the column: a negative amount goes under "Amount Out" as its
                // magnitude with "0.0" under "Amount In". For example, -250 prints "0.0" then 250;
                // zero or positive goes under "Amount In".
                if(transaction.Amount<0.0)
                {
                	table.addCell(new PdfPCell(new Phrase(String.valueOf("0.0")))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,transaction.Amount*-1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                
                }
                else
                {
                	 table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,transaction.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                	 table.addCell(new PdfPCell(new Phrase(String.valueOf("0.0")))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                
                }
                // The same split for quantity, but the unused column is left blank instead of
                // "0.0"; each branch adds two cells, keeping the row at seven.
                if(transaction.Quantity<0.0)
                {
                	table.addCell("");
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,transaction.Quantity*-1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                }
                else
                {
                	table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,transaction.Quantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
                	table.addCell("");
                }
            } 
            
            
            doc.add(table);
            
                      
            
            PdfPTable table2 = new PdfPTable(3);
            table2.setSpacingBefore(1);
            table2.setSpacingAfter(10);
            table2.setWidthPercentage(100);
         
            //Set column widths
            
            float[] columnWidths2 = new float[]{7.7f,1.5f,1.5f};
            table2.setWidths(columnWidths2);
            
            
            //add cells
            PdfPCell totalCell = new PdfPCell(new Phrase("Totals",subTitleFont));
            table2.addCell(totalCell).setHorizontalAlignment(Element.ALIGN_CENTER);
            
            PdfPCell totalStockInCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,itemLedger.TotalStockIn),subTitleFont));
            table2.addCell(totalStockInCell).setHorizontalAlignment(Element.ALIGN_RIGHT);

            // A negative stock-out total is printed as its magnitude, matching the per-row "Qty.
            // Out" values.
            if(itemLedger.TotalStockOut<0.0)
            {
                PdfPCell totalStockOutCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,itemLedger.TotalStockOut*-1),subTitleFont));
                table2.addCell(totalStockOutCell).setHorizontalAlignment(Element.ALIGN_RIGHT);
     
            }
            else
            {
                PdfPCell totalStockOutCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(id,itemLedger.TotalStockOut),subTitleFont));
                table2.addCell(totalStockOutCell).setHorizontalAlignment(Element.ALIGN_RIGHT);
    
            }
            
            doc.add(table2);
            
			// This separator puts the count at the left margin and the closing stock at the right
			// margin of one line.
			Chunk close = new Chunk(new VerticalPositionMark());
			Paragraph close1 = new Paragraph();
			close1.setFont(subTitleFont);
			// TransactionCount is printed as given, not taken from Transactions.size().
			close1.add("Count: " + itemLedger.TransactionCount);
			close1.add(new Chunk(close));
			// Both branches print the same text, so the closing stock appears as rounded whatever
			// its sign.
			if(itemLedger.ClosingStock<=0.0)
			close1.add("Closing Stock: "
					+ Utility.roundOff3Decimal(id, itemLedger.ClosingStock));
			else
			close1.add("Closing Stock: "
					+ Utility.roundOff3Decimal(id, itemLedger.ClosingStock));
			doc.add(close1);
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
                f.delete();
        
			}catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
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
			EMobilePendingSaleOrders parentSaleOrders, boolean printEANNumber, int id)
			throws Exception {
		try {
			// true selects the createPdf1 layout; false selects the two-argument createPdf
			// overload for the same orders.
			if (printEANNumber)
				return createPdf1(parentSaleOrders,id);
			else
				return createPdf(parentSaleOrders,id);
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
			boolean printEANNumber, int id) throws Exception {
		try {
			// true selects the createPdf1 layout; false selects the two-argument createPdf
			// overload for the same orders.
			if (printEANNumber)
				return createPdf1(parentPurchaseOrders,id);
			else
				return createPdf(parentPurchaseOrders,id);
		} catch (Exception e) {
			throw e;
		}
	}
	
}
