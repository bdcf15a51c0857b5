/*
 * Static helpers used across the app. A Retrofit client is built once when the class loads. Each
 * signature and related-appointment request is queued only after ApplicationState finishes
 * retrieving the Firebase ID token. The image helpers read the EXIF rotation, then scale, rotate
 * and write bitmaps to files. Two Firebase single-read dialogs show a VIN's notes or ask whether
 * its property was released. The notes dialog shares the launchNotesDialogInProgress flag across
 * calls to block overlapping launches.
 */
package com.client.clearplan.cleardata.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.CleardataApplication;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.objects.cleardata.MultiSignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.RelatedAppointmentRequest;
import com.client.clearplan.cleardata.objects.cleardata.RelatedAppointmentResponse;
import com.client.clearplan.cleardata.objects.cleardata.SignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.SignatureResponse;
import com.client.clearplan.cleardata.objects.lineup.LineupNote;
import com.client.clearplan.cleardata.services.CDRDNSyncService;
import com.client.clearplan.cleardata.services.CleardataService;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import eu.davidea.flexibleadapter.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    /**
     * Set once in the static block, so every post method shares its base URL, response cache and
     * header interceptor.
     */
    static CleardataService CLEARDATASERVICE;

    public static final int RESPONSE_STATUS_SUCCESS = 0;
    public static final int RESPONSE_STATUS_FAILURE = 1;
    /**
     * Set when a notes lookup starts and cleared in both Firebase callbacks; while it is true,
     * further launchNotesDialog calls return at once, so repeated taps during the read do not
     * stack dialogs.
     */
    static boolean launchNotesDialogInProgress = false;

    static {
        // Silences the FlexibleAdapter library's logging for the whole process as soon as this
        // class loads.
        Log.setLevel(Log.Level.SUPPRESS);

        // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP response cache in the app's cache directory.
        int cacheSize = 10 * 1024 * 1024;
        // Runs at class load, so CleardataApplication.applicationContext must be set before Utils
        // is first used.
        Cache cache = new Cache(CleardataApplication.applicationContext.getCacheDir(), cacheSize);

        // The cleardata.backend.url system property overrides the base URL; otherwise the built-in
        // default is used.
        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .baseUrl(System.getProperty("cleardata.backend.url", "https://api.backend.example"))
                        // Retrofit answers on the main thread by itself only on Dalvik; the
                        // callbacks show dialogs and start activities.
                        .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command));

        OkHttpClient.Builder httpClient =
                new OkHttpClient.Builder()
                        .cache(cache);
        /**
         * adding api key at header level
         */
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Runs on every request and rebuilds it with ApplicationState's current ID token
                // in the x-api-key header, reading the token at send time rather than when the
                // client is built.
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder()
                        .addHeader("x-api-key", ApplicationState.getInstance().getIdToken());
                Request newRequest = requestBuilder.build();
                return chain.proceed(newRequest);
            }
        });

        OkHttpClient client = httpClient.build();
        Retrofit retrofit =
                builder.client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        CLEARDATASERVICE = retrofit.create(CleardataService.class);
    }

    static CDRDNSyncService CDRDNSYNCSERVICE;

    /**
     * Queues a signature request for the VIN and form names once ApplicationState reports the
     * token. The token argument goes unused because the interceptor reads the header value from
     * ApplicationState. The callback arrives through the main-thread executor set above.
     */
    public static void postSignaturePost(final String
                                                 vin, final List<String> forms, final Callback<SignatureResponse> retrofitCallback) {
        ApplicationState.getInstance().retrieveFirebaseIdToken(new ApplicationState.FirebaseIdTokenRetriever() {
            @Override
            public void onFirebaseIdTokenRetrieved(String firebaseIdToken) {
                Call<SignatureResponse> responseCall = CLEARDATASERVICE.postSignatureRequest(new SignatureRequest(vin, forms));
                responseCall.enqueue(retrofitCallback);
            }
        });
    }

    /**
     * Same token-then-enqueue flow as postSignaturePost, but it sends a request built by the
     * caller unchanged.
     */
    public static void postMultiSignaturePost(final MultiSignatureRequest
                                                      request, final Callback<SignatureResponse> retrofitCallback) {
        ApplicationState.getInstance().retrieveFirebaseIdToken(new ApplicationState.FirebaseIdTokenRetriever() {
            @Override
            public void onFirebaseIdTokenRetrieved(String firebaseIdToken) {
                Call<SignatureResponse> responseCall = CLEARDATASERVICE.postMultiSignatureRequest(request);
                responseCall.enqueue(retrofitCallback);
            }
        });
    }

    /**
     * Same token-then-enqueue flow, with the VIN, scheduled date, appointment type and report lot
     * id packed into one request body.
     */
    public static void postRelatedAppointments(final String vin, final String scheduledDate, final String
            apptType, final String reportLotId, final Callback<RelatedAppointmentResponse> retrofitCallback) {
        ApplicationState.getInstance().retrieveFirebaseIdToken(new ApplicationState.FirebaseIdTokenRetriever() {
            @Override
            public void onFirebaseIdTokenRetrieved(String firebaseIdToken) {
                Call<RelatedAppointmentResponse> responseCall = CLEARDATASERVICE.postRelatedAppointments(new
                        RelatedAppointmentRequest(vin, scheduledDate, apptType, reportLotId));
                responseCall.enqueue(retrofitCallback);
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; only the view's window
     * token is used, so any view in that window works.
     */
    public static void closeKeyboard(Context c, View windowyView) {
        InputMethodManager imm =
                (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowyView.getWindowToken(), 0);
    }

    /**
     * Maps the EXIF orientation tag of the file at imagePath to clockwise degrees: 90, 180 or 270
     * for the three rotate tags. It returns 0 for normal, flipped, transposed or missing tags, and
     * also when the file cannot be read. The Uri is used only to notify content observers before
     * the read.
     */
    public static int getCameraPhotoOrientation(Context context, Uri
            imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Writes bmp to parentFile/fileName at quality 100, replacing any existing file. Write errors
     * are only printed, and the File is returned either way, so it may not hold the image.
     */
    public static File compressImage(File
                                             parentFile, String fileName, Bitmap bmp, Bitmap.CompressFormat format) {
        File photo = new File(parentFile, fileName);

        try (FileOutputStream fos = new FileOutputStream(photo)) {
            bmp.compress(format, 100, fos); // bmp is your Bitmap
            // instance
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Rotates the bitmap through rotateBitmap, then writes it the way compressImage does. The file
     * is opened, and so truncated, before the rotation runs. An IOException is dropped, and the
     * File is returned regardless.
     */
    public static File rotateImage(File parentFile, String
            fileName, Bitmap bitmap, int rotation, Bitmap.CompressFormat format) {


        File photo = new File(parentFile, fileName);

        try (FileOutputStream fos = new FileOutputStream(photo)) {
            bitmap = rotateBitmap(bitmap, rotation);
            bitmap.compress(format, 100, fos);
            fos.flush();
        } catch (IOException e) {
        }

        return photo;
    }

    /**
     * Returns a new filtered bitmap turned by the given degrees. At 90 or 270 the width and height
     * swap, so 400x300 becomes 300x400.
     */
    public static Bitmap rotateBitmap
            (Bitmap bitmap, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Index 0 is January, so a zero-based month number selects its abbreviation directly.
     */
    public static final String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
            "Sep", "Oct", "Nov", "Dec"};

    /**
     * Index 0 is AM and index 1 is PM.
     */
    public static final String[] am_pm = new String[]{"AM", "PM"};

    /**
     * Scales the image so its longer side is at most maxSize, keeping the aspect ratio and never
     * enlarging. For example, 4000x3000 with maxSize 1000 gives a ratio of 1.33, a width of 1000
     * and a height of 750, while 800x600 stays 800x600. Square and portrait images take the else
     * branch, which caps the height instead.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int
            maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;

        if (bitmapRatio > 1) {
            if (width < maxSize) {
                maxSize = width;
            }
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            if (height < maxSize) {
                maxSize = height;
            }
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Title-cases text, treating underscores as word breaks: HELLO_WORLD becomes HELLO WORLD, then
     * each word gets an upper first letter and a lowercase rest, giving Hello World. Null returns
     * null.
     */
    public static String convertCamelCase(String str) {
        if (str == null) {
            return null;
        }

        str = str.replaceAll("_", " ");
        StringBuilder sb = new StringBuilder(str.length());
        for (String word : str.split(" ")) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
            }

            // Adds a space until the builder matches the length of the spaced input. For HELLO
            // WORLD (11 characters), Hello gets a space at length 5, but World ends at 11, so no
            // trailing space is added. Empty words from repeated spaces still add their space, so
            // spacing is kept.
            if (sb.length() != str.length())
                sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Shows the key data, property data and lineup notes of the given vin in a dialog. This method is coupled to
     * the lineup note data structure.
     *
     * @param context
     * @param keyData
     * @param propertyData
     * @param vin
     */
    public static void launchNotesDialog(final Context context, final String keyData, final String propertyData, final String vin) {
        // A call made while a lookup is pending is dropped, not queued, and its arguments are
        // lost.
        if (launchNotesDialogInProgress) {
            return;
        }

        launchNotesDialogInProgress = true;
        // Items keep this order: the key line, the property line, then an Other Notes header
        // followed by each note message.
        final List<String> items = new ArrayList<>();
        if (keyData != null && !keyData.isEmpty()) {
            items.add("Key : " + keyData);
        }

        if (propertyData != null && !propertyData.isEmpty()) {
            items.add("Property : " + propertyData);
        }

        DatabaseReference notesURLReference =
                FirebaseDatabase.getInstance().
                        getReferenceFromUrl(FBObjectUtil.getLineupNotesURL(ApplicationState.getInstance().getCompanyId
                                (), vin));
        // The read is asynchronous, so this method returns before any dialog or toast appears.
        notesURLReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot notesSnapSet) {
                if (notesSnapSet.getValue() != null) {
                    items.add("Other Notes : ");
                    // The notes node is read as a map from note id to a map of note fields. Each
                    // entry is parsed into a LineupNote, and only non-blank messages are added,
                    // trimmed. The header is added even when no message survives, which makes
                    // items non-empty.
                    Map<String, Object> noteIdMapValue = (Map<String, Object>) notesSnapSet.getValue();
                    Set<Map.Entry<String, Object>> entries = noteIdMapValue.entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        Map<String, Object> note = (Map<String, Object>) entry.getValue();
                        LineupNote lineupNote = LineupNote.Parser.parse(note);
                        if (lineupNote.getMessage() != null && !lineupNote.getMessage().trim().isEmpty()) {
                            items.add(lineupNote.getMessage().trim());
                        }
                    }
                }

                // Empty only when the key data, property data and notes all gave nothing; a toast
                // is shown instead of the dialog.
                if (items.isEmpty()) {
                    Toast.makeText(context, "No notes available for this Vin!", Toast.LENGTH_LONG).show();
                } else {
                    new MaterialDialog.Builder(context)
                            .title("Notes")
                            .positiveText("Close")
                            .alwaysCallInputCallback()
                            .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                            .items(items)
                            .itemsGravity(GravityEnum.CENTER)
                            .show();
                }
                launchNotesDialogInProgress = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read, the key and property lines gathered before the read are still
                // shown, here without centered items.
                if (items.isEmpty()) {
                    Toast.makeText(context, "No notes available for this Vin!", Toast.LENGTH_LONG).show();
                } else {
                    new MaterialDialog.Builder(context)
                            .title("Notes")
                            .positiveText("Close")
                            .alwaysCallInputCallback()
                            .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                            .items(items)
                            .show();
                }
                launchNotesDialogInProgress = false;
            }
        });
    }

    /**
     * Called once whichever way the property-release prompt ends, so callers can continue their
     * state change in one place.
     */
    public interface TaskStateChangeActionListener {
        void taskStateChangeActionCompleted();
    }

    /**
     * Reads the VIN's property node once and asks about releasing property only when the node has
     * a state other than 10. With no node, no state, or state 10, the listener fires at once. The
     * title uses the last six characters of the VIN, so the VIN must be at least six characters
     * long.
     */
    public static void launchRedemptionReleaseDoneDialog(final Context context, final String vin, final
    TaskStateChangeActionListener actionForStateChangeListener) {
        DatabaseReference propertyURLReference =
                FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyURL(ApplicationState.getInstance
                        ().getCompanyId(), vin));

        propertyURLReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean askPropertyRelease = false;
                if (dataSnapshot.getValue() != null) {
                    Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
                    Object state = data.get("state");
                    // Compared as text, so both a numeric 10 and the string 10 suppress the
                    // prompt.
                    if (state != null && !state.toString().equals("10")) {
                        askPropertyRelease = true;
                    }
                }

                if (!askPropertyRelease) {
                    actionForStateChangeListener.taskStateChangeActionCompleted();
                } else {
                    new MaterialDialog.Builder(context)
                            .title(vin.substring(vin.length() - 6) + " has Property")
                            .content("Did you also release property?")
                            .positiveText("Property Released Done")
                            .negativeText("Property Not Released")
                            .alwaysCallInputCallback()
                            .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Marks the property as released with the same state value,
                                    // DONE_STATE, that suppresses this prompt.
                                    FirebaseUpdateHelper.updatePropertyStatus(vin, Constants.DONE_STATE);
                                    actionForStateChangeListener.taskStateChangeActionCompleted();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Declining writes nothing to Firebase but still completes the
                                    // action.
                                    actionForStateChangeListener.taskStateChangeActionCompleted();
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or an outside tap also
                                    // completes, so the caller never waits forever on it.
                                    actionForStateChangeListener.taskStateChangeActionCompleted();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read skips the prompt and completes at once.
                actionForStateChangeListener.taskStateChangeActionCompleted();
            }
        });
    }
}
