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
import entities.EMobilePendingPurchaseOrders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds the "Pending Purchase Orders" PDF. The report is first written to a temp file, then
 * copied to the final path with a UID and page number stamped on every page.
 */
public class MobileReports extends Base
{
	/**
	 * These fonts are shared by all headings and totals cells of an instance; table body cells do
	 * not use them.
	 */
	Font subTitleFont    = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
	Font titleFont       = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);
	
	//Pending Purchase Orders
	private String createPdf(EMobilePendingPurchaseOrders orders1, int roundingDigits) throws Exception
	{
		try
		{
			String pdfPath = buildPdfFilePath("Pending Purchase Orders");
	        String tempPdfPath = buildTempFilePath("Pending Purchase Orders");
	        File tempPdfFile = new File(tempPdfPath);
	        // Parent folders are created first so that opening the stream cannot fail on a missing
	        // directory.
	        Utility.ensureDirectory(tempPdfFile.getParentFile());
	        FileOutputStream fileOutputStream;
	        if(tempPdfFile.exists()) fileOutputStream = new FileOutputStream(tempPdfFile);
	        else { tempPdfFile.createNewFile(); fileOutputStream=new  FileOutputStream(tempPdfFile); }			
	        // A fresh id per call is stamped on every page, so two runs over the same data give
	        // different files.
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
			
			// The VerticalPositionMark chunk pushes the text after it to the right margin, so
			// "From Date" sits on the left and "To Date" on the right of the same line.
			Chunk glue3 = new Chunk(new VerticalPositionMark());
			Paragraph p3=new Paragraph();
			p3.setFont(subTitleFont);
			p3.setSpacingBefore(10f);
			// Each date string must have at least 12 characters, or substring throws
			// StringIndexOutOfBoundsException; anything past the 12th is cut off.
			p3.add("From Date: " + orders1.FromDateString.substring(0,12));
			p3.add(new Chunk(glue3));
			p3.add("To Date: " + orders1.ToDateString.substring(0,12));
			document.add(p3);			

			// The mark pushes "Status as on" to the right margin, opposite "Accounts".
			Chunk glue4 = new Chunk(new VerticalPositionMark());
			Paragraph p4=new Paragraph();
			p4.setFont(subTitleFont);
			p4.setSpacingBefore(10f);
			p4.add("Accounts: " + orders1.AccountName);
			p4.add(new Chunk(glue4));
			p4.add("Status as on:  " + orders1.StatusDateString.substring(0,12));
			document.add(p4);
			
			PdfPTable table=new PdfPTable(5);
			table.setSpacingBefore(10f);
			table.setWidthPercentage(100);
			// Relative widths: Account gets 3 of 11 units, each other column 2.
			table.setWidths(new float[]{3,2,2,2,2});

			PdfPCell cell = new PdfPCell(new Phrase("Account", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Unit", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Price", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Pending Qty.", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			cell = new PdfPCell(new Phrase("Total Amount", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table.addCell(cell);
			
			// OrderCount drives both the rows and the "Count" line. It must not exceed
			// Orders.size(), or get(i) throws.
			for (int i = 0; i< orders1.OrderCount; i++)
			{
				EMobileOrder order = orders1.Orders.get(i);
				// Alignment is set through the cell that addCell returns. Body cells use the
				// default font, not subTitleFont.
				table.addCell(new PdfPCell(new Phrase(order.AccountName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits,  order.Price)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				// Negative quantities and amounts are printed as their absolute value, so the sign
				// never reaches the report. This holds for each signed column below.
				if(order.PendingQuantity < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits,  order.PendingQuantity * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.PendingQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.PendingAmount < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.PendingAmount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.PendingAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			document.add(table);

			PdfPTable table1=new PdfPTable(3);
			table1.setSpacingBefore(1f);
			table1.setSpacingAfter(10f);
			table1.setWidthPercentage(100);
			// Weights 7,2,2 against the main table's 3,2,2,2,2, both at 100% width. The first cell
			// spans 3+2+2 = 7 units, so the two totals sit under "Pending Qty." and "Total
			// Amount".
			table1.setWidths(new float[]{7,2,2});
			
			//Add totals row
			cell = new PdfPCell(new Phrase("Totals", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table1.addCell(cell);
			// Totals drop their sign the same way as the rows do.
			if(orders1.TotalPendingQuantity < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingQuantity * -1),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingQuantity),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			if(orders1.TotalPendingAmount < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingAmount * -1), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingAmount), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			document.add(table1);
			
			Paragraph p5 = new Paragraph();
			p5.setFont(subTitleFont);
			p5.add("Count: " + orders1.OrderCount);
			document.add(p5);
			
			// The document and its stream must both be closed before PdfReader opens the temp
			// file; otherwise the file is not yet a complete PDF.
			document.close();
			fileOutputStream.close();
			// Any IOException or DocumentException from stamping is only printed, and pdfPath is
			// still returned, so the file at that path may not exist. The temp file is deleted
			// only when stamping finishes.
			try
			{
	            File sourceFile = new File(tempPdfPath);
	            File destFile = new File(pdfPath);
	            // The destination folder may differ from the temp folder, so it is created
	            // separately.
	            Utility.ensureDirectory(destFile.getParentFile());
	            PdfReader pdfReader = new PdfReader(String.valueOf(sourceFile));
	            PdfStamper pdfStamper = new PdfStamper(pdfReader,
	                    new FileOutputStream(String.valueOf(destFile)));
	            // The page count is read once so every footer shows the same total.
	            int totalPages = pdfReader.getNumberOfPages();
	            // The counter is bumped at the top of the body, so i runs from 1 to the page
	            // count. That matches the 1-based page numbers getOverContent expects and the "i
	            // of N" label.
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
	            sourceFile.delete();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (DocumentException e) {
	            e.printStackTrace();
	        }
			return pdfPath; 
		}
		catch(Exception ex)	{
			throw ex;
		} 
	}
	
	/**
	 * Detailed variant of createPdf with ten columns per order. Its totals row still carries only
	 * pending quantity and pending amount.
	 */
	private String createPdf1(EMobilePendingPurchaseOrders orders1, int roundingDigits) throws Exception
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
			// Each date string must have at least 12 characters, or substring throws
			// StringIndexOutOfBoundsException.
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
			
			PdfPTable table=new PdfPTable(10);
			table.setSpacingBefore(10f);
			table.setWidthPercentage(100);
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
				table.addCell(new PdfPCell(new Phrase(order.DateString))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.ItemName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.UnitName))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(order.DueDateString))).setHorizontalAlignment(Element.ALIGN_CENTER);
				// Negative values are printed as their absolute value, so the sign never reaches
				// the report.
				if(order.Quantity < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits,  order.Quantity * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.Quantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.Price)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.Amount < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.Amount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.PendingQuantity < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits,  order.PendingQuantity * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.PendingQuantity)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				if(order.PendingAmount < 0) table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.PendingAmount * -1)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
				else table.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, order.PendingAmount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			document.add(table);

			PdfPTable table1=new PdfPTable(5);
			table1.setSpacingBefore(1f);
			table1.setSpacingAfter(10f);
			table1.setWidthPercentage(100);
			table1.setWidths(new float[]{12,1.5f,1.5f,1.5f,1.5f});
			
			//Add totals row
			cell = new PdfPCell(new Phrase("Totals", subTitleFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER); table1.addCell(cell);
			// Two blank cells pad the totals row so the pending quantity and amount come last,
			// matching the order of the main table's last columns.
			cell = new PdfPCell(new Phrase("  ",subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell);
			cell = new PdfPCell(new Phrase("  ", subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell);
			if(orders1.TotalPendingQuantity < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingQuantity * -1),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingQuantity),subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }
			if(orders1.TotalPendingAmount < 0) { cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingAmount * -1), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			else{ cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(roundingDigits, orders1.TotalPendingAmount), subTitleFont)); cell.setHorizontalAlignment(Element.ALIGN_RIGHT); table1.addCell(cell); }					
			document.add(table1);
			
			Paragraph p5 = new Paragraph();
			p5.setFont(subTitleFont);
			p5.add("Count: " + orders1.OrderCount);
			document.add(p5);
			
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
	            // The counter is bumped at the top of the body, so i runs from 1 to the page
	            // count. That matches the 1-based page numbers getOverContent expects and the "i
	            // of N" label.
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
	            sourceFile.delete();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (DocumentException e) {
	            e.printStackTrace();
	        }
			return pdfPath; 
		}
		catch(Exception ex)	{
			throw ex;
		} 
	}	
}
