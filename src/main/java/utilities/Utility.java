/*
 * Static helpers for an Android app, covering date strings, device and network queries, clipboard
 * and keyboard access, text and image files, number formatting and ListView sizing. Every date
 * helper builds a fresh SimpleDateFormat from one of the pattern fields below plus the fixed
 * English locale, so a string produced by one helper parses with the matching converter or
 * validator. File writers create missing parent directories first, and readers close their streams
 * in a finally block even when reading fails.
 */
package utilities;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utility {
    /**
     * Shared date pattern, e.g. "Mar 07, 2021"; MMM needs English month abbreviations, which
     * getDefaultLocale guarantees.
     */
    public static String dateFormat  = "MMM dd, yyyy";
	private static String dateTimeFormat = "MMM dd, yyyy HH:mm:ss";
	private static String dateTimeFull   = "EEEE MMM dd, yyyy HH:mm:ss";
    private static String timeFormat = "HH:mm:ss";

    // Moves the given day and month into the current year, or the previous year if that month is still ahead
    public static String getCurrentFinYear (String ApptDate) throws ParseException{
        // An empty string short-circuits to an empty result rather than reaching the parser.
        if (ApptDate.isEmpty()) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
        Date date = sdf.parse(ApptDate);
        Calendar c = Calendar.getInstance();
        int cyr = c.get(Calendar.YEAR),cmm = c.get(Calendar.MONTH);
        c.setTime(date);
        int rmm = c.get(Calendar.MONTH),rdd = c.get(Calendar.DAY_OF_MONTH);
        // Example: when the current month is March (2) and the input is "Jun 15, 2020" (month 5),
        // cmm is less than rmm, so the result is Jun 15 of last year; input in January lands in
        // the current year.
        if (cmm < rmm) cyr--;
        c.set(Calendar.DATE,rdd);
        c.set(Calendar.MONTH,rmm);
        c.set(Calendar.YEAR,cyr);
        return sdf.format(c.getTime());
    }

    public static String getDefaultDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 30);
        // month index 12 rolls over into January of the following year
        c.set(Calendar.MONTH, 12);
        c.set(Calendar.YEAR, 1900);
        return sdf.format(c.getTime());
    }

	public static Date  getDefaultDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DATE, 30);
		// month index 12 rolls over into January of the following year
		c.set(Calendar.MONTH, 12);
		c.set(Calendar.YEAR, 1900);
		return  c.getTime();
	}

     public static String getDeviceId(Context context) {
 		// Uppercasing keeps the id's letters consistent wherever it is compared or stored.
 		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).toUpperCase(); 
 	}

    public static boolean checkNetworkStatus(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final android.net.NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null NetworkInfo for either transport counts as not connected, so the method returns
        // true only if Wi-Fi or mobile reports a live connection.
        boolean wifiConnected = wifi != null && wifi.isConnected();
        boolean mobileConnected = mobile != null && mobile.isConnected();
        return  wifiConnected || mobileConnected;
    }

    public static void hideKeyboard (Context context, View view) {
        (((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context ctx, String text) {
        // Below API 11 only the text-based clipboard exists; from 11 on, the text goes in as a
        // labelled plain-text ClipData.
        if(Build.VERSION.SDK_INT < 11)
            (((ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE))).setText(text);
        else
            (((android.content.ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE))).setPrimaryClip(ClipData.newPlainText("Example.App.Clip",text));
  	}

	public static String readFileFromAsset(Context context, String assetName, boolean lineWithSeparator) throws IOException {
		StringBuilder buf=new StringBuilder();
		InputStream json=null;
		InputStreamReader isr=null;
		BufferedReader br=null;

		try{
			json=context.getResources().getAssets().open(assetName);
			isr=new InputStreamReader(json);
			br=new BufferedReader(isr);

			String str;
			// With the flag set, every line, including the last, gets a trailing newline; without
			// it, lines are joined with nothing between, so "a\nb" becomes "ab".
			if (lineWithSeparator)
				while ((str=br.readLine()) != null) {
					buf.append(str + "\n");
				}
			else
				while ((str=br.readLine()) != null) {
					buf.append(str);
				}
		} finally {
			// Closed outermost first; readers and streams decode with the platform default
			// charset.
			if(br!=null)br.close();
			if(isr!=null)isr.close();
			if(json!=null)json.close();
		}

		return buf.toString();
	}

	public static String readFile(String filename, boolean lineWithSeparator) throws IOException {
		StringBuilder buf=new StringBuilder();
		BufferedReader br=null;
		FileInputStream in=null;

		try{
			in  = new FileInputStream(filename);
			br=new BufferedReader(new InputStreamReader(in));
			String str;
			if (lineWithSeparator)
				while ((str=br.readLine()) != null) {
					buf.append(str + "\n");
				}
			else
				while ((str=br.readLine()) != null) {
					buf.append(str);
				}
		} finally {
			if(br!=null)br.close();
			if(in!=null)in.close();
		}

		return buf.toString();
	}

    public static void writeFile(String filename,String text) throws IOException
    {
        // Any existing file is overwritten, and the text is encoded with the platform default
        // charset.
        File file = new File(filename);

        File parent =file.getParentFile();
        // A bare file name has no parent, so this receives null, which ensureDirectory ignores.
        ensureDirectory(parent);

        FileOutputStream out=null;
        try{
            out = new FileOutputStream(file);
            out.write(text.getBytes());
        }
        finally{
            if(out!=null)out.close();
        }
    }

	public static void deleteFile(String filename) throws IOException
	{
		File file = new File(filename);
		// A path that does not exist is silently skipped.
		if (file.exists()) file.delete();
	}

	public static List<String> listFiles (String path) {
		List<String> files = new ArrayList<String>();
		File[] listFiles = new File(path).listFiles();
		// File.listFiles returns null when the path is not a readable directory, and that case
		// yields an empty list; entries are bare names, not full paths.
		int count = listFiles==null ?0 : listFiles.length;
		for (int i=0; i<count; i++)
			files.add(listFiles[i].getName());

		return files;
	}

	public static void ensureDirectory(String dirpath)
    {
        ensureDirectory(new File(dirpath));
    }

    public static void ensureDirectory(File dir)
    {
        if(dir!=null && !dir.exists()){
            // mkdirs also creates every missing intermediate directory.
            dir.mkdirs();
        }
    }

    public static Locale getDefaultLocale()
    {
        // Fixing the locale keeps month and weekday names English, so formatting and parsing agree
        // whatever the device language.
        return Locale.ENGLISH;
    }

    public static String getCurrentTime() throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, getDefaultLocale());
        return sdf.format(Calendar.getInstance().getTime());
    }

    public static String getCurrentDate() throws ParseException
    {
        return getCurrentDate(false);
    }

    public static String DateAdd(int days) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
        Calendar c = Calendar.getInstance();
        // Negative values move backwards; month and year boundaries roll over through Calendar.
        c.add(Calendar.DATE, days);
        return sdf.format(c.getTime());
    }

    public static String getWeekStartDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
        Calendar c = Calendar.getInstance();
        // Steps back one day at a time, at most six steps; on a Sunday today is returned.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            c.add(Calendar.DATE, -1);
        return sdf.format(c.getTime());
    }

    public static String getMonthStartDate(int month)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
        Calendar c = Calendar.getInstance();
        // The offset is relative to the current month and Calendar normalises overflow, e.g.
        // November (10) with month 3 gives index 13, February of next year.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+month, 1);
        return sdf.format(c.getTime());
    }

    public static String getMonthEndDate(int month)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+month, 1);
        // Adds the month's length minus one to the 1st; for February 2024 that is 29 - 1 = 28
        // days, landing on Feb 29.
        c.add(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
        return sdf.format(c.getTime());
    }

	public static String getQtrStartDate () {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getDefaultLocale());
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Position of the current month inside its calendar quarter; August (7) gives 1, so the
		// result is July 1.
		int month = c.get(Calendar.MONTH) % 3;
		c.set(year, c.get(Calendar.MONTH)-month, 1);
		return sdf.format(c.getTime());
	}

    public static String getCurrentDate(boolean includeTime) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(includeTime ? dateTimeFormat: dateFormat, getDefaultLocale());
        return sdf.format(Calendar.getInstance().getTime());
    }
	
	public static String getCurrentDateFull() throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFull, getDefaultLocale());
        return sdf.format(Calendar.getInstance().getTime());
    }

    public static Date convertStringToDate(String dateStr) throws ParseException
    {
        return convertStringToDate(dateStr, false);
    }

    public static Date convertStringToDate(String dateStr, boolean includeTime) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(includeTime ? dateTimeFormat: dateFormat, getDefaultLocale());
        return sdf.parse(dateStr);
    }

    public static String convertDateToString(Date date) throws ParseException
    {
        return convertDateToString(date, false);
    }

    public static Date convertStringToTime(String timeStr) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, getDefaultLocale());
        return sdf.parse(timeStr);
    }

    public static String convertDateToTime(Date date) throws ParseException
    {
        return new SimpleDateFormat(timeFormat, getDefaultLocale()).format(date);
    }

    public static String convertDateToString (Date date, boolean includeTime) throws ParseException
    {
        return new SimpleDateFormat(includeTime ? dateTimeFormat : dateFormat, getDefaultLocale()).format(date);
    }

    public static boolean validateTime(String strTime)
    {
        Date time = null;
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat(timeFormat, getDefaultLocale());
            time = sdf.parse(strTime);
            // Reformatting and comparing rejects input the lenient parser accepts: "25:00:00"
            // parses to 01:00:00 and "9:05:00" reformats as "09:05:00", so both fail.
            if (strTime.equals(sdf.format(time))==false)
                time = null;
        } catch (ParseException e) {
            // A parse failure leaves time null, so the method returns false.
            e.printStackTrace();
        }
 
    	return time!=null;
    }

    public static boolean validateDate(String strDate)
    {
        return validateDate(strDate, false);
    }

    public static boolean validateDate(String strDate, boolean includeTime)
    {
        Date date = null;
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat(includeTime ? dateTimeFormat :dateFormat, getDefaultLocale());
            date = sdf.parse(strDate);
            // Same round-trip check as validateTime, so day and month need exact padding, e.g.
            // "Jan 5, 2020" fails against "Jan 05, 2020".
            if (strDate.equals(sdf.format(date))==false)
                date = null;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        String year = "";
        if(date!=null){
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            year = String.valueOf(c.get(Calendar.YEAR));
        }
    	// Years beyond four digits pass the round trip but are still refused here, e.g. "Jan 05,
    	// 12345" gives a five-character year.
    	return date!=null && year.length()==4;
    }

    public static String roundOffDecimals(int style, int precision, double number){
        // Builds precision - 1 zeros followed by one optional digit, so precision 3 gives "00#":
        // at least two and at most three fraction digits.
        StringBuffer sbuf  = new StringBuffer(precision);
        if (precision > 0)
            for (int i=1; i<=precision-1; i++) sbuf.append(0);
        DecimalFormat decFormat =  style ==1 ? new java.text.DecimalFormat("#,##,##0."+ sbuf + "#"):
                new java.text.DecimalFormat("#,###,##0." + sbuf + "#");
        // DecimalFormat rounds half-even by default; with precision 2, 1234.5 formats as
        // "1,234.5".
        return decFormat.format(number);
    }

    public static String roundOff3Decimal(int style, double number){
        // Always two to three fraction digits: 2.5 gives "2.50", 2.3456 gives "2.346".
        DecimalFormat decFormat =  style ==1 ? new java.text.DecimalFormat("#,##,##0.00#"):new java.text.DecimalFormat("#,###,##0.00#");
        return decFormat.format(number);
    }

    public static String roundOff3Decimal (double number) {
        // Same fraction rule without grouping separators.
        return new java.text.DecimalFormat("#0.00#").format(number);
    }

    public static String roundOff6Decimal(int style, double number) {
        // Two to six fraction digits, so 0.1234567 gives "0.123457".
        DecimalFormat decFormat =  style ==1 ? new java.text.DecimalFormat("#,##,##0.00####"):new java.text.DecimalFormat("#,###,##0.00####");
        return decFormat.format(number);
    }

    public static String roundOff6Decimal(double number) {
        return new java.text.DecimalFormat("#0.00####").format(number);
    }

    public static String getUniqueVoucherNumber(long deviceId) throws ParseException{
        Date dt = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss", getDefaultLocale());
        // Concatenates the id with a 14-digit timestamp; two calls within the same second for the
        // same id return the same string.
        return  String.valueOf(deviceId) + sdf.format(dt);
    }

    public static String stringOfSize(int size, char c) {
        // A negative size throws NegativeArraySizeException.
        char[] spaces = new char[size];
        Arrays.fill(spaces, c);
        return new String(spaces);
    }

    private static Bitmap loadImage(String filename) throws IOException {
        return loadImage(new File(filename));
    }

    private static Bitmap loadImage(File file) throws IOException {
        FileInputStream fi=null;
        try{
            fi = new FileInputStream(file);
            // decodeStream returns null for data it cannot decode, which the imageToString
            // overloads then dereference.
            return BitmapFactory.decodeStream(fi);
        }finally{
            if(fi!=null)fi.close();
        }
    }

    public static String imageToString(String filename) throws IOException {
            return imageToString(loadImage(filename));
    }

    public static String imageToString(File file) throws IOException{
            return imageToString(loadImage(file));
    }

    public static String imageToString(Bitmap bitmap){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; the result round-trips
            // through stringToImage.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] img = stream.toByteArray();
            // Base64.DEFAULT inserts line breaks into long output, and decoding with the same flag
            // accepts them.
            return Base64.encodeToString(img, Base64.DEFAULT);
    }

    public static Bitmap stringToImage(String imgStr) throws IOException{
            byte[] img = Base64.decode(imgStr, Base64.DEFAULT);
            // decodeByteArray returns null if the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    // Sizes the list to the first numberOfItems rows plus room for two more rows
    public static void setListViewMaxHeightBeforeScrolling(ListView listView, int numberOfItems) {
		ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) return;
	 
	    int totalHeight = 0, measuredHeight = 0;
	    View listItem = null;
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    for (int i = 0; i < numberOfItems; i++) {
	        // Passing the previous row back as the recycled view lets the adapter reuse a single
	        // view for measuring.
	        listItem = listAdapter.getView(i, listItem, listView);
	        if (i == 0)
	            listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			measuredHeight = listItem.getMeasuredHeight();
	        totalHeight += measuredHeight;
	    }
	 
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // The last measured row's height stands in for the two extra rows; example: three 40px
	    // rows with 1px dividers give 120 + 80 + 3 = 203.
	    params.height = totalHeight+measuredHeight*2 + (listView.getDividerHeight() * (numberOfItems));
	    listView.setLayoutParams(params);
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) return;
	 
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    int totalHeight = 0;
	    View item = null;
	    // Every row the adapter holds is measured, so the list grows to show them all with no
	    // scrolling.
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        item = listAdapter.getView(i, item, listView);
	        if (i == 0)
	            item.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        item.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += item.getMeasuredHeightAndState();
	    }
	 
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // One divider is counted per row; an empty adapter gives a height of zero.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
	    listView.setLayoutParams(params);
	}

    public static double parseDouble(CharSequence strValue) {
        return  parseDouble(strValue.toString());
    }

    public static double parseDouble (String strValue){
        double value = 0;
        try {
            // Commas are stripped as thousands separators, so "1,234.5" parses as 1234.5.
            value = strValue.contains(",") ? Double.parseDouble(strValue.replace(",", ""))
                    : Double.parseDouble(strValue);
        }catch (Exception ignored){}
        return value;
    }

    public static boolean isNumber (CharSequence strValue) {
        return isNumber(strValue.toString());
    }

    public static boolean isNumber (String strValue){
        boolean isNumber = false;
        try{
            // Uses the same comma stripping as parseDouble, so the two agree on what counts as a
            // number; null returns false.
            Double.parseDouble(strValue.replace(",", ""));
            isNumber = true;
        }catch(Exception ignored){}
        return isNumber;
    }

    public static String getLeftPaddedString (String str,int width){
        // The width serves as both minimum width and precision, so text is right-aligned and also
        // cut: "abc" at 5 gives "  abc", "abcdefg" gives "abcde".
        return String.format("%" + width + "." + width + "s", str);
    }

    public static String getRightPaddedString (String str,int width){
        // The minus flag left-aligns, so "abc" at 5 gives "abc  "; longer text is cut to the width
        // as well.
        return String.format("%-" + width + "." + width + "s", str);
    }

}
