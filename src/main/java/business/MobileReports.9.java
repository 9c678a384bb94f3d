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

import entities.EMobileAccount;
import entities.EMobileJournalVoucher;
import entities.EMobilePaymentVoucher;
import entities.EMobileReceiptVoucher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds receipt, payment and journal voucher PDFs with one shared layout. Each method writes a
 * temp file first, then stamps a footer onto a copy and returns the path of that copy.
 */
public class MobileReports extends Base  {
	Font subTitleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
	Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);
	
	/**
	 * Renders a receipt voucher and returns the final PDF path. DateString must have at least 12
	 * characters and Number must be non-null, or the voucher table throws before anything is
	 * stamped.
	 */
	public String createPdf(EMobileReceiptVoucher voucher, int decimalPlaces) throws Exception {
		try {
			String pdfFileName = buildPdfFilePath("RECEIPT");
		    String tempFileName = buildTempFilePath("RECEIPT");
		    
		    File tempFile = new File(tempFileName);
		    Utility.ensureDirectory(tempFile.getParentFile());
		    
		    FileOutputStream fileOutputStrem = null;
		    
	        // Both branches open the same stream. FileOutputStream truncates an existing file, so
	        // a temp file left from an earlier run is overwritten, not appended to.
	        if(tempFile.exists()){
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }else{
	        	tempFile.createNewFile();
	        	fileOutputStrem = new FileOutputStream(tempFile);
	        }
	        
	        // One UID per document, so every page of this PDF carries the same value.
	        String uid = UUID.randomUUID().toString();
			
			Document document = new Document(PageSize.A4);
			
			// The writer has to be bound to the document before open(), or nothing reaches the
			// stream.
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
			// An empty cell with only a top border draws a rule across the page above the date and
			// number.
			PdfPCell emptyCell = new PdfPCell(new Paragraph(""));
			emptyCell.setBorder(Rectangle.TOP);
			// substring(0,12) throws StringIndexOutOfBoundsException when DateString is shorter
			// than 12 characters.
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
			// Relative widths sum to 10. The totals table uses 4 (1 + 3) for its first column, so
			// its debit and credit cells sit under these Debit and Credit columns.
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
			
			// Sums are kept as double. For example, 0.1 + 0.2 accumulates to 0.30000000000000004,
			// and only the printed totals are passed through decimalPlaces.
			double totalDebit = 0;
			double totalCredit = 0;
			// Each row adds exactly five cells to fill the five columns. With an empty Receipts
			// list only the header row is drawn, and both totals are built from 0.
			for(int i = 0; i < voucher.Receipts.size(); i++){
				EMobileAccount account = voucher.Receipts.get(i);
				
				PdfPCell drOrCrCellInner = new PdfPCell(new Phrase(account.AmountType == 1 ? "Cr." : "Dr." ));
				drOrCrCellInner.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell accountCellInner = new PdfPCell(new Phrase(super.getPrintName(account.AccountName, account.AccountPrintName)));
				accountCellInner.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				debitCreditTable.addCell(drOrCrCellInner);
				debitCreditTable.addCell(accountCellInner);
				
				// Only AmountType 2 goes in the debit column and totalDebit. Every other value
				// fills the credit column and totalCredit.
				if(account.AmountType == 2){
					// Row amounts print the raw double, e.g. 10.5 prints as "10.5", while the
					// totals below use decimalPlaces.
					PdfPCell debitCellInner = new PdfPCell(new Phrase(String.valueOf(account.Amount)));
					debitCellInner.setHorizontalAlignment(Element.ALIGN_RIGHT);
					debitCreditTable.addCell(debitCellInner);
					
					// The blank cell keeps the unused amount column occupied, so the narration
					// stays in the fifth column.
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
			// Widths 4, 1.5, 1.5, 3 match the 1+3, 1.5, 1.5, 3 split above, so the totals line up
			// with the row amounts.
			totalsTable.setWidths(new float[]{4, 1.5f, 1.5f, 3});
			
			PdfPCell totalsCell = new PdfPCell(new Phrase("Totals", subTitleFont));
			totalsCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			// decimalPlaces comes from the caller and applies to both totals.
			PdfPCell totalDebitCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces,totalDebit), subTitleFont));
			totalDebitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell totalCreditCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalCredit), subTitleFont));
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
			
			PdfPCell narrativeCell = new PdfPCell(new Phrase(voucher.Narration, subTitleFont));
			narrativeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			narrationTable.addCell(narrativeCell);
			
			document.add(narrationTable);
			// Closing the document flushes the last page. The page count is only known after this,
			// so "i of n" has to be added in a second pass.
			document.close();
			
			// The temp stream must be closed before PdfReader opens the same file.
			fileOutputStrem.close();
			
			//add uid and page no
			PdfReader reader;
			PdfStamper stamp = null;
			File tempPdf = null;
			// Second pass: reads the temp PDF and writes a stamped copy to pdfFileName.
			try {
				tempPdf = new File(tempFileName);
				File pdfWithUid = new File(pdfFileName);
				Utility.ensureDirectory(pdfWithUid.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				stamp = new PdfStamper(reader, new FileOutputStream(String.valueOf(pdfWithUid)));
				// n is the total shown on every page, e.g. "2 of 3".
				int n = reader.getNumberOfPages();
				int i = 0;
				while(i < reader.getNumberOfPages()){
					Phrase footer = new Phrase(String.format("%s: %s", "UID", uid));
					// Pages are numbered from 1, so i is incremented before use. The loop stamps
					// pages 1 to n.
					PdfContentByte canvasContentByte = stamp.getOverContent(++i);
					// document.left() and bottom() still give the A4 margin positions after close.
					// The footer sits 10 points below the bottom margin, with the UID on the left
					// and the page number on the right.
					ColumnText.showTextAligned(canvasContentByte, Element.ALIGN_LEFT, footer, document.left(), document.bottom() - 10, 0);
					
					Phrase footer1 = new Phrase(String.format("%s of %s", i, n));
					PdfContentByte canvasContentByte1 = stamp.getOverContent(i);
					ColumnText.showTextAligned(canvasContentByte1, Element.ALIGN_RIGHT, footer1, document.right(), document.bottom() - 10, 0);
				}
			}finally{
				// Closing the stamper writes the final file. If the reader or stamper constructor
				// throws, stamp stays null and only the temp file is removed.
				if(stamp != null){
					stamp.close();
				}
				// The temp file is deleted whether stamping succeeded or not.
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
	 * Same layout and two-pass output as the receipt version. The title is PAYMENT and the rows
	 * come from Payments. The same DateString and Number preconditions apply.
	 */
	public String createPdf(EMobilePaymentVoucher voucher, int decimalPlaces) throws Exception {
		try {
			String pdfFileName = buildPdfFilePath("PAYMENT");
		    String tempFileName = buildTempFilePath("PAYMENT");
		    
		    File tempFile = new File(tempFileName);
		    Utility.ensureDirectory(tempFile.getParentFile());
		    
		    FileOutputStream fileOutputStrem = null;
		    
	        // An existing temp file is truncated by FileOutputStream, not appended to.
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
			// Five cells per row. An empty Payments list leaves only the header row and zero
			// totals.
			for(int i = 0; i < voucher.Payments.size(); i++){
				EMobileAccount account = voucher.Payments.get(i);
				
				PdfPCell drOrCrCellInner = new PdfPCell(new Phrase(account.AmountType == 1 ? "Cr." : "Dr." ));
				drOrCrCellInner.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell accountCellInner = new PdfPCell(new Phrase(super.getPrintName(account.AccountName, account.AccountPrintName)));
				accountCellInner.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				debitCreditTable.addCell(drOrCrCellInner);
				debitCreditTable.addCell(accountCellInner);
				
				// Only AmountType 2 counts as debit. Any other value goes to the credit column.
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
			totalsTable.setWidths(new float[]{4, 1.5f, 1.5f, 3});
			
			PdfPCell totalsCell = new PdfPCell(new Phrase("Totals", subTitleFont));
			totalsCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			PdfPCell totalDebitCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces,totalDebit), subTitleFont));
			totalDebitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell totalCreditCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalCredit), subTitleFont));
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
			
			PdfPCell narrativeCell = new PdfPCell(new Phrase(voucher.Narration, subTitleFont));
			narrativeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			narrationTable.addCell(narrativeCell);
			
			document.add(narrationTable);
			// The page count is final only after close, hence the stamping pass below.
			document.close();
			
			// Close the stream before PdfReader reads the file.
			fileOutputStrem.close();
			
			//add uid and page no
			PdfReader reader;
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
				while(i < reader.getNumberOfPages()){
					Phrase footer = new Phrase(String.format("%s: %s", "UID", uid));
					// 1-based page index, incremented before use.
					PdfContentByte canvasContentByte = stamp.getOverContent(++i);
					ColumnText.showTextAligned(canvasContentByte, Element.ALIGN_LEFT, footer, document.left(), document.bottom() - 10, 0);
					
					Phrase footer1 = new Phrase(String.format("%s of %s", i, n));
					PdfContentByte canvasContentByte1 = stamp.getOverContent(i);
					ColumnText.showTextAligned(canvasContentByte1, Element.ALIGN_RIGHT, footer1, document.right(), document.bottom() - 10, 0);
				}
			}finally{
				// Writes the final file. The temp file is deleted even if stamping fails.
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
	 * Same layout and two-pass output as the receipt version. The title is JOURNAL and the rows
	 * come from Journals. The same DateString and Number preconditions apply.
	 */
	public String createPdf(EMobileJournalVoucher voucher, int decimalPlaces) throws Exception {
		try {
			String pdfFileName = buildPdfFilePath("JOURNAL");
		    String tempFileName = buildTempFilePath("JOURNAL");
		    
		    File tempFile = new File(tempFileName);
		    Utility.ensureDirectory(tempFile.getParentFile());
		    
		    FileOutputStream fileOutputStrem = null;
		    
	        // An existing temp file is truncated by FileOutputStream, not appended to.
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
			// Five cells per row. An empty Journals list leaves only the header row and zero
			// totals.
			for(int i = 0; i < voucher.Journals.size(); i++){
				EMobileAccount account = voucher.Journals.get(i);
				
				PdfPCell drOrCrCellInner = new PdfPCell(new Phrase(account.AmountType == 1 ? "Cr." : "Dr." ));
				drOrCrCellInner.setHorizontalAlignment(Element.ALIGN_CENTER);
				
				PdfPCell accountCellInner = new PdfPCell(new Phrase(super.getPrintName(account.AccountName, account.AccountPrintName)));
				accountCellInner.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				debitCreditTable.addCell(drOrCrCellInner);
				debitCreditTable.addCell(accountCellInner);
				
				// Only AmountType 2 counts as debit. Any other value goes to the credit column.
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
			totalsTable.setWidths(new float[]{4, 1.5f, 1.5f, 3});
			
			PdfPCell totalsCell = new PdfPCell(new Phrase("Totals", subTitleFont));
			totalsCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			PdfPCell totalDebitCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces,totalDebit), subTitleFont));
			totalDebitCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			PdfPCell totalCreditCell = new PdfPCell(new Phrase(Utility.roundOff3Decimal(decimalPlaces, totalCredit), subTitleFont));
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
			
			PdfPCell narrativeCell = new PdfPCell(new Phrase(voucher.Narration, subTitleFont));
			narrativeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			narrationTable.addCell(narrativeCell);
			
			document.add(narrationTable);
			// The page count is final only after close, hence the stamping pass below.
			document.close();
			
			// Close the stream before PdfReader reads the file.
			fileOutputStrem.close();
			
			//add uid and page no
			PdfReader reader;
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
				while(i < reader.getNumberOfPages()){
					Phrase footer = new Phrase(String.format("%s: %s", "UID", uid));
					// 1-based page index, incremented before use.
					PdfContentByte canvasContentByte = stamp.getOverContent(++i);
					ColumnText.showTextAligned(canvasContentByte, Element.ALIGN_LEFT, footer, document.left(), document.bottom() - 10, 0);
					
					Phrase footer1 = new Phrase(String.format("%s of %s", i, n));
					PdfContentByte canvasContentByte1 = stamp.getOverContent(i);
					ColumnText.showTextAligned(canvasContentByte1, Element.ALIGN_RIGHT, footer1, document.right(), document.bottom() - 10, 0);
				}
			}finally{
				// Writes the final file. The temp file is deleted even if stamping fails.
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
}
