/*
 * Uploads a batch of image Uris to Firebase Storage and records each one in the Realtime Database,
 * and can later delete such uploads again. uploadImages prepares each image (optional rotation,
 * then resize and recompression into the cache directory), uploads it with custom metadata, and on
 * success writes a LineupMedia with its URL and a derived thumb URL under a push key. One counter
 * field tracks the batch: a success, a failure or a caught exception for an image each raise it by
 * one. When it equals the number of paths, a toast is shown and the listener gets the collected
 * keys and medias. deleteImages reuses that same counter as a countdown over two storage deletions
 * per media.
 */
package com.client.clearplan.cleardata.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.client.clearplan.cleardata.CleardataApplication;
import com.client.clearplan.cleardata.objects.lineup.LineupMedia;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseImagesUploader {

    /**
     * Bound handed to Utils.getResizedBitmap for every image before it is compressed and uploaded.
     */
    private static final int IMAGE_MAX_SIZE = 720;
    private final List<Uri> paths;
    private final String vinNumber;
    private final String mediaSubType;
    private final FirebaseImagesUploaderListener firebaseImagesUploaderListener;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private FirebaseStorage storage;
    private StorageReference storageRef;
    private DatabaseReference mDataReference;
    /**
     * Shared by upload and delete: uploads count it up toward paths.size(), while deleteImages
     * sets it to twice the key count and deletions count it down to zero.
     */
    private int counter;
    /**
     * Filled only by writeNewImageInfoToDB, in the order uploads succeed, which may differ from
     * the order of paths; index i here matches index i in uploadedImageLineupMedias.
     */
    private List<String> uploadedImageKeys;
    private List<LineupMedia> uploadedImageLineupMedias;

    /**
     * Optional callbacks; both constructors accept it, and every call site checks for null first.
     */
    public interface FirebaseImagesUploaderListener {
        public void onImageUploadCompletion(String vin, String fileName, String formName);

        public void onAllImageUploadCompletion(String vin, List<String> uploadedKeys, List<LineupMedia> uploadedMedias, String mediaSubType);
    }

    public FirebaseImagesUploader(String vinNumber, List<Uri> paths, String mediaSubType) {
        this(vinNumber, paths, mediaSubType, null);
    }

    public FirebaseImagesUploader(String vinNumber, List<Uri> paths, String mediaSubType, FirebaseImagesUploaderListener firebaseImagesUploaderListener) {
        this.vinNumber = vinNumber;
        this.paths = paths;
        this.mediaSubType = mediaSubType;
        this.storage = FirebaseStorage.getInstance();
        this.storageRef = storage.getReference();
        this.firebaseImagesUploaderListener = firebaseImagesUploaderListener;
    }

    /**
     * With an empty paths list the loop never runs, so no toast and no completion callback ever
     * fire.
     */
    public void uploadImages() {
        uploadedImageKeys = new ArrayList<>(paths.size());
        uploadedImageLineupMedias = new ArrayList<>(paths.size());

        for (Uri path : paths) {
            try {
                Log.e("FILE", path.toString());
                Uri file = path;

                // Eight random hex characters keep file names unique per upload and also name the
                // rotated and compressed cache files.
                String guid = UUID.randomUUID().toString().substring(0, 8);
                // The check is case-sensitive, so "a.png" yields PNG while "a.PNG" or "a.jpeg"
                // yields JPEG.
                compressFormat = path.getPath().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                String fileName = vinNumber + "_" + guid + (compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
                // Form name is the last path segment cut at its first dot, e.g. "IMG_001.jpg"
                // gives "IMG_001" and "scan" stays "scan".
                String formName = path.getLastPathSegment().indexOf('.') < 0 ? path.getLastPathSegment() : path.getLastPathSegment().substring(0, file.getLastPathSegment().indexOf('.'));
                //build storage path
                String filePath = "data/" + ApplicationState.getInstance().getCompanyId() + "/medias/" + vinNumber + "/" + mediaSubType + "/" + fileName;

                int orientation;
                // A nonzero orientation makes the code decode the image, write a rotated copy to
                // the cache directory and continue from that copy instead of the source Uri.
                orientation = Utils.getCameraPhotoOrientation(CleardataApplication.applicationContext, path, path.getPath());
                if (orientation != 0) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(CleardataApplication.applicationContext.getContentResolver(), path);
                    File rotated = Utils.rotateImage(CleardataApplication.applicationContext.getCacheDir(), guid, bitmap, orientation, compressFormat);
                    file = Uri.fromFile(rotated);
                }
                // Reads from either the original Uri or the rotated cache file, whichever the
                // orientation check left in file.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(CleardataApplication.applicationContext.getContentResolver(), file);
                Bitmap resizedBitmap = Utils.getResizedBitmap(bitmap, IMAGE_MAX_SIZE);
                File resized = Utils.compressImage(CleardataApplication.applicationContext.getCacheDir(), guid, resizedBitmap, compressFormat);
                Uri resizedFile = Uri.fromFile(resized);

                // The vin, filename and formname entries travel with the upload and are read back
                // from the snapshot in onSuccess to feed onImageUploadCompletion.
                StorageMetadata storageMetadata = new StorageMetadata.Builder()
                        .setContentType(compressFormat == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg")
                        .setCustomMetadata("vin", vinNumber)
                        .setCustomMetadata("filename", fileName)
                        .setCustomMetadata("formname", formName)
                        .build();

                // The upload runs asynchronously, so the loop moves on at once and the listeners
                // below fire later, one outcome per image.
                UploadTask uploadTask = storageRef.child(filePath).putFile(resizedFile, storageMetadata);

                // Register observers to listen for when the upload is done or if it fails
                uploadTask
                        .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {

                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            }
                        })
                        .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {

                            @Override
                            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                // Handle unsuccessful uploads
                                showUploadCompletionToast();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                String url = downloadUrl.toString();
                                // Inserts "thumb_" before the VIN-prefixed file name, e.g.
                                // ".../VIN_ab12cd34.png" becomes ".../thumb_VIN_ab12cd34.png";
                                // this is only a derived URL and nothing here uploads a thumb.
                                String thumb = url.replace(vinNumber + "_", "thumb_" + vinNumber + "_");
                                //work on the database object
                                writeNewImageInfoToDB(new LineupMedia(thumb, url, ApplicationState.getInstance().getCurrentUser(), DateUtil.getDate()));

                                if (firebaseImagesUploaderListener != null){
                                    StorageMetadata metadata = taskSnapshot.getMetadata();
                                    if (metadata != null) {
                                        firebaseImagesUploaderListener.onImageUploadCompletion(metadata.getCustomMetadata("vin"), metadata.getCustomMetadata("filename"), metadata.getCustomMetadata("formname"));
                                    }
                                }

                                // Counted after the database write, so the lists passed to
                                // onAllImageUploadCompletion already hold this image.
                                showUploadCompletionToast();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // A skipped image still counts, so the completion for the whole batch comes.
                showUploadCompletionToast();
            }

        }
    }

    /**
     * Needs uploadImages to have run first, because it appends to the lists that uploadImages
     * allocates.
     */
    private void writeNewImageInfoToDB(LineupMedia image) {
        String companyId = ApplicationState.getInstance().getCompanyId();

        String url = FBObjectUtil.getLineupExtrasPicsURL(companyId, vinNumber, mediaSubType);

        mDataReference = FirebaseDatabase.getInstance().getReferenceFromUrl(url);

        // push() makes a fresh unique child key, so each upload adds a new record rather than
        // overwriting one.
        String key = mDataReference.push().getKey();
        mDataReference.child(key).setValue(image);

        // Both lists grow together, keeping a key and its media at the same index for a later
        // deleteImages call.
        uploadedImageKeys.add(key);
        uploadedImageLineupMedias.add(image);
    }

    private void showUploadCompletionToast() {
        counter++;
        // The strict equality fires the completion exactly once, when the last image's outcome
        // arrives.
        if (counter == paths.size()) {
            Toast.makeText(CleardataApplication.applicationContext, "Photo(s) upload completed for " + vinNumber, Toast.LENGTH_LONG).show();
            if (firebaseImagesUploaderListener != null)
                firebaseImagesUploaderListener.onAllImageUploadCompletion(vinNumber, uploadedImageKeys, uploadedImageLineupMedias, mediaSubType);
        }
    }

    /**
     * keys and medias are parallel lists, as delivered by onAllImageUploadCompletion; medias needs
     * an entry at every index of keys, and an empty keys list sets the counter to zero with no
     * toast.
     */
    public void deleteImages(List<String> keys, List<LineupMedia> medias) {
        // each media has an image and a thumb to delete
        counter = keys.size() * 2;
        for (int i = 0, length = keys.size(); i < length; i++) {
            deleteImage(keys.get(i), medias.get(i));
        }
    }

    private void deleteImage(String key, LineupMedia media) {
        String filePath;

        Uri uri = Uri.parse(media.getUrl());
        String path = uri.getPath();
        // Keeps the storage path from "/data/" to the end of the URL path; a URL path without
        // "/data/" makes indexOf return -1 and substring throw.
        filePath = path.substring(path.indexOf("/data/"), path.length());

        // Delete the image
        storageRef.child(filePath).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // File deleted successfully
                showDeleteCompletionToast();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Uh-oh, an error occurred!
                showDeleteCompletionToast();
            }
        });

        // The thumb URL goes through the same path extraction, since it shares the "/data/" layout
        // of the image URL.
        uri = Uri.parse(media.getThumb());
        path = uri.getPath();
        filePath = path.substring(path.indexOf("/data/"), path.length());

        // Delete the thumb
        storageRef.child(filePath).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // File deleted successfully
                showDeleteCompletionToast();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Uh-oh, an error occurred!
                showDeleteCompletionToast();
            }
        });

        // The database record is removed right away, without waiting for either storage deletion
        // to finish.
        deleteImageInfoFromDB(key);
    }

    /**
     * Resolves the same database location that writeNewImageInfoToDB used, so the key addresses
     * the record created there.
     */
    private void deleteImageInfoFromDB(String key) {
        String companyId = ApplicationState.getInstance().getCompanyId();

        String url = FBObjectUtil.getLineupExtrasPicsURL(companyId, vinNumber, mediaSubType);

        mDataReference = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
        mDataReference.child(key).removeValue();
    }

    private void showDeleteCompletionToast() {
        // Success and failure both count down, so the toast appears once both deletions for every
        // media have finished, whatever their outcome.
        counter--;
        if (counter == 0) {
            Toast.makeText(CleardataApplication.applicationContext, "Photo(s) delete completed for " + vinNumber, Toast.LENGTH_LONG).show();
        }
    }
}
