/*
 * Entry gate that runs before the main screens. If the license flag is stored, onCreate resolves
 * any playlist handed in: a URL found in shared text, or the intent's data URI turned into a URL,
 * a local path or a cached copy. It then forwards an opened report and starts StartupTask on a
 * background thread with the saved device values. Without the flag, it shows a non-cancelable
 * license dialog instead. checkForUpdate shows a stored update prompt or goes straight to
 * openMainScreen, which picks the next activity and finishes this one.
 */
package net.cyravio.free.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.heartbeatinfo.NewerApis;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyravio.free.R;

import app.callback.StartupTask;
import app.callback.PrivacyPolicyListener;
import app.callback.TermsOfUseListener;
import app.callback.DialogClickListener;
import app.callback.DialogActionListener;

import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.ReportUtils;
import app.proxy.UriPathResolver;

public class StartupActivity extends Activity {

    /**
     * Set from the intent in onCreate; null or empty means no playlist was handed in.
     */
    public String playlistUrl = null;
    public SharedPreferences preferences = null;

    public final void checkForUpdate() {
        // Does nothing once the activity is finishing, so a late call cannot show a dialog on a
        // closing screen.
        if (!isFinishing()) {
            // The prompt shows the stored updateMessage and can only be left through its two
            // buttons.
            boolean updateStatus = preferences.getBoolean("updateStatus", false);
            if (updateStatus) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.app_name);
                builder.setMessage(preferences.getString("updateMessage", ""));
                builder.setPositiveButton(getString(R.string.main_Update), new DialogActionListener(this, 1));
                builder.setNegativeButton(getString(R.string.main_NotNow), new DialogClickListener(this, 1));
                builder.show();
            } else {
                openMainScreen();
            }
        }
    }

    public final void openMainScreen() {
        Intent intent;
        // A handed-in playlist always goes to ServerListActivity in a fresh task, with the URL as
        // an extra. Otherwise the server list opens when no mediaServerUrl is saved, and
        // MainActivity opens when one is.
        if (playlistUrl != null && !playlistUrl.isEmpty()) {
            intent = new Intent(this, ServerListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("playlistUrl", playlistUrl);
        } else {
            String mediaServerUrl = preferences.getString("mediaServerUrl", "");
            if (mediaServerUrl.isEmpty()) {
                intent = new Intent(this, ServerListActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
        }
        startActivity(intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Variables
        preferences = getSharedPreferences("DB", MODE_PRIVATE);

        // Read before the license check, but passed to StartupTask only on the accepted path.
        long deviceId = preferences.getLong("deviceId", 0L);
        String deviceHash = preferences.getString("deviceHash", "");
        boolean deviceStatus = preferences.getBoolean("deviceStatus", true);

        // The flag's key is the text of a string resource, so a changed string value reads as not
        // accepted and brings the dialog back.
        boolean acceptedLicenseAgreement = preferences.getBoolean(getString(R.string.license_agreement_LastUpdate), false);
        if (acceptedLicenseAgreement) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // Without a data URI, the first http or https URL found in shared text becomes the
            // playlist. Text containing no URL leaves playlistUrl null.
            if (uri == null) {
                String mediaUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (mediaUrl != null && !mediaUrl.isEmpty()) {
                    Pattern pattern = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
                    Matcher matcher = pattern.matcher(mediaUrl);
                    if (matcher.find()) {
                        playlistUrl = matcher.group(0);
                    }
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                String uriScheme = intent.getData().getScheme();
                String uriHost = intent.getData().getHost();
                int uriPort = intent.getData().getPort();
                String uriPath = intent.getData().getPath();
                String uriQuery = intent.getData().getQuery();
                if (uriScheme != null && !uriScheme.isEmpty() && !uriScheme.equals("file")) {
                    stringBuilder.append(uriScheme).append("://");
                }
                if (uriHost != null && !uriHost.isEmpty()) {
                    stringBuilder.append(uriHost);
                }
                if (uriPort != -1) {
                    stringBuilder.append(":").append(uriPort);
                }
                if (uriPath != null && !uriPath.isEmpty()) {
                    stringBuilder.append(uriPath);
                }
                if (uriQuery != null && !uriQuery.isEmpty()) {
                    stringBuilder.append("?");
                    stringBuilder.append(uriQuery);
                }

                playlistUrl = stringBuilder.toString();

                // For content URIs, a readable file path is worked out where the provider allows
                // it; otherwise the content is copied.
                if (playlistUrl.startsWith("content://")) {
                    String filePath = null;
                    // Keeps the rebuilt string, which later names the cached copy.
                    String uriString = playlistUrl;
                    // The intent's own URI keeps its encoded path; parsing the decoded string again
                    // would split a document id such as "primary:Movies/list.m3u" into segments.
                    Uri sourceUri = uri;

                    if (DocumentsContract.isDocumentUri(this, sourceUri)) {
                        if ("com.android.externalstorage.documents".equals(sourceUri.getAuthority())) {
                            String docId = DocumentsContract.getDocumentId(sourceUri);
                            // An id such as primary:Movies/list.m3u maps to that path under
                            // external storage. Ids for other volumes leave filePath null.
                            String[] split = docId.split(":");
                            String fullPath = null;
                            if ("primary".equalsIgnoreCase(split[0])) {
                                fullPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                                filePath = fullPath;
                            }
                        } else if ("com.android.providers.downloads.documents".equals(sourceUri.getAuthority())) {
                            String id = DocumentsContract.getDocumentId(sourceUri);
                            // Downloads document ids are numbers or "raw:" and the file's path;
                            // others, such as "msf:" ids, leave filePath null and fall through to
                            // copying.
                            if (id.startsWith("raw:")) {
                                filePath = id.substring(4);
                            } else if (id.matches("\\d+")) {
                                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                                filePath = UriPathResolver.getDataColumn(this, contentUri, null, null);
                            }
                        } else if ("com.android.providers.media.documents".equals(sourceUri.getAuthority())) {
                            String docId = DocumentsContract.getDocumentId(sourceUri);
                            // An id such as video:42 is looked up in the matching MediaStore table
                            // with _id 42.
                            String[] split = docId.split(":");
                            String type = split[0];
                            Uri contentUri = null;
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            filePath = UriPathResolver.getDataColumn(this, contentUri, "_id=?", new String[]{split[1]});
                        }
                    } else if ("content".equalsIgnoreCase(sourceUri.getScheme())) {
                        // Two provider authorities have their own path rules: one uses the last
                        // path segment, the other replaces /device_storage with the external
                        // storage root. Any other content URI is queried for its data column.
                        if ("com.google.android.apps.photos.content".equals(sourceUri.getAuthority())) {
                            filePath = sourceUri.getLastPathSegment();
                        } else if ("com.sec.android.app.myfiles.FileProvider".equals(sourceUri.getAuthority())) {
                            String samsungUriPath = sourceUri.getPath();
                            if (samsungUriPath != null) {
                                String samsungPathReplacement = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String samsungPath = samsungUriPath.replace("/device_storage", samsungPathReplacement);
                                filePath = samsungPath;
                            }
                        } else {
                            filePath = UriPathResolver.getDataColumn(this, sourceUri, null, null);
                        }
                    } else if ("file".equalsIgnoreCase(sourceUri.getScheme())) {
                        filePath = sourceUri.getPath();
                    }

                    // A resolved path replaces the rebuilt URI.
                    if (filePath != null) {
                        playlistUrl = filePath;
                    } else {
                        // Copy the content into a cached playlist file; stays null if that fails
                        playlistUrl = null;
                        // FileUtils reports failure with the string error, both for the app
                        // directory and for the Cache subfolder.
                        String applicationDirectory = FileUtils.getAppDir(this);
                        if (!applicationDirectory.equals("error")) {
                            String directoryPath = FileUtils.createSubDir(applicationDirectory, "Cache");
                            if (!directoryPath.equals("error")) {
                                try {
                                    InputStream inputStream = getContentResolver().openInputStream(sourceUri);
                                    if (inputStream != null) {
                                        // The file name is the hash of the rebuilt URI plus .m3u,
                                        // so the same source always maps to the same cache file.
                                        String outputFilePath = directoryPath + "/" + AppUtils.hash(uriString) + ".m3u";
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                                        PrintWriter printWriter = new PrintWriter(new FileWriter(outputFilePath));
                                        String line;
                                        // Copied line by line; println ends each line with the
                                        // platform line separator.
                                        while ((line = bufferedReader.readLine()) != null) {
                                            printWriter.println(line);
                                        }
                                        printWriter.close();
                                        bufferedReader.close();
                                        inputStream.close();
                                        // Set only after the copy completes. Any exception leaves
                                        // playlistUrl null, and openMainScreen then treats it as
                                        // nothing handed in.
                                        playlistUrl = outputFilePath;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }

            String openedReport = intent.getStringExtra("openedReport");
            // An opened report from the intent extra is sent before startup continues.
            if (openedReport != null) ReportUtils.sendReport(this, openedReport, "opened", "notification");

            // Runs off the main thread, using the device values read above.
            Thread thread = new Thread(new StartupTask(this, deviceId, deviceHash, deviceStatus));
            thread.start();
        } else {
            // Initialize Dialog Content
            int paddingPx = (int) (10 * getResources().getDisplayMetrics().density);
            // Converts dp to pixels: at density 2.0, the 10 and 26 dp paddings become 20 and 52
            // px.
            int sidePaddingPx = (int) (26 * getResources().getDisplayMetrics().density);
            TextView dialogMessage = new TextView(this);
            dialogMessage.setPadding(sidePaddingPx, paddingPx, sidePaddingPx, paddingPx);
            dialogMessage.setText(getString(R.string.license_agreement_Message));

            // The message text is justified only on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NewerApis.justifyText(dialogMessage);
            }

            // Text in the message that matches the privacy policy and terms-of-use strings becomes
            // links handled by their listeners.
            Linkify.addLinks(dialogMessage, Pattern.compile(getString(R.string.license_agreement_PrivacyPolicy)), null, null, new PrivacyPolicyListener(this));
            Linkify.addLinks(dialogMessage, Pattern.compile(getString(R.string.license_agreement_TermsOfUse)), null, null, new TermsOfUseListener(this));

            // Initialize and Show Dialog
            AlertDialog.Builder licenseAgreementDialog = new AlertDialog.Builder(this);
            // Not cancelable, so the user has to choose continue or exit.
            licenseAgreementDialog.setCancelable(false);
            licenseAgreementDialog.setTitle(getString(R.string.license_agreement_Title));
            licenseAgreementDialog.setView(dialogMessage);
            licenseAgreementDialog.setPositiveButton(getString(R.string.license_agreement_Continue), new DialogClickListener(this, 0));
            licenseAgreementDialog.setNegativeButton(getString(R.string.license_agreement_Exit), new DialogActionListener(this, 0));
            licenseAgreementDialog.show();
        }
    }
}
