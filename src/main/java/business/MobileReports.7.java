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
import entities.EMobileSalesReturnVoucher;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds A4 sales and sales-return invoice PDFs from mobile voucher data. The title and subtitle
 * fonts are shared by both builders.
 */
public class MobileReports extends Base{			
	Font subTitleFont = new Font  (Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
	Font titleFont    = new Font  (Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);	
	
	/**
	 * Writes a sales invoice with party details, an item table, and tax and total rows. Each page
	 * gets a UID and a page counter. Returns the path of the stamped file. decimalPoint is passed
	 * to Utility.roundOff3Decimal for tax amounts and totals.
	 */
	public String createPdf(EMobileSalesVoucher header, int decimalPoint) throws Exception
	{
		String filename = buildPdfFilePath("Sales Invoice");
		String tempFilename = buildTempFilePath ("Sales Invoice");
		
		File file = new File (tempFilename);
		FileOutputStream fos;		
		
		Utility.ensureDirectory(file.getParentFile());
		// FileOutputStream truncates an existing temporary file, so a leftover file from an
		// earlier run is overwritten from the start.
		if (file.exists())
		{
			fos = new FileOutputStream(file);
		}
		else
		{
			file.createNewFile();
			fos = new FileOutputStream(file);		
		}
		
		// A new UID is drawn on each call. The same value is stamped on every page of one PDF.
		String uid = UUID.randomUUID().toString();
		
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, fos);
		
		document.open();
			
		Paragraph paragraph = new Paragraph();
		
		paragraph.setFont(titleFont);			
		paragraph.setSpacingBefore(30);
		paragraph.add("Sales Invoice");
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);			
		
		paragraph = new Paragraph();
		paragraph.setFont(subTitleFont);
		paragraph.setSpacingBefore(15);
		paragraph.add(super.getPrintName(header.CompanyName, header.CompanyPrintName));
		paragraph.setAlignment(Element.ALIGN_CENTER);
		document.add(paragraph);	
		
		PdfPCell cell;
		
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.setSpacingBefore(15);			
		
		cell = new PdfPCell(new Paragraph(""));
		cell.setBorder(Rectangle.TOP);
		table.addCell(cell);		
		
		PdfPCell partyCell = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(header.PartyName, header.PartyPrintName))));
		// DateString must hold at least 12 characters, or substring throws before anything is
		// written.
		PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", header.DateString.substring(0, 12))));
		// A null Number throws here.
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
		// With no items, only the header row is printed, and the totals start from zero before
		// taxes are applied.
		int count = header.Items.size();
		for (int i = 0; i < count;)
		{
			// The post-increment makes i the 1-based serial number printed in the next cell.
			item = header.Items.get(i++);
			cell = new PdfPCell(new Phrase(String.valueOf(i)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
			cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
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
		
		table = new PdfPTable(4);
		table.setSpacingBefore(1);
		table.setSpacingAfter(10);
		table.setWidthPercentage(100);
		// Both tables span 100% width and each set of widths sums to 10, so column edges line up.
		// The item table's edges fall at 1, 4, 5.5, 6.5, 8 and 10. This table's edges fall at 4,
		// 5.5, 8 and 10. That puts the total quantity under "Qty." and the net amount under
		// "Amount".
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
			cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPoint, tax.Amount), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			// Only TaxNature 0 is subtracted; every other value adds. For example, items summing
			// to 100 with a nature-0 tax of 10 and a nature-1 tax of 5 give a net amount of 95.
			if (tax.TaxNature == 0) netAmount-= tax.Amount;
			else netAmount+= tax.Amount;
		}		
		cell = new PdfPCell(new Phrase("Totals", subTitleFont));		
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		// Only the totals row goes through roundOff3Decimal. Item quantities, prices and amounts
		// print the raw double text.
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPoint, totalQuantity), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);		
		cell = new PdfPCell(new Phrase(" ", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPoint, netAmount), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		document.add(table);
		document.close();
		fos.close();
		
		PdfReader pdfReader = null;
		PdfStamper pdfStamper = null;		
		
		// Copy the temporary PDF to the final path, stamping a UID and page numbers on every page
		try
		{
			file = new File(tempFilename);
			
			File pdfFile = new File(filename);
			Utility.ensureDirectory(pdfFile.getParentFile());
			// The layout is first written to the temporary file and then copied to the final path
			// by the stamper. That way the total page count is known before any page footer is
			// drawn.
			pdfReader = new PdfReader(String.valueOf(file));
			pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(pdfFile)));
			
			int pageCnt = pdfReader.getNumberOfPages();
			
			// iText numbers pages from 1, so i is incremented before use. A 3-page file is stamped
			// "1 of 3", "2 of 3", "3 of 3".
			for (int i = 0; i < pdfReader.getNumberOfPages();)
			{
				i++;
		        PdfContentByte canvas = pdfStamper.getOverContent(i);
		        
		        // The footer is drawn 10 points below the document's bottom margin, inside the
		        // page's margin area. The document's margins stay readable after close, so its
		        // left, right and bottom edges can still place the text.
		        ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uid)), 
		        		document.left(), document.bottom() - 10, 0);
		        
		        ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, pageCnt)), 
		        		document.right(), document.bottom() - 10, 0);
		        
			}			
		}
		finally 
		{
			if (pdfStamper != null) pdfStamper.close();
			// The temporary file is removed whether or not stamping succeeds. The final file
			// remains only when stamping completes.
			if (file != null) file.delete();			
		}		
		
		return filename;
	}
	
	/**
	 * Builds the same layout as the sales invoice, with the sales-return title and file names. The
	 * same date, number and tax rules apply.
	 */
	public String createPdf(EMobileSalesReturnVoucher header, int decimalPoint) throws Exception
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
		
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.setSpacingBefore(15);			
		
		cell = new PdfPCell(new Paragraph(""));
		cell.setBorder(Rectangle.TOP);
		table.addCell(cell);		
		
		PdfPCell partyCell = new PdfPCell(new Paragraph(String.format("Party : %s", super.getPrintName(header.PartyName, header.PartyPrintName))));
		// DateString must hold at least 12 characters, or substring throws before anything is
		// written.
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
			item = header.Items.get(i++);
			cell = new PdfPCell(new Phrase(String.valueOf(i)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
			cell = new PdfPCell(new Phrase(super.getPrintName(item.ItemName, item.ItemPrintName)));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_LEFT);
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
			cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPoint, tax.Amount), subTitleFont));
			table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
			// Only TaxNature 0 is subtracted from the net amount; every other value adds.
			if (tax.TaxNature == 0) netAmount-= tax.Amount;
			else netAmount+= tax.Amount;
		}		
		cell = new PdfPCell(new Phrase("Totals", subTitleFont));		
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPoint, totalQuantity), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);		
		cell = new PdfPCell(new Phrase(" ", subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_CENTER);
		cell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPoint, netAmount), subTitleFont));
		table.addCell(cell).setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		document.add(table);
		document.close();
		fos.close();
		
		PdfReader pdfReader = null;
		PdfStamper pdfStamper = null;		
		
		// Copy the temporary PDF to the final path, stamping a UID and page numbers on every page
		try
		{
			file = new File(tempFilename);
			
			File pdfFile = new File(filename);
			Utility.ensureDirectory(pdfFile.getParentFile());
			pdfReader = new PdfReader(String.valueOf(file));
			pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(String.valueOf(pdfFile)));
			
			int pageCnt = pdfReader.getNumberOfPages();
			
			// Page numbers start at 1, so i is incremented before getOverContent is called.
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
			if (pdfStamper != null) pdfStamper.close();
			// The temporary file is removed whether or not stamping succeeds.
			if (file != null) file.delete();			
		}		
		
		return filename;
	}		
}
