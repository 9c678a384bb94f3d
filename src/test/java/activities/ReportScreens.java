package activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import aloof.peddle.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import entities.EKeyValuePair;

import java.io.File;
import java.util.Calendar;

import org.robolectric.Robolectric;

import testkit.TestApp;

/** The user's steps on the report screens, shared by the report tests. */
final class ReportScreens {
    private ReportScreens() {
    }

    /** Taps the tile of that label on MenuAccountingActivity's Report tab; the screen it opens. */
    static Activity openReport(String label) {
        MenuAccountingActivity menu = Robolectric.buildActivity(MenuAccountingActivity.class).setup().get();
        ((TabHost) menu.findViewById(R.id.tabHost)).setCurrentTab(2);
        GridView grid = menu.findViewById(R.id.gridViewReportMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (label.equals(((EKeyValuePair) grid.getAdapter().getItem(i)).Key))
                grid.performItemClick(null, i, i);
        return start(TestApp.nextStarted(menu));
    }

    static Activity start(Intent intent) {
        assertNotNull("no screen opened: " + TestApp.lastMessage(), intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the drop-down entry whose field has that value. */
    static void choose(Activity screen, int id, String field, Object value) {
        DropDownListEx list = screen.findViewById(id);
        int index = list.getItemIndex(field, value);
        assertTrue(field + " " + value + " not offered", index >= 0);
        list.setSelectedItem(index);
    }

    /** From the given number of days back to today. */
    static void dates(Activity screen, int daysBack) throws Exception {
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -daysBack);
        ((DateTimePickerEx) screen.findViewById(R.id.dtpFromDate)).setDate(from.getTime());
        ((DateTimePickerEx) screen.findViewById(R.id.dtpToDate)).setDate(Calendar.getInstance().getTime());
    }

    /** Generate; the Data screen it opens. */
    static Activity generate(Activity filter) {
        TestApp.click(filter, R.id.btnGenerateReport);
        return start(TestApp.nextStarted(filter));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    static int rows(Activity screen, int listId) {
        return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
    }

    /** The texts of a list row as the list shows them, joined by '|'. */
    static String row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Every text the screen shows, joined by '|'. */
    static String texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** A plain tap on a row; the screen it opened, if any. */
    static Intent tap(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        list.performItemClick(null, position, position);
        TestApp.idle();
        return TestApp.nextStarted(screen);
    }

    /** A long press on a row; the screen it opened, if any. */
    static Intent longPress(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        TestApp.idle();
        return TestApp.nextStarted(screen);
    }

    /** The text of a PDF shared through the FileProvider (paths: external storage as "reports"). */
    static String pdfText(Uri uri) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/reports/".length()));
        PdfReader reader = new PdfReader(file.getPath());
        StringBuilder sb = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            sb.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return sb.toString();
    }
}
