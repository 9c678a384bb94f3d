/*
 * Shows the details of one report entry as a table of rows. The entry's kind and the entry itself
 * come from the starting intent's extras. onCreate inflates the layout, finds the table and the
 * button, then calls loadData. loadData parses the SID and Type extras and loads the company
 * record for its CountryCode, then dispatches on Type (and, for some types, on a Level extra) to
 * one show* method. Each show* method appends rows to the shared tableLayout field in a fixed
 * order and passes numbers, with the country code, to Utility.roundOff3Decimal. Any exception
 * raised while setting up or loading is logged and shown in a message box.
 */
package activities;

import aloof.peddle.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import business.MobileCompanyFull;

import entities.EMobileAmount1;
import entities.EMobileBill;
import entities.EMobileBillReferenceDetails;
import entities.EMobileCompanyFull;
import entities.EMobileGodownStock;
import entities.EMobileOrder;
import entities.EMobileOrderEx;
import entities.EMobileStock;
import entities.EMobileStock1;
import entities.EMobileTransaction;
import entities.EMobileTransaction1;
import entities.EMobileTransaction2;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Read-only detail screen: it fills its table once, during creation, and the single button only
 * calls close(). The activity needs the intent extras SID, Type and Item, plus Level for types 1,
 * 51, 54 and 55. It gets the logged-in user through the inherited cache field and its error
 * reporting through the ActivityBase helpers showMessageBox and LogHelper.
 */
public class ItemDetailsActivity extends ActivityBase {

    /**
     * Table that every show* method appends to. It is assigned in onCreate before loadData runs,
     * so a show* call made before that point would throw on a null field. No shown method removes
     * rows, so each call adds to whatever is already there.
     */
    TableLayout tableLayout;
    /**
     * The screen's only button. Its click listener calls close() and nothing else; no data is
     * saved by it.
     */
    Button btnSave;


    /**
     * The steps run in a fixed order: base setup with the layout, view lookup, listener wiring,
     * then loadData. loadData has to come last because every show* method writes into tableLayout.
     * Nothing is restored from savedInstanceState; the table is rebuilt from the intent each time
     * the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Must run before any findViewById call, because the ids below come from
            // inv_item_details_screen, which this three-argument base method is given. The meaning
            // of the false flag lies in ActivityBase.
            super.onCreate(savedInstanceState, R.layout.inv_item_details_screen, false);

            // The cast assumes the view with this id in the layout is a TableLayout. If it is not,
            // a ClassCastException is thrown, which the catch below logs and shows.
            tableLayout = (TableLayout) findViewById(R.id.tableLayout);

            btnSave = (Button) findViewById(R.id.btnSave);

            // Anonymous listener; the click simply ends the screen through close(). The view
            // argument is not used.
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
            // Declared to throw, so any failure inside (a bad number string, a missing Level, a
            // wrong Item class) lands in this method's catch. Rows already appended before the
            // failure stay on screen.
            loadData();
        } catch (Exception e) {
            // Every exception from setup or loading takes this path: the exception is logged and
            // its message is shown. The activity is not closed, so the user may see a partly
            // filled or empty table under the message box.
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Reads the intent and dispatches on the Type extra to exactly one show* method, or to
     * showNoneDetail for an unhandled type. The title comes from the entry in most branches; types
     * 3 and 4 use fixed titles instead. Every handled branch passes company.CountryCode so that
     * amounts are formatted for the company's country.
     */
    private void loadData() throws Exception {
        Intent intent = this.getIntent();
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // SID arrives as a string extra and is parsed to long. A missing extra (null) or text such
        // as "12a" makes Long.parseLong throw NumberFormatException, which the catch in onCreate
        // reports.
        long sid = Long.parseLong(intent.getStringExtra("SID"));
        // Looks up the company for the current user (cache.getUserId()) and the given SID. Only
        // CountryCode is used from the result. If it were null, every handled case would throw on
        // company.CountryCode, while the default branch never reads company.
        EMobileCompanyFull company = mobileCompanyFull.getCompany(cache.getUserId(), sid);

        // Type is also a string extra, parsed as a signed byte. Values outside -128..127, for
        // example "200", throw NumberFormatException before the switch is reached, and so does a
        // missing extra.
        byte Type = Byte.valueOf(Byte.parseByte(intent.getStringExtra("Type")));

        // The dispatch table: 1 and 51 go to bills receivable (by Level), 2 to bills payable, 3
        // and 4 to amount receivable and payable, 7 to ledger, 8 to day book, 9 to sale register,
        // 10 to purchase register, 52 and 53 to stock ledger, 54 and 55 to pending sale and
        // purchase orders (by Level). Any other value, such as 5 or 6, shows the "not available"
        // text.
        switch (Type) {
            // type 51 shows the same detail as type 1
            case 1:
            case 51: {
                // Level selects the entity class stored in Item. Only the exact string "Level1"
                // picks EMobileBill; any other non-null value, for example "Level2", picks
                // EMobileBillReferenceDetails. A missing Level extra throws NullPointerException
                // on equals.
                String level = intent.getStringExtra("Level");
                if (level.equals("Level1")) {
                    // The cast must match the class the caller actually serialized into "Item". A
                    // mismatch throws ClassCastException, which reaches the catch in onCreate.
                    EMobileBill item = (EMobileBill) intent.getSerializableExtra("Item");
                    setTitle(item.TypeName);
                    showBillsReceivableItemDetail(item, company.CountryCode);
                } else {
                    EMobileBillReferenceDetails item1 = (EMobileBillReferenceDetails) intent.getSerializableExtra("Item");
                    setTitle(item1.TypeName);
                    showBillsReceivableItemDetail1(item1, company.CountryCode);
                }
                break;
            }
            // Bills payable takes the same EMobileBill as the receivable Level1 branch, and it
            // ignores any Level extra.
            case 2: {
                EMobileBill item = (EMobileBill) intent.getSerializableExtra("Item");
                setTitle(item.TypeName);
                showBillsPayableItemDetail(item, company.CountryCode);
                break;
            }
            // Amount entries carry no type name that is used here, so the title is a fixed
            // literal. It is still padded to 50 characters by the private setTitle.
            case 3: {
                EMobileAmount1 item = (EMobileAmount1) intent.getSerializableExtra("Item");
                setTitle("Amount Receivable");
                showAmountReceivableItemDetail(item, company.CountryCode);
                break;
            }
            // Same entity and row set as case 3; only the title and the show method differ.
            case 4: {
                EMobileAmount1 item = (EMobileAmount1) intent.getSerializableExtra("Item");
                setTitle("Amount Payable");
                showAmountPayableItemDetail(item, company.CountryCode);
                break;
            }
            // Ledger entries are shown with Amount and Balance rows that carry Cr/Dr suffixes,
            // titled by the entry's TypeName.
            case 7: {
                EMobileTransaction ledgerItem = (EMobileTransaction) intent.getSerializableExtra("Item");
                setTitle(ledgerItem.TypeName);
                showLedgerItemDetail(ledgerItem, company.CountryCode);
                break;
            }
            // Uses the same EMobileTransaction class as the ledger but a different show method,
            // with an Account row and no Balance row.
            case 8: {
                EMobileTransaction dayBookItem = (EMobileTransaction) intent.getSerializableExtra("Item");
                setTitle(dayBookItem.TypeName);
                showDayBookItemDetail(dayBookItem, company.CountryCode);
                break;
            }
            // Sale register entries are an EMobileTransaction1; the Item extra must carry that
            // class.
            case 9: {
                EMobileTransaction1 saleRegisterItem = (EMobileTransaction1) intent.getSerializableExtra("Item");
                setTitle(saleRegisterItem.TypeName);
                showSaleRegisterItemDetail(saleRegisterItem, company.CountryCode);
                break;
            }
            // Purchase register entries are an EMobileTransaction2; the Item extra must carry that
            // class.
            case 10: {
                EMobileTransaction2 purchaseRegisterItem = (EMobileTransaction2) intent.getSerializableExtra("Item");
                setTitle(purchaseRegisterItem.TypeName);
                showPurchaseRegisterItemDetail(purchaseRegisterItem, company.CountryCode);
                break;
            }
            // Types 52 and 53 fall through to one shared block, so both show the same stock ledger
            // rows.
            case 52:
            case 53: {
                EMobileTransaction stockLedgerItem = (EMobileTransaction) intent.getSerializableExtra("Item");
                setTitle(stockLedgerItem.TypeName);
                showStockLedgerItemDetail(stockLedgerItem, company.CountryCode);
                break;
            }
            // Three levels: "Level1" uses an EMobileOrder titled by AccountName, "Level2" uses an
            // EMobileOrder titled by ItemName, and any other non-null value uses an EMobileOrderEx
            // titled by TypeName. A null Level throws on the first equals.
            case 54: {
                String level = intent.getStringExtra("Level");
                if (level.equals("Level1")) {
                    EMobileOrder item = (EMobileOrder) intent.getSerializableExtra("Item");
                    setTitle(item.AccountName);
                    showPendingSaleOrdersItemDetail(item, company.CountryCode);
                } else if (level.equals("Level2")) {
                    EMobileOrder item1 = (EMobileOrder) intent.getSerializableExtra("Item");
                    setTitle(item1.ItemName);
                    showPendingSaleOrdersItemDetail1(item1, company.CountryCode);
                } else {
                    // Reached for any Level other than the two exact strings, so the caller must
                    // put an EMobileOrderEx in Item whenever Level is neither "Level1" nor
                    // "Level2".
                    EMobileOrderEx item2 = (EMobileOrderEx) intent.getSerializableExtra("Item");
                    setTitle(item2.TypeName);
                    showPendingSaleOrdersItemDetail2(item2, company.CountryCode);
                }
                break;
            }
            // Mirrors case 54 with the purchase-order show methods; the entity classes and titles
            // chosen per level are the same.
            case 55: {
                String level = intent.getStringExtra("Level");
                if (level.equals("Level1")) {
                    EMobileOrder item = (EMobileOrder) intent.getSerializableExtra("Item");
                    setTitle(item.AccountName);
                    showPendingPurchaseOrdersItemDetail(item, company.CountryCode);
                } else if (level.equals("Level2")) {
                    EMobileOrder item1 = (EMobileOrder) intent.getSerializableExtra("Item");
                    setTitle(item1.ItemName);
                    showPendingPurchaseOrdersItemDetail1(item1, company.CountryCode);
                } else {
                    EMobileOrderEx item2 = (EMobileOrderEx) intent.getSerializableExtra("Item");
                    setTitle(item2.TypeName);
                    showPendingPurchaseOrdersItemDetail2(item2, company.CountryCode);
                }
                break;
            }
            // Unlisted types get a spacer/message/spacer block. No title is set in this branch,
            // and company is not read.
            default: {
                showNoneDetail("Details are not available.");
            }
        }
    }

    /**
     * Private overload taking String. Calls in this class with a String argument resolve here
     * rather than to Activity.setTitle(CharSequence), which is then reached through super. A null
     * value becomes an empty string first, so the padding below never sees null.
     */
    private void setTitle(String value) {
        // Example: a null title becomes "", so 50 spaces are appended and the title is a run of 50
        // blanks.
        if (value == null)
            value = "";

        int size = value.length();

        // pad short titles to a width of 50 characters
        if (size < 50)
            value += Utility.stringOfSize(50 - size, ' ');

        // A value already 50 or more characters long, e.g. 60, is passed through unchanged. A
        // 5-character "Sales" gets 45 spaces appended, so its length becomes exactly 50.
        super.setTitle(value);
    }

    /**
     * Adds three single-column rows: a row of spaces, then the given text, then another row of
     * spaces. The blank rows only add vertical space around the message. All three use grey text
     * and the same 5/10 padding as the detail rows.
     */
    private void showNoneDetail(String text) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        // Spacer text made only of spaces; its width also keeps the column from collapsing to the
        // message width alone.
        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("                                        ");
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        // The message row; loadData passes "Details are not available." here for unhandled types.
        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(text);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("                                        ");
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds three rows in this order: Account, Amount, Mobile No. Like every detail row, each one
     * is a grey label, a grey " : " separator and a value view, so TableLayout lines the three
     * columns up across rows.
     */
    private void showAmountReceivableItemDetail(EMobileAmount1 item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        // The row itself wraps its content; width and height are also given again as
        // TableLayout.LayoutParams when the row is added to the table.
        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding in pixels, in left, top, right, bottom order: 5 at the sides and 10 above and
        // below each row.
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Account");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // AccountName goes into the value column in black, which sets values apart from the grey
        // labels.
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Unlike the bill and order screens, the raw Amount goes to roundOff3Decimal with its
        // sign, so a value of -300 is passed as -300 and not as 300. The result is wrapped in
        // String.valueOf before being set as text.
        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Mobile No");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // MobileNo is shown as stored, without any formatting.
        textView.setText(item.MobileNo);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Same three rows as the receivable version (Account, Amount, Mobile No); it is reached from
     * Type 4 instead of 3.
     */
    private void showAmountPayableItemDetail(EMobileAmount1 item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Account");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // The signed Amount is passed through unchanged here as well; only its formatting for the
        // country code is applied.
        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Mobile No");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.MobileNo);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Bill rows in this order: Date, Reference Number, Total Amount, Due/Pending Amount (blue),
     * Due Date, Exceeded Days, Contact Number. Both amounts are shown as magnitudes, so the
     * direction of a bill is not visible in this table.
     */
    private void showBillsReceivableItemDetail(EMobileBill item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // DateString is already text; no date parsing or formatting takes place in this class.
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Reference Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.ReferenceNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Shows the magnitude: a TotalAmount of -1250.5 takes the else branch, so 1250.5 is passed
        // to roundOff3Decimal. Zero takes the first branch and is passed as 0.
        if (item.TotalAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.TotalAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.TotalAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due/Pending Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        // Blue sets the pending amount apart from the black total above it.
        textView.setTextColor(Color.BLUE);
        // Same magnitude rule as the total: a PendingAmount of -80 is passed as 80, and 80 is also
        // passed as 80.
        if (item.PendingAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // DueDateString is shown exactly as received.
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Exceeded Days");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(String.valueOf(item.ExceededDays));
        // This second setTextColor replaces the black set two lines above, so the number appears
        // in the colour parsed from "#ED1C24". String.valueOf turns the numeric ExceededDays into
        // text, e.g. 12 becomes "12".
        textView.setTextColor(Color.parseColor("#ED1C24"));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Contact Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // ContactNumber is the last row of the bill table.
        textView.setText(item.ContactNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Row for row the same as showBillsReceivableItemDetail: Date, Reference Number, Total Amount,
     * Due/Pending Amount, Due Date, Exceeded Days, Contact Number. It is reached only from Type 2.
     */
    private void showBillsPayableItemDetail(EMobileBill item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Reference Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.ReferenceNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Magnitude of TotalAmount: -500 and 500 both pass 500 to roundOff3Decimal.
        if (item.TotalAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.TotalAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.TotalAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due/Pending Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // Magnitude of PendingAmount, shown in blue.
        if (item.PendingAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Exceeded Days");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // The value text is set first, then the colour from "#ED1C24" overrides the black set when
        // the view was created.
        textView.setText(String.valueOf(item.ExceededDays));
        textView.setTextColor(Color.parseColor("#ED1C24"));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Contact Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.ContactNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Ledger rows: Date, Number, Amount, Balance, Short Narration. Amount and Balance show a
     * magnitude with a suffix and a colour that depend on the sign, so the sign is shown as a word
     * rather than a minus.
     */
    private void showLedgerItemDetail(EMobileTransaction item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Number is shown as text exactly as stored in the entity.
        textView.setText(item.Number);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        // Sign picks both colour and suffix. Example: Amount -1500.5 takes the else branch, so
        // 1500.5 goes to roundOff3Decimal and " Dr" is appended, in the "#ED1C24" colour. A zero
        // Amount counts as non-negative and is shown in blue with " Cr".
        if (item.Amount >= 0) {
            textView.setTextColor(Color.BLUE);

            // String concatenation converts whatever roundOff3Decimal returns to text, so no
            // String.valueOf is needed on this path.
            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.Amount) + " Cr");
        } else {
            textView.setTextColor(Color.parseColor("#ED1C24"));

            textView.setText(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount)) + " Dr");
        }
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Balance");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        // Balance follows the same rule as Amount: 200 gives the rounded 200 plus " Cr" in blue,
        // and -200 gives the rounded 200 plus " Dr".
        if (item.Balance >= 0) {
            textView.setTextColor(Color.BLUE);

            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.Balance) + " Cr");
        } else {
            textView.setTextColor(Color.parseColor("#ED1C24"));

            textView.setText(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Balance)) + " Dr");
        }
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Short Narration");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Desc is labelled "Short Narration" and is shown as stored.
        textView.setText(item.Desc);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Day book rows: Date, Number, Account, Amount (with the same Cr/Dr rule as the ledger), Short
     * Narration. It takes the same entity as the ledger but shows AccountName instead of Balance.
     */
    private void showDayBookItemDetail(EMobileTransaction item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.Number);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Account");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // AccountName is placed between Number and Amount; rows appear in the order they are
        // added.
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        // Example: Amount 75 is non-negative, so the text is the rounded 75 plus " Cr" in blue.
        // Amount -75 becomes the rounded 75 plus " Dr" in the "#ED1C24" colour.
        if (item.Amount >= 0) {
            textView.setTextColor(Color.BLUE);

            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.Amount) + " Cr");
        } else {
            textView.setTextColor(Color.parseColor("#ED1C24"));

            textView.setText(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount)) + " Dr");
        }
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Short Narration");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Desc closes the table, labelled "Short Narration" as in the ledger.
        textView.setText(item.Desc);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sale register rows: Date, Number, Account, Sale Amount (blue), Total Amount. Both amounts
     * are shown as magnitudes.
     */
    private void showSaleRegisterItemDetail(EMobileTransaction1 item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.Number);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Account");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Sale Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        // Colour is set before the text; the if/else below only chooses which value is formatted.
        textView.setTextColor(Color.BLUE);

        // SaleAmount -420 is passed as 420 and 420 stays 420, so the sign is not shown.
        if (item.SaleAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.SaleAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.SaleAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // The row labelled Total Amount reads item.Amount, not a separate total field, and applies
        // the same magnitude rule.
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Purchase register rows: Date, Number, Account, Purchase Amount (blue), Total Amount,
     * Exceeded Days, Contact Number. It has two more rows than the sale register.
     */
    private void showPurchaseRegisterItemDetail(EMobileTransaction2 item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.Number);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Account");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Purchase Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);

        // PurchaseAmount is shown as its magnitude: -90 becomes 90 before rounding.
        if (item.PurchaseAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PurchaseAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PurchaseAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Total Amount again reads item.Amount, shown as a magnitude.
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Exceeded Days");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // As in the bill screens, the later colour from "#ED1C24" replaces the black set just
        // above.
        textView.setText(String.valueOf(item.ExceededDays));
        textView.setTextColor(Color.parseColor("#ED1C24"));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Contact Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // ContactNumber is shown as stored; it closes the table.
        textView.setText(item.ContactNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Stock ledger rows: Date, Number, Quantity, Amount. Quantity and Amount are shown as
     * magnitudes, so inward and outward movements look alike here.
     */
    private void showStockLedgerItemDetail(EMobileTransaction item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.Number);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // The test is written as < 0, but the outcome matches the >= 0 form used elsewhere: -12 is
        // passed as 12, and 0 or 12 pass unchanged. The quantity also goes through
        // roundOff3Decimal with the country code.
        if (item.Quantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Quantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Quantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Same magnitude rule for Amount: -340.25 is passed as 340.25.
        if (item.Amount < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rows for one bill reference: Date, Total Amount, Due Date, Amount Adjusted (blue), Closing
     * Amount (blue). The single signed Amount field feeds two rows, and the sign decides which one
     * shows it.
     */
    private void showBillsReceivableItemDetail1(EMobileBillReferenceDetails item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Negative Amount is treated as the total. Example: -400 shows the rounded 400 here and
        // "0.00" under Amount Adjusted. Amount 150 shows "0.00" here and the rounded 150 below.
        // The literal "0.00" does not pass through roundOff3Decimal.
        if (item.Amount >= 0)
            textView.setText("0.00");
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount Adjusted");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // Complement of the Total Amount row: a non-negative Amount, including 0, is formatted
        // here, and a negative one shows the literal "0.00".
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText("0.00");
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Closing Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // ClosingAmount is shown as a magnitude: -60 is passed as 60.
        if (item.ClosingAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.ClosingAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.ClosingAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showStockAnalysisItemDetail1(EMobileGodownStock item, int CoundryCode) {
    }

    private void showStockAnalysisItemDetail(EMobileStock1 item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Unit");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.UnitName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Group");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.GroupName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Opening Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);

        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.OpeningStock)));

        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Incoming Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.IncomingStock)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Outgoing Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        if (item.OutgoingStock < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.OutgoingStock))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.OutgoingStock)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Closing Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.ClosingStock)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showStockAnalysisItemDetail2(EMobileStock item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showStockStatusItemDetail(EMobileStock item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Unit");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.UnitName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Group");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.GroupName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);

        if (item.ClosingStock < 0) {
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (item.ClosingStock))));
            textView.setTextColor(Color.parseColor("#754C29"));
        } else if (item.ClosingStock == 0) {
            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.ClosingStock));
            textView.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.ClosingStock));
            textView.setTextColor(Color.BLUE);
        }
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showStockStatusItemDetail2(EMobileStock item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Closing Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);

        if (item.ClosingStock < 0) {
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.ClosingStock))));
            textView.setTextColor(Color.parseColor("#754C29"));
        } else if (item.ClosingStock == 0) {
            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.ClosingStock));
            textView.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            textView.setText(Utility.roundOff3Decimal(CoundryCode, item.ClosingStock));
            textView.setTextColor(Color.BLUE);
        }
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Stock");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showStockStatusItemDetail1(EMobileGodownStock item, int CoundryCode) {
    }

    /**
     * Pending order Level1 rows: Price, Total Amount, Pending Quantity, all as magnitudes. The
     * account name is already in the title set by loadData, so it is not repeated here.
     */
    private void showPendingSaleOrdersItemDetail(EMobileOrder item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Price");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Price -25 is passed as 25; a non-negative price is passed unchanged.
        if (item.Price >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Price)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Price))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Amount is shown as a magnitude under the Total Amount label.
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Pending Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Written with < 0: -3 is passed as 3, and 0 or 3 unchanged.
        if (item.PendingQuantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingQuantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingQuantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Pending sale order Level2 rows: Party Name, Reference Number, Date, Total Quantity (blue),
     * Unit, Price, Total Amount, Pending Quantity, Pending Amount, Due Date. Price and both
     * amounts are made non-negative. Total Quantity and Pending Quantity are passed with their
     * signs.
     */
    private void showPendingSaleOrdersItemDetail1(EMobileOrder item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Party Name");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // AccountName is shown as the party, because the title at this level is the ItemName.
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Reference Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.ReferenceNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // Quantity goes to roundOff3Decimal with its sign, so -5 is passed as -5. The Level2
        // purchase-order screen passes the magnitude instead.
        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Quantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Unit");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // UnitName is plain text beside the quantity rows, placed after Total Quantity.
        textView.setText(item.UnitName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Price");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Price magnitude: -18.5 is passed as 18.5.
        if (item.Price >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Price)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Price))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Amount magnitude under Total Amount.
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Pending Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // PendingQuantity is passed with its sign, without the < 0 branch used in the Level1 and
        // purchase screens.
        textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingQuantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Pending Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // PendingAmount magnitude: -900 is passed as 900.
        if (item.PendingAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // DueDateString closes the table as stored text.
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rows for a single order transaction (levels other than Level1/Level2): Type Name, Date,
     * Total Quantity (blue), Due Date, Adjust Quantity, Narration. Both quantities are shown as
     * magnitudes.
     */
    private void showPendingSaleOrdersItemDetail2(EMobileOrderEx item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Type Name");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // TypeName is shown as a row here as well as in the title set by loadData.
        textView.setText(item.TypeName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // Quantity -7 is passed as 7; 0 and positive values pass unchanged.
        if (item.Quantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Quantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Quantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Adjust Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // AdjustQuantity follows the same magnitude rule: -2 becomes 2.
        if (item.AdjustQuantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.AdjustQuantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.AdjustQuantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Narration");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Narration is shown as stored and closes the table.
        textView.setText(item.Narration);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Purchase order Level1 rows: Price, Total Amount, Pending Quantity, all as magnitudes. It is
     * row for row the same as the sale-order Level1 method and is reached from Type 55.
     */
    private void showPendingPurchaseOrdersItemDetail(EMobileOrder item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Price");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Price magnitude: -40 is passed as 40.
        if (item.Price >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Price)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Price))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Amount magnitude under Total Amount.
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Pending Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // PendingQuantity magnitude: -6 is passed as 6.
        if (item.PendingQuantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingQuantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingQuantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Purchase order Level2 rows: Party Name, Reference Number, Date, Total Quantity (blue), Unit,
     * Price, Total Amount, Pending Quantity, Pending Amount, Due Date. The order is the same as
     * the sale-order Level2 screen, but every numeric row here is made non-negative.
     */
    private void showPendingPurchaseOrdersItemDetail1(EMobileOrder item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Party Name");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // AccountName is shown as the party, since the title at this level is the ItemName.
        textView.setText(item.AccountName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Reference Number");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.ReferenceNumber);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // Quantity magnitude: -10 is passed as 10. The sale-order Level2 method passes the signed
        // value instead.
        if (item.Quantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Quantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Quantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Unit");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.UnitName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Price");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Price magnitude, formatted with the country code.
        if (item.Price >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Price)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Price))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Amount magnitude under Total Amount.
        if (item.Amount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Amount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Amount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Pending Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // PendingQuantity magnitude: -4 is passed as 4.
        if (item.PendingQuantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingQuantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingQuantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Pending Amount");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // PendingAmount magnitude: -120 is passed as 120.
        if (item.PendingAmount >= 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.PendingAmount)));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.PendingAmount))));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // DueDateString closes the table as stored text.
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Purchase order transaction rows for levels other than Level1/Level2: Type Name, Date, Total
     * Quantity (blue), Due Date, Adjust Quantity, Narration. It matches the sale-order version row
     * for row and is reached from Type 55.
     */
    private void showPendingPurchaseOrdersItemDetail2(EMobileOrderEx item, int CoundryCode) {
        TableRow tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Type Name");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.TypeName);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Total Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLUE);
        // Quantity magnitude: -9 is passed as 9; 0 passes unchanged.
        if (item.Quantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.Quantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.Quantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Due Date");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        textView.setText(item.DueDateString);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Adjust Quantity");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // AdjustQuantity magnitude: -1.5 is passed as 1.5.
        if (item.AdjustQuantity < 0)
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, (-1 * item.AdjustQuantity))));
        else
            textView.setText(String.valueOf(Utility.roundOff3Decimal(CoundryCode, item.AdjustQuantity)));
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableRow = new TableRow(this);

        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setPadding(5, 10, 5, 10);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText("Narration");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.GRAY);
        textView.setText(" : ");
        tableRow.addView(textView);

        textView = new TextView(this);
        textView.setTextColor(Color.BLACK);
        // Narration is the last row this screen adds, shown as stored.
        textView.setText(item.Narration);
        tableRow.addView(textView);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
