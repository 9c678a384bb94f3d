/*
 * Checks what the sales Edit screens hand to other apps and to a Bluetooth printer. Each test
 * builds its vouchers through the add helpers of the sale, quotation and order tests, then asserts
 * on the text of the started share intent or on the printed slip from SalesSteps.print. The server
 * is started, and login and configuration run, before each test; the server is stopped after it.
 */
package activities;

import static activities.SalesSteps.*;
import static testkit.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import aloof.peddle.R;
import dataserver.DataServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J51 share as text and J52 Bluetooth print, from the sales Edit screens. */
@RunWith(RobolectricTestRunner.class)
public class SalesShareAndPrintTest {
    /**
     * The newlines around the dashes matter: a 60-dash row has no newline right after its 32nd
     * dash, so a 3-inch slip does not contain this string.
     */
    private static final String LINE_2_INCH = "\n" + "-".repeat(32) + "\n";
    private static final String LINE_3_INCH = "\n" + "-".repeat(60) + "\n";

    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void j51_shareQuotationAndOrderBySmsAndSaleByWhatsApp() {
        EditSaleQuotationVoucherActivity quotation = SaleQuotationTest.addQuotation();
        option(quotation, R.id.sms);
        // Gives the share step time to start its intent before nextStarted reads it.
        waitSeconds(2);
        Intent sms = TestApp.nextStarted(quotation);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("9829000201", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("***** SALE QUOTATION *****"));
        assertTrue(sms.getStringExtra("sms_body").contains("Dear Ravi Traders,"));

        EditSaleOrderVoucherActivity order = SaleOrderTest.addOrder();
        option(order, R.id.sms);
        waitSeconds(2);
        String body = TestApp.nextStarted(order).getStringExtra("sms_body");
        assertTrue(body, body.contains("***** SALES ORDER *****"));
        assertTrue(body, body.contains("Grand Total: 445.0"));

        EditSaleVoucherActivity sale = SaleTest.addSale();
        // Both packages are installed so that each of the two menu options has its own target app.
        installApp("com.whatsapp");
        installApp("com.whatsapp.w4b");
        option(sale, R.id.whatsapp);
        waitSeconds(2);
        Intent whatsApp = TestApp.nextStarted(sale);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        String text = whatsApp.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("***** SALES *****"));
        // The chips line shows the summed parameter quantity 6, the price 20 and the pre-tax
        // amount 6 x 20 = 120.
        assertTrue(text, text.contains("Potato Chips\n6.0 Pcs    20.0     120.0"));
        assertTrue(text, text.contains("Grand Total: 452.4"));
        option(sale, R.id.whatsappb);
        waitSeconds(2);
        assertEquals("com.whatsapp.w4b", TestApp.nextStarted(sale).getPackage());
    }

    @Test
    public void j52_printSaleOn2InchAndQuotationOn3InchPaper() throws Exception {
        EditSaleVoucherActivity sale = SaleTest.addSale();
        // Paper size "2" is saved as the printer size, which should make the slip use the 32-dash
        // rows.
        String slip = print(sale, "2");
        assertTrue(slip, slip.startsWith("Aloof Retail\n4 Station Road, Jaipur\n"));
        assertTrue(slip, slip.contains("\nTAX INVOICE\n"));
        assertTrue(slip, slip.contains("Party: Ravi Traders"));
        assertTrue(slip, slip.contains(" 1. Biscuits"));
        assertTrue(slip, slip.contains(" 2. Potato Chips"));
        assertTrue(slip, slip.contains("Net Payable    : 452.4"));
        assertTrue(slip, slip.contains(LINE_2_INCH));
        // On 2-inch paper the slip must not contain the 3-inch divider.
        assertFalse(slip, slip.contains(LINE_3_INCH));
        // A second print of the same voucher shows the same GST rates (the summary folds into a copy).
        assertEquals(slip, print(sale, "2"));

        EditSaleQuotationVoucherActivity quotation = SaleQuotationTest.addQuotation();
        slip = print(quotation, "3");
        assertTrue(slip, slip.contains("\nSALE QUOTATION\n"));
        assertTrue(slip, slip.contains("Sugar"));
        assertTrue(slip, slip.contains("544.94"));
        assertTrue(slip, slip.contains(LINE_3_INCH));
        // A second 3-inch print of the quotation must produce the same text as the first.
        assertEquals(slip, print(quotation, "3"));
    }
}
