/*
 * Opens reports from the accounting menu's Report tab through ReportScreens, fills the company and
 * date range on the filter screen, generates the Data screen and follows taps and long presses
 * from its lines into drill screens. Each drill is checked through the Intent it starts, the texts
 * the started screen shows joined by '|', or the text of the PDF it shares through the app's
 * FileProvider. A local data server is started for each test and supplies the report and voucher
 * data.
 */
package activities;

import static activities.ReportScreens.dates;
import static activities.ReportScreens.generate;
import static activities.ReportScreens.longPress;
import static activities.ReportScreens.openReport;
import static activities.ReportScreens.pdfText;
import static activities.ReportScreens.tap;
import static activities.ReportScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testkit.TestApp.pick;
import static testkit.TestApp.start;
import static testkit.TestApp.text;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import aloof.peddle.R;
import com.google.gson.Gson;
import dataserver.DataServer;
import entities.EMobileTransaction;
import responses.BillReferenceResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J72, J53 and the report drills: from a report line into the server's voucher, and PDF sharing. */
@RunWith(RobolectricTestRunner.class)
public class ReportDrillTest {
    private DataServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the report's filter screen and picks the company by SID; a daysBack of zero or more
     * sets the range from that many days ago to today, while a negative one leaves the screen's
     * own dates.
     */
    private static Activity report(String tile, long company, int daysBack) throws Exception {
        Activity filter = openReport(tile);
        pick(filter, R.id.ddlCompany, "SID", company);
        if (daysBack >= 0)
            dates(filter, daysBack);
        return filter;
    }

    @Test
    public void j72_longPressOnADayBookLineOpensEachKindOfVoucher() throws Exception {
        Activity data = generate(report("Day Book", 1, 45));
        ListView list = data.findViewById(R.id.lstData);
        Set<Long> drilled = new HashSet<>();
        Set<String> screens = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            EMobileTransaction line = (EMobileTransaction) list.getAdapter().getItem(i);
            // Set.add returns false for a Code already seen, so each voucher is drilled once even
            // when the Day Book shows it on several lines.
            if (!drilled.add(line.Code))
                continue;
            // A long press on a line starts its voucher's drill screen, which must show the line's
            // voucher number.
            Activity voucher = start(longPress(data, R.id.lstData, i));
            assertTrue(texts(voucher), texts(voucher).contains("Voucher No|" + line.Number + "|"));
            screens.add(voucher.getClass().getSimpleName());
            // Only the type 19 voucher is also checked for its narration, total and bank account
            // text.
            if (line.Type == 19)
                assertTrue(texts(voucher), texts(voucher).contains("Narration|Cheque paid|Total Amount|20,000.00|State Bank"));
        }
        // The drill screens reached, sorted by name, must be exactly these ten.
        assertEquals(new TreeSet<>(Arrays.asList("DrillContraVoucher", "DrillCreditNoteVoucher", "DrillDebitNoteVoucher",
                "DrillJournalVoucher", "DrillPaymentVoucher", "DrillPurchaseReturnVoucher", "DrillPurchaseVoucher",
                "DrillReceiptVoucher", "DrillSaleReturnVoucher", "DrillSaleVoucher")), screens);

        // A plain tap on the first line opens item details instead of a voucher screen.
        Activity details = start(tap(data, R.id.lstData, 0));
        assertEquals(ItemDetailsActivity.class, details.getClass());
        assertTrue(texts(details), texts(details).contains("Number| : |P-101|Account| : |Metro Supplies|Amount| : |32,000.00 Cr"));
    }

    @Test
    public void j62_billLineDrillsIntoItsReferenceAndVouchers() throws Exception {
        // Bills Receivable of company 2 over 60 days, for party 201 and every bill status.
        Activity filter = report("Bills Receivable", 2, 60);
        pick(filter, R.id.ddlParty, "Code", 201);
        pick(filter, R.id.ddlBillStatus, "Value", "All");
        Activity bills = generate(filter);
        // Tapping a bill opens its reference drill with the number, amount and count of vouchers
        // on it; each of those vouchers is then opened from the reference's bill list by position.
        Activity reference = start(tap(bills, R.id.lstData, 0));
        assertEquals(BillsReceivableDrill.class, reference.getClass());
        assertEquals("GS-201", text(reference, R.id.refNo));
        assertEquals("22,200.00", text(reference, R.id.amount));
        assertEquals("2", text(reference, R.id.count));

        Activity sale = start(tap(reference, R.id.bill_list, 0));
        assertEquals(DrillSaleVoucher.class, sale.getClass());
        assertTrue(texts(sale), texts(sale).contains("Voucher No|GS-201|"));
        assertTrue(texts(sale), texts(sale).contains("|25,200.00|"));
        Activity receipt = start(tap(reference, R.id.bill_list, 1));
        assertEquals(DrillReceiptVoucher.class, receipt.getClass());
        assertTrue(texts(receipt), texts(receipt).contains("Voucher No|GR-301|"));
    }

    @Test
    public void j56_inactiveAccountLineAsksForItsBillReference() throws Exception {
        Activity data = generate(report("Inactive Accounts", 1, 3));
        Intent drill = tap(data, R.id.lstData, 0);
        // If the tap starts nothing, the last message shown is the failure text.
        assertNotNull(TestApp.lastMessage(), drill);
        // The answer is a bill reference (of /BillReferenceDetails), not the inactive accounts report.
        BillReferenceResponse answer = new Gson().fromJson(drill.getStringExtra("receivable_response"), BillReferenceResponse.class);
        // The failure text is the raw JSON extra, so a reply without Bills shows what came back.
        assertNotNull(drill.getStringExtra("receivable_response"), answer.Bills);
        Activity reference = start(drill);
        // The reference screen opened from that answer lists no vouchers.
        assertEquals("0", text(reference, R.id.count));
    }

    /**
     * Takes the PDF's Uri from EXTRA_STREAM and checks it is served by the app's FileProvider
     * authority before pdfText maps its path to a file.
     */
    private static Uri shared(Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("aloof.peddle.fileprovider", uri.getAuthority());
        return uri;
    }

    @Test
    public void j53_reportAndDrilledVoucherAreSharedAsPdf() throws Exception {
        Activity filter = report("Account Ledger", 1, 60);
        pick(filter, R.id.ddlAccount, "Code", 201);
        Activity ledger = generate(filter);
        // The Email menu item starts a chooser wrapping the mail Intent in EXTRA_INTENT, with the
        // report's name as subject.
        shadowOf(ledger).clickMenuItem(R.id.email);
        Intent chooser = TestApp.nextStarted(ledger);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Account Ledger", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The ledger's PDF is read back as text; the receipt line's amounts appear unformatted, as
        // 0.0 and 10000.0, while the closing balance is formatted.
        String pdf = pdfText(shared(mail));
        assertTrue(pdf, pdf.contains("Account: Ravi Traders"));
        assertTrue(pdf, pdf.contains("Receipt R-301 0.0 10000.0"));
        assertTrue(pdf, pdf.contains("Closing Balance : 23,200.00 Dr"));

        // A package named com.whatsapp is installed in the shadow package manager before the
        // drilled sale's WhatsApp option is clicked.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(ledger.getPackageManager()).installPackage(whatsApp);
        // A long press on the ledger's first line opens its sale voucher, whose WhatsApp share
        // must target com.whatsapp and attach the invoice PDF.
        Activity sale = start(longPress(ledger, R.id.lstData, 0));
        shadowOf(sale).clickMenuItem(R.id.whatsapp);
        Intent send = TestApp.nextStarted(sale);
        assertEquals("com.whatsapp", send.getPackage());
        pdf = pdfText(shared(send));
        assertTrue(pdf, pdf.contains("Invoice No. : S-201"));
        assertTrue(pdf, pdf.contains("1 Tea 250g 6.0 Box 2400.0 14400.0"));
    }
}
