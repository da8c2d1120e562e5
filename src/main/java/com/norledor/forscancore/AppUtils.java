/*
 * Stateless static helpers for the app: a seven-color palette and an axis-step calculator for
 * graphs, a parser that turns %%-tagged strings into styled and clickable text, share intents that
 * expose files through a FileProvider, a runtime storage permission request, and file utilities
 * that copy bundled assets into a data directory. The methods share no state. What persists
 * between calls is the files on disk and the default shared preferences, where the share methods
 * look up the FileProvider authority. syncResourceData builds on copyAsset and clearDirectory,
 * using a number stored in dbid.txt to decide whether the copied data is current.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

public class AppUtils {

    /**
     * Result of computeAxisScale. All fields stay zero except status when no scale could be
     * computed.
     */
    public static class AxisScale {
        public int status;           // calculation result
        public double step;
        public double count;         // number of steps
        /**
         * How far count falls outside [minCount, maxCount]. It is 0 when a candidate landed inside
         * the range.
         */
        public double penalty;
        /**
         * floor(log10(max - min)), the decimal order of the range. The base step is 10 to the
         * power exponent - 1.
         */
        public double exponent;
    }

    public static int colorForIndex(int index) {
        // Cycles through a palette of seven ARGB colors
        switch (index % 7) {
            case 0: return 0xFFFF3B30;
            case 1: return 0xFF87FC70;
            case 2: return 0xFF33B5E5;
            case 3: return 0xFFFFDB4C;
            case 4: return 0xFFEF4DB6;
            case 5: return 0xFF55EFCB;
            // A negative index gives a remainder from -1 to -6 and therefore also lands here.
            default: return 0xFFFF9500;
        }
    }

    // Computes graph axis scale for a range of values,
    // aiming for a step count in range [minCount .. maxCount].
    public static AxisScale computeAxisScale(double min, double max, double minCount, double maxCount, boolean scaleRounding) {
        AxisScale result = new AxisScale();
        // Example: min 0, max 37, counts 4..8 gives exponent 1 and base step 1. The divisors 20,
        // 10 and 5 give counts 1, 3 and 7. Divisor 4 gives 9, which exceeds 8 and stops the loop,
        // so count is 7. The step becomes ceil(37/7) = 6 and status becomes 1.
        result.status = -1;

        // An empty value range or an empty count range cannot be divided, so -1 is returned at
        // once.
        if (min == max || maxCount == minCount)
            return result;

        // Candidate multiples of the base step, from coarsest to finest. Each one yields a larger
        // step count than the one before it.
        final byte[] stBase  = new byte []{20, 10, 5, 4, 2, 1};
        result.exponent      = Math.floor(Math.log10(max - min));
        double step = Math.pow(10, result.exponent - 1);

        // The range is widened outward to whole base steps, so stepsTotal is always a whole
        // number.
        double beg = Math.floor(min/step)*step;
        double end = Math.ceil(max/step)*step;
        double stepsTotal = (end - beg)/step;                 // total number of steps

        // 1. check if we can fit range with exact steps
        result.count   = 0;
        result.penalty = 1000;
        // The last divisor whose count reaches minCount wins with penalty 0. Otherwise the count
        // closest to the range is kept. The first count above maxCount ends the search, and it is
        // only taken if it is nearer than every earlier miss.
        for (byte it : stBase) {
            double stCount = Math.floor(stepsTotal/it);
            if (stCount > maxCount) {
                double p = stCount - maxCount;
                if (p < result.penalty) {
                    result.count   = stCount;
                    result.penalty = p;
                }
                break;
            }
            if (stCount < minCount) {
                double p = minCount - stCount;
                if (p < result.penalty) {
                    result.count   = stCount;
                    result.penalty = p;
                }
            }
            if (stCount >= minCount) {
                result.count   = stCount;
                result.penalty = 0;
            }
        }

        // 2. calculate new step
        result.step = Math.ceil((end - beg)/result.count/step)*step;

        // 3. more rounding
        if (scaleRounding && result.count*result.step < end) {
            // With rounding on, one extra step is added when count*step still falls short of end,
            // so the top value is covered.
            ++result.count;
        }

        result.status = 1;
        return result;
    }

    static public CharSequence buildStyledText(final String html, int clr) {
        // Parses tagged input to a SpannableString.
        // Tags are expected in the following format:
        // %%h(the Text)(000001AA)
        // Only 'h' tags with a positive id become hyperlinks,
        // which call callTip() with that id as parameter.
        int begTagPos = 0, endTagPos = 0, prev = 0;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        final String beg = "%%";
        int s = html.indexOf(beg);
        long id = 0;
        int origin = 0;
        String toAdd;
        // prev marks the start of input not yet appended. origin marks where that plain text
        // starts in ssb, so the colour span for clr can be placed over it.
        while (s > -1) {
            // A tag needs exactly one marker character between %% and the opening parenthesis. Any
            // other %% is passed over as plain text.
            if (s + beg.length() + 1 < html.length() && html.charAt(s + beg.length() + 1) == '(') {
                boolean hFound = (html.charAt(s + beg.length()) == 'h');
                begTagPos = s;
                // par is the ")(" between the visible text and the hex id, and endTagPos is the
                // ")" that closes the id.
                int par = html.indexOf(")(", s + beg.length() + 1);
                if (par >= 0) {
                    endTagPos = html.indexOf(")", par + 2);
                }
                else {
                    endTagPos = -1;
                }
                // Example: for "Go %%h(here)(1A) now", par is 11 and endTagPos is 15, so the id is
                // 0x1A = 26. "here" becomes a link, and " now" is appended after the loop. An
                // empty id "()" leaves id at 0.
                if (endTagPos - par > 2) {
                    id = Long.parseLong(html.substring(par + 2, endTagPos), 16);
                }
                else {
                    id = 0;
                }
                ssb.append(html.substring(prev, begTagPos));
                // Only the plain text between the previous tag and this one gets the caller's
                // colour. A clr of 0 means no colouring.
                if (clr != 0 && begTagPos - prev > 0) {
                    ssb.setSpan(new ForegroundColorSpan(clr), origin, origin + begTagPos - prev, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A tag is only rendered when both the separator and the closing parenthesis were
                // found.
                if (endTagPos >= 0 && par >= 0) {
                    toAdd = html.substring(begTagPos + beg.length() + 2, par);
                    int offset = ssb.length();
                    ssb.append(toAdd);
                    // Set ClickableSpan or any other markup for the current range
                    if (hFound && id > 0 && FSBaseActivity.getInstance() != null) {
                        // The id is copied into a final local so the anonymous span can capture it
                        // for the click.
                        final long tipId = id;
                        ClickableSpan clicker = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                FSBaseActivity.getInstance().callTip(tipId);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setColor(0xFF34AADC);
                                ds.setUnderlineText(true);
                            }
                        };
                        ssb.setSpan(clicker, offset, offset + toAdd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // plain highlight when no valid tip link
                        ssb.setSpan(new ForegroundColorSpan(0xFFFFAA00), offset, offset + toAdd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Parsing resumes just after the tag's closing parenthesis, so the id text
                    // never shows.
                    prev = endTagPos + 1;
                }
                else {
                    // For an unterminated tag, only "%%x(" is dropped. The rest of the tag stays
                    // in the output as plain text.
                    begTagPos += (beg.length() + 2);
                    prev = begTagPos;
                }
            }
            else {
                // origin is not updated here because nothing was appended.
                s = html.indexOf(beg, s + beg.length() + 1);
                continue;
            }
            origin = ssb.length();
            s = html.indexOf(beg, prev);
        }
        // The tail after the last tag, or the whole input when it has no tags, is appended and
        // coloured the same way.
        toAdd = html.substring(prev);
        ssb.append(toAdd);
        if (!toAdd.isEmpty() && clr != 0) {
            ssb.setSpan(new ForegroundColorSpan(clr), origin, origin + toAdd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    static public void shareFile(Context cx, String[] to, String subj, String txt, String filePath) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
            // Reads the FileProvider authority from preferences and falls back to a built-in
            // default. getUriForFile only accepts files under a path that this provider exposes.
            String fp = sp.getString("fileprovider_preference", "com.norledor.forscanlite.fileprovider");

            final Intent email = new Intent(android.content.Intent.ACTION_SEND);
            email.setType("application/octet-stream");
            email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            if (filePath != null && !filePath.isEmpty()) {
                File fileIn = new File(filePath);
                // Makes the file readable by everyone, not just the owner.
                fileIn.setReadable(true, false);
                Uri u = FileProvider.getUriForFile(cx, fp, fileIn);
                // The chooser's final target is not known in advance, so read access to the URI
                // goes to every activity that can handle the send intent.
                List<ResolveInfo> resInfoList = cx.getPackageManager().queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resInfo : resInfoList) {
                    String packageName = resInfo.activityInfo.packageName;
                    cx.grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                email.putExtra(android.content.Intent.EXTRA_STREAM, u);
                email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (subj != null && !subj.isEmpty())
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
            if (txt != null && !txt.isEmpty())
                email.putExtra(android.content.Intent.EXTRA_TEXT, txt);

            // call email activity
            cx.startActivity(Intent.createChooser(email, cx.getString(AppResources.StringIds.label_send_files)));
        }
        catch (Exception e) {
        }
    }

    static public void shareFiles(Context cx, String[] to, String subj, String txt, ArrayList<String> filePaths) {
        // Unlike shareFile, the preference read happens before the try block.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
        String fp = sp.getString("fileprovider_preference", "com.norledor.forscanlite.fileprovider");

        try {
            final Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            email.setType("application/octet-stream");
            email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            if (filePaths != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (String iter : filePaths) {
                    File fileIn = new File(iter);
                    fileIn.setReadable(true, false);
                    Uri u = FileProvider.getUriForFile(cx, fp, fileIn);
                    // The same intent is resolved again for each file, and every handler gets read
                    // access to every URI.
                    List<ResolveInfo> resInfoList = cx.getPackageManager().queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resInfo : resInfoList) {
                        String packageName = resInfo.activityInfo.packageName;
                        cx.grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    uris.add(u);
                }
                email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (subj != null && !subj.isEmpty())
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
            if (txt != null && !txt.isEmpty())
                email.putExtra(android.content.Intent.EXTRA_TEXT, txt);

            // call email activity
            cx.startActivity(Intent.createChooser(email, cx.getString(AppResources.StringIds.label_send_files)));
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns true when the permission is already held or the API level is below 23. Otherwise it
     * starts an asynchronous request through the fragment and returns false. The outcome then
     * arrives in the fragment's permission callback tagged with reqCode.
     */
    public static boolean requestStoragePermission(Activity act, Fragment frag, String permission, int reqCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
                frag.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Streams an asset to toPath in 2 KB chunks, overwriting any existing file. It returns false,
     * after printing the stack trace, when opening, reading or writing fails.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            OutputStream out = new FileOutputStream(toPath);
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } 
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Keeps destDir/data in step with the assets under assetPath and returns whether that data dir
     * is usable. When the number in the assets' dbid.txt matches the copied one, it only makes
     * sure the resources-<r>.bin file exists. Otherwise it empties the directory and copies
     * everything again.
     */
    public static boolean syncResourceData(AssetManager am, String assetPath, String destDir, String r) {

        String srcMain = assetPath + "/dbid.txt";
        String dstMain = destDir + "/data/";
        String dst     = dstMain + "resources-" + r + ".bin";

        long src = 0;
        try {
            // Only a number at the start of dbid.txt counts. A missing or unreadable file leaves
            // src at 0.
            Scanner s = new Scanner(am.open(srcMain));
            if (s.hasNextLong())
                src = s.nextLong();
            s.close();
        }
        catch (Exception e) {
            src = 0;
        }

        // Without a valid asset id there is nothing to compare against, so no copy takes place.
        if (src == 0)
            return false;

        long dest = 0;
        File dstFile = new File(dstMain + "dbid.txt");
        try {
            Scanner s = new Scanner(dstFile);
            if (s.hasNextLong()) {
                dest = s.nextLong();
            }
            s.close();
        }
        catch (Exception e) {
            dest = 0;
        }

        // A missing destination dbid.txt gives 0, which never equals a valid src, so a fresh
        // install always copies everything.
        if (dest == src) {
            File dstRes = new File(dst);
            if (!dstRes.exists())
                copyAsset(am, assetPath + "/resources-" + r + ".bin", dst);
            return true;
        }

        // mkdir creates only the last level, so destDir must already exist.
        File f = new File(dstMain);
        if (!f.exists()) {
            boolean res = f.mkdir();
            if (!res)
                return res;
        }
        else
            clearDirectory(dstMain);

        try {
            String[] fileNames = am.list(assetPath);
            for (String it : fileNames) {
                // Copies every asset except resource bins for other values of r. For example, with
                // r "en", resources-en.bin and dbid.txt are copied but resources-de.bin is not.
                // The copied dbid.txt makes the next call take the fast path.
                if (!it.startsWith("resources") || it.compareTo("resources-" + r + ".bin") == 0) {
                    if (!copyAsset(am, assetPath + "/" + it, dstMain + it)) {
                        // without the whole set, the next call must copy everything again
                        clearDirectory(dstMain);
                        return false;
                    }
                }
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }
    
    /**
     * Creates just the last path level if missing, then makes the directory readable and
     * searchable by everyone. The results of those permission changes are not checked.
     */
    public static boolean ensureDirectory(String path) {
        File f = new File(path);
        if (!f.exists()) {
            boolean res = f.mkdir();
            if (!res)
                return res;
        }
        f.setReadable(true, false);
        f.setExecutable(true, false);
        return true;
    }

    /**
     * Same chunked copy as copyAsset, but the source is a file on disk.
     */
    public static boolean copyFile(String fromPath, String toPath) {
        try {
            InputStream in = new FileInputStream(new File(fromPath));
            new File(toPath).createNewFile();
            OutputStream out = new FileOutputStream(toPath);
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } 
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Matching is exact and case-sensitive, so "True" returns def. str must not be null.
     */
    public static boolean parseBoolean(String str, boolean def) {
        if (str.equals("true")) return true;
        if (str.equals("false")) return false;
        return def;
    }
    
    /**
     * Returns bare file names, not paths, ordered by last-modified time ascending.
     */
    public static ArrayList<String> listFilesWithSuffix(String path, String suffix) {
        File f = new File(path);
        
        ArrayList<String> res = new ArrayList<>();
        // listFiles returns null when path is not a readable directory, which yields an empty
        // list.
        File files[] = f.listFiles();
        if (files != null) {
            // oldest files first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
            for (File file : files) {
                // Subdirectories are skipped even when their names end with the suffix. The suffix
                // match is case-sensitive.
                if (!file.isDirectory()) {
                    if (file.getName().endsWith(suffix))
                        res.add(file.getName());
                }
            }
        }
        return res;
    }
    
    public static void makeReadableExecutable(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.setReadable(true, false);
            f.setExecutable(true, false);      
        }
    }
    
    /**
     * Not recursive: File.delete fails on a non-empty subdirectory, so such entries remain. A path
     * that is not a directory is left alone.
     */
    public static void clearDirectory(String path) {
        File f = new File(path);
        if (f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                new File(f, children[i]).delete();
            }
        }
    }
}
