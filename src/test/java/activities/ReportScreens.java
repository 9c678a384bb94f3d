package activities;


import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import aloof.peddle.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import controls.DateTimePickerEx;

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
        return TestApp.start(TestApp.tile(menu, label, R.id.gridViewReportMenu));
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
        return TestApp.start(TestApp.nextStarted(filter));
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
        TestApp.tapRow(screen, listId, position);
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
