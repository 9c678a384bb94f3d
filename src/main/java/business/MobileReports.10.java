package business;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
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
import entities.EMobileContraVoucher;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileDebitNoteVoucher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import utilities.Utility;

/**
 * Builds A4 PDF vouchers for debit notes, credit notes and contra entries and returns the path of
 * the finished file. Each overload renders to a temporary file first, then stamps a footer onto
 * every page while copying it to the final file.
 */
public class MobileReports extends Base {

	/**
	 * These fonts are shared by every voucher built on this instance. The subtitle size is used
	 * for table headers, totals and the narration.
	 */
	Font subTitleFont = new Font(FontFamily.TIMES_ROMAN, 15, Font.BOLD, BaseColor.BLACK);
	Font titleFont = new Font(FontFamily.TIMES_ROMAN, 20, Font.BOLD, BaseColor.BLACK);

	/**
	 * Renders a debit note from voucher.DebitNotes. DateString must hold at least 12 characters
	 * and Number must be non-null, or the header throws before anything reaches the final path.
	 */
	public String createPdf(EMobileDebitNoteVoucher voucher, int noOfDecimal)
			throws Exception {
		try {
			String pdfPath = this.buildPdfFilePath("DEBIT NOTE");
			String tempPath = this.buildTempFilePath("DEBIT NOTE");
			File tempFile = new File(tempPath);
			Document document;
			FileOutputStream fos;
			Utility.ensureDirectory(tempFile.getParentFile());
			// FileOutputStream truncates an existing file, so a temp file left from an earlier run
			// is overwritten rather than appended to.
			if (tempFile.exists())
				fos = new FileOutputStream(tempFile);
			else {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
			}
			
			// One UID is made per generated file, and every page of that file carries the same
			// value in its footer.
			String uuid = UUID.randomUUID().toString();
			document = new Document(PageSize.A4);
			PdfWriter.getInstance(document, fos);

			document.open();
			
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("DEBIT NOTE");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			Paragraph company = new Paragraph();
			company.setFont(subTitleFont);
			company.setSpacingBefore(15);
			company.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			company.setAlignment(Element.ALIGN_CENTER);
			document.add(company);

			PdfPTable headerTable = null;
			headerTable = new PdfPTable(1);
			
			headerTable.setWidthPercentage(100);
			headerTable.setSpacingBefore(15);
			// This empty row has only a top border, so it draws a rule above the date and voucher
			// number.
			PdfPCell cellTop = new PdfPCell(new Paragraph(""));
			cellTop.setBorder(Rectangle.TOP);
			// Keeps the first 12 characters. A shorter DateString throws
			// StringIndexOutOfBoundsException.
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
			PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			headerTable.addCell(cellTop);
			headerTable.addCell(dateCell);
			headerTable.addCell(numberCell);
			document.add(headerTable);

			PdfPTable table = new PdfPTable(5);
			table.setSpacingBefore(10);
			table.setWidthPercentage(100);
			// The relative widths sum to 10, the same total as the totals table below, so its
			// amounts sit under Debit and Credit.
			table.setWidths(new float[] { 1.0f, 3.0f, 1.5f, 1.5f, 3.0f});
			table.addCell(new PdfPCell(new Phrase("Dr./Cr.", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(new PdfPCell(new Phrase("Particulars", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Short Narration", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);

			int count = voucher.DebitNotes.size();
			EMobileAccount record = null;
			double debit = 0, credit = 0;
			// An empty list yields just the header row, and both totals stay 0.
			for (int i = 0; i < count; ++i) {
				record = voucher.DebitNotes.get(i);
				// AmountType 1 is labelled Cr., and any other value is labelled Dr.
				table.addCell(new PdfPCell(new Phrase(record.AmountType == 1 ? "Cr." : "Dr."))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(super.getPrintName(record.AccountName, record.AccountPrintName)))).setHorizontalAlignment(Element.ALIGN_LEFT);
				// Only AmountType 2 fills the Debit column and the debit total. Every other value
				// falls to Credit.
				if (record.AmountType == 2) {
					// Row amounts use Double's default text: 1250.5 prints "1250.5" and 10000000.0
					// prints "1.0E7". Only the totals below are formatted with noOfDecimal.
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					debit += record.Amount;
				} else {
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					credit += record.Amount;
				}
				table.addCell(new PdfPCell(new Phrase(record.ShortNarration))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			
			document.add(table);
			PdfPTable tableBottom = new PdfPTable(4);
			tableBottom.setSpacingBefore(1);
			tableBottom.setWidthPercentage(100);
			// The 4.0 column spans the first two columns above (1.0 + 3.0), so the totals line up
			// with Debit (1.5) and Credit (1.5), leaving 3.0 under Short Narration.
			tableBottom.setWidths(new float[] { 4.0f, 1.5f, 1.5f, 3.0f});
			tableBottom.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(noOfDecimal, debit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(noOfDecimal, credit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase("", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			document.add(tableBottom);

			PdfPTable tableNarration = new PdfPTable(1);
			tableNarration.setSpacingBefore(1);
			tableNarration.setSpacingAfter(10);
			tableNarration.setWidthPercentage(100);
			tableNarration.setWidths(new float[] { 10.0f });
			tableNarration.addCell(new PdfPCell(new Phrase(voucher.Narration, subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			document.add(tableNarration);
			
			// The page count is fixed only once the document is closed, and the footer needs it
			// for "i of n". That is why the footer is added in a second pass over the finished
			// temp file.
			document.close();
			fos.close();
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream fout = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempPath);
				File allChose = new File(pdfPath);
				// The final path's parent is ensured on its own, without assuming it shares the
				// temp file's directory.
				Utility.ensureDirectory(allChose.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				fout = new FileOutputStream(String.valueOf(allChose));
				stamper = new PdfStamper(reader, fout);
				int numberOfPages = reader.getNumberOfPages();
				// i is incremented before use because PdfStamper pages are 1-based, so pages 1..n
				// are stamped.
				for (int i = 0; i < reader.getNumberOfPages();) {
					++i;
					PdfContentByte over = stamper.getOverContent(i);
					// The Document's margins stay readable after close. With A4 (595 x 842 pt) and
					// iText's default 36 pt margins, the footer baseline is y = 26, with the UID
					// left-aligned at x = 36 and the page number right-aligned at x = 559.
					ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
					ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, numberOfPages)), document.right(), document.bottom() - 10, 0);
				}
			} finally {
				// Closing the stamper writes the final file. The temp file is deleted in every
				// case, even when stamping fails.
				if (stamper != null)
					stamper.close();
				if (tempPdf != null)
					tempPdf.delete();
			}
			return pdfPath;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Same layout as the debit note, titled CREDIT NOTE and filled from voucher.CreditNotes. The
	 * same preconditions on DateString and Number apply.
	 */
	public String createPdf(EMobileCreditNoteVoucher voucher, int noOfDecimal)
			throws Exception {
		try {
			String pdfPath = this.buildPdfFilePath("CREDIT NOTE");
			String tempPath = this.buildTempFilePath("CREDIT NOTE");
			File tempFile = new File(tempPath);
			Document document;
			FileOutputStream fos;
			Utility.ensureDirectory(tempFile.getParentFile());
			if (tempFile.exists())
				fos = new FileOutputStream(tempFile);
			else {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
			}
			
			String uuid = UUID.randomUUID().toString();
			document = new Document(PageSize.A4);
			PdfWriter.getInstance(document, fos);

			document.open();
			
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("CREDIT NOTE");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			Paragraph company = new Paragraph();
			company.setFont(subTitleFont);
			company.setSpacingBefore(15);
			company.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			company.setAlignment(Element.ALIGN_CENTER);
			document.add(company);

			PdfPTable headerTable = null;
			headerTable = new PdfPTable(1);
			
			headerTable.setWidthPercentage(100);
			headerTable.setSpacingBefore(15);
			PdfPCell cellTop = new PdfPCell(new Paragraph(""));
			cellTop.setBorder(Rectangle.TOP);
			// Keeps the first 12 characters. A shorter DateString throws
			// StringIndexOutOfBoundsException.
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
			PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			headerTable.addCell(cellTop);
			headerTable.addCell(dateCell);
			headerTable.addCell(numberCell);
			document.add(headerTable);

			PdfPTable table = new PdfPTable(5);
			table.setSpacingBefore(10);
			table.setWidthPercentage(100);
			table.setWidths(new float[] { 1.0f, 3.0f, 1.5f, 1.5f, 3.0f});
			table.addCell(new PdfPCell(new Phrase("Dr./Cr.", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(new PdfPCell(new Phrase("Particulars", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Short Narration", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);

			int count = voucher.CreditNotes.size();
			EMobileAccount record = null;
			double debit = 0, credit = 0;
			for (int i = 0; i < count; ++i) {
				record = voucher.CreditNotes.get(i);
				table.addCell(new PdfPCell(new Phrase(record.AmountType == 1 ? "Cr." : "Dr."))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(super.getPrintName(record.AccountName, record.AccountPrintName)))).setHorizontalAlignment(Element.ALIGN_LEFT);
				// Only AmountType 2 counts as debit. Every other value, including 1, goes to the
				// credit total.
				if (record.AmountType == 2) {
					// Row amounts use Double's default text, while the totals use noOfDecimal.
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					debit += record.Amount;
				} else {
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					credit += record.Amount;
				}
				table.addCell(new PdfPCell(new Phrase(record.ShortNarration))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			
			document.add(table);
			PdfPTable tableBottom = new PdfPTable(4);
			tableBottom.setSpacingBefore(1);
			tableBottom.setWidthPercentage(100);
			tableBottom.setWidths(new float[] { 4.0f, 1.5f, 1.5f, 3.0f});
			tableBottom.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(noOfDecimal, debit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(noOfDecimal, credit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase("", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			document.add(tableBottom);

			PdfPTable tableNarration = new PdfPTable(1);
			tableNarration.setSpacingBefore(1);
			tableNarration.setSpacingAfter(10);
			tableNarration.setWidthPercentage(100);
			tableNarration.setWidths(new float[] { 10.0f });
			tableNarration.addCell(new PdfPCell(new Phrase(voucher.Narration, subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			document.add(tableNarration);
			
			// The footer pass below reads this closed temp file, because only then is the total
			// page count known.
			document.close();
			fos.close();
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream fout = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempPath);
				File allChose = new File(pdfPath);
				Utility.ensureDirectory(allChose.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				fout = new FileOutputStream(String.valueOf(allChose));
				stamper = new PdfStamper(reader, fout);
				int numberOfPages = reader.getNumberOfPages();
				// Pages are 1-based, so i is incremented before stamping.
				for (int i = 0; i < reader.getNumberOfPages();) {
					++i;
					PdfContentByte over = stamper.getOverContent(i);
					ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
					ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, numberOfPages)), document.right(), document.bottom() - 10, 0);
				}
			} finally {
				// Closing the stamper writes the final file. The temp file is deleted even if
				// stamping fails.
				if (stamper != null)
					stamper.close();
				if (tempPdf != null)
					tempPdf.delete();
			}
			return pdfPath;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Same layout as the debit note, titled CONTRA and filled from voucher.Amounts. DateString
	 * needs at least 12 characters and Number must be non-null.
	 */
	public String createPdf(EMobileContraVoucher voucher, int noOfDecimal)
			throws Exception {
		try {
			String pdfPath = this.buildPdfFilePath("CONTRA");
			String tempPath = this.buildTempFilePath("CONTRA");
			File tempFile = new File(tempPath);
			Document document;
			FileOutputStream fos;
			Utility.ensureDirectory(tempFile.getParentFile());
			if (tempFile.exists())
				fos = new FileOutputStream(tempFile);
			else {
				tempFile.createNewFile();
				fos = new FileOutputStream(tempFile);
			}
			
			String uuid = UUID.randomUUID().toString();
			document = new Document(PageSize.A4);
			PdfWriter.getInstance(document, fos);

			document.open();
			
			Paragraph title = new Paragraph();
			title.setFont(titleFont);
			title.setSpacingBefore(30);
			title.add("CONTRA");
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			Paragraph company = new Paragraph();
			company.setFont(subTitleFont);
			company.setSpacingBefore(15);
			company.add(super.getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
			company.setAlignment(Element.ALIGN_CENTER);
			document.add(company);

			PdfPTable headerTable = null;
			headerTable = new PdfPTable(1);
			
			headerTable.setWidthPercentage(100);
			headerTable.setSpacingBefore(15);
			PdfPCell cellTop = new PdfPCell(new Paragraph(""));
			cellTop.setBorder(Rectangle.TOP);
			// Keeps the first 12 characters. A shorter DateString throws
			// StringIndexOutOfBoundsException.
			PdfPCell dateCell = new PdfPCell(new Paragraph(String.format("Date : %s", voucher.DateString.substring(0, 12))));
			PdfPCell numberCell = new PdfPCell(new Paragraph(String.format("Voucher No. : %s", voucher.Number.trim())));
			headerTable.addCell(cellTop);
			headerTable.addCell(dateCell);
			headerTable.addCell(numberCell);
			document.add(headerTable);

			PdfPTable table = new PdfPTable(5);
			table.setSpacingBefore(10);
			table.setWidthPercentage(100);
			table.setWidths(new float[] { 1.0f, 3.0f, 1.5f, 1.5f, 3.0f});
			table.addCell(new PdfPCell(new Phrase("Dr./Cr.", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(new PdfPCell(new Phrase("Particulars", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Debit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			table.addCell(new PdfPCell(new Phrase("Credit", subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(new PdfPCell(new Phrase("Short Narration", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);

			int count = voucher.Amounts.size();
			EMobileAccount record = null;
			double debit = 0, credit = 0;
			for (int i = 0; i < count; ++i) {
				record = voucher.Amounts.get(i);
				table.addCell(new PdfPCell(new Phrase(record.AmountType == 1 ? "Cr." : "Dr."))).setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(new PdfPCell(new Phrase(super.getPrintName(record.AccountName, record.AccountPrintName)))).setHorizontalAlignment(Element.ALIGN_LEFT);
				// Only AmountType 2 counts as debit. Every other value, including 1, goes to the
				// credit total.
				if (record.AmountType == 2) {
					// Row amounts use Double's default text, while the totals use noOfDecimal.
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					debit += record.Amount;
				} else {
					table.addCell(new PdfPCell(new Phrase(" "))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					table.addCell(new PdfPCell(new Phrase(String.valueOf(record.Amount)))).setHorizontalAlignment(Element.ALIGN_RIGHT);
					credit += record.Amount;
				}
				table.addCell(new PdfPCell(new Phrase(record.ShortNarration))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			}
			
			document.add(table);
			PdfPTable tableBottom = new PdfPTable(4);
			tableBottom.setSpacingBefore(1);
			tableBottom.setWidthPercentage(100);
			// These widths sum to 10, like the five-column table, so the totals fall under Debit
			// and Credit.
			tableBottom.setWidths(new float[] { 4.0f, 1.5f, 1.5f, 3.0f});
			tableBottom.addCell(new PdfPCell(new Phrase("Totals", subTitleFont))).setHorizontalAlignment(Element.ALIGN_CENTER);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(noOfDecimal, debit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase(Utility.roundOff3Decimal(noOfDecimal, credit), subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableBottom.addCell(new PdfPCell(new Phrase("", subTitleFont))).setHorizontalAlignment(Element.ALIGN_RIGHT);
			document.add(tableBottom);

			PdfPTable tableNarration = new PdfPTable(1);
			tableNarration.setSpacingBefore(1);
			tableNarration.setSpacingAfter(10);
			tableNarration.setWidthPercentage(100);
			tableNarration.setWidths(new float[] { 10.0f });
			tableNarration.addCell(new PdfPCell(new Phrase(voucher.Narration, subTitleFont))).setHorizontalAlignment(Element.ALIGN_LEFT);
			document.add(tableNarration);
			
			// The footer pass below reads this closed temp file, because only then is the total
			// page count known.
			document.close();
			fos.close();
			PdfReader reader = null;
			PdfStamper stamper = null;
			FileOutputStream fout = null;
			File tempPdf = null;
			try {
				tempPdf = new File(tempPath);
				File allChose = new File(pdfPath);
				Utility.ensureDirectory(allChose.getParentFile());
				reader = new PdfReader(String.valueOf(tempPdf));
				fout = new FileOutputStream(String.valueOf(allChose));
				stamper = new PdfStamper(reader, fout);
				int numberOfPages = reader.getNumberOfPages();
				// Pages are 1-based, so i is incremented before stamping.
				for (int i = 0; i < reader.getNumberOfPages();) {
					++i;
					PdfContentByte over = stamper.getOverContent(i);
					ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(String.format("%s: %s", "UID", uuid)), document.left(), document.bottom() - 10, 0);
					ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(String.format("%s of %s", i, numberOfPages)), document.right(), document.bottom() - 10, 0);
				}
			} finally {
				// Closing the stamper writes the final file. The temp file is deleted even if
				// stamping fails.
				if (stamper != null)
					stamper.close();
				if (tempPdf != null)
					tempPdf.delete();
			}
			return pdfPath;
		} catch (Exception ex) {
			throw ex;
		}
	}
}
