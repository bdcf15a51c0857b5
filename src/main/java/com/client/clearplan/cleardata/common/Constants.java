/*
 * Shared constants for the app: string keys naming database nodes and fields and preference
 * entries, integer state codes for workflow stages, activity request codes and processor type ids.
 * It also has a helper that builds an ImagePicker intent in multi-select mode, and a URL builder
 * that prefixes a path with the database root.
 */
package com.client.clearplan.cleardata.common;

import android.app.Activity;
import android.content.Intent;

import com.client.clearplan.cleardata.activities.ImagePicker;

public class Constants {

    public static final String SYS = "sys";
    public static final String TASKS = "tasks";
    public static final String DATA = "data";
    public static final String STATUS = "status";
    public static final String LIENHOLDER = "lienholder";
    public static final String CLIENTNAME = "clientName";
    public static final String LOGS = "logs";
    public static final String VIN = "vin";
    public static final String KEYS = "keys";
    public static final String TAGS = "tags";
    public static final String COLOR = "color";
    public static final String LAST_USER = "last_user";
    public static final String LOCATIONS = "lots";
    public static final String DEFS = "defs";
    public static final String KEY_DATE = "key_date";
    public static final String KEY_USER = "key_user";
    public static final String HAS_KEYS = "has_keys";
    public static final String KEY_CODE = "code";
    public static final String DRIVABLE = "drivable";
    public static final String BLOCKER = "blocker";
    public static final String PICS = "pics";
    public static final String PP = "pp";
    public static final String USERID = "userId";
    public static final String SCHEDULED = "scheduled";
    public static final String TIMESTAMP = "timeStamp";
    public static final String LINEUPS = "lineups";
    public static final String PROCESSOR = "processor";
    public static final String PLATE = "plate";
    public static final String SIGNATURE_CONTRACT = "signature_contract";
    public static final String SIGNATURE_RESULT = "signature_result";
    public static final String STATE = "state";
    public static final String PP_BIN = "bin";
    public static final String PP_BIN_USER = "bin_user";
    public static final String PP_BIN_DATE = "bin_date";
    public static final String KEY_REASON = "keys_reason";
    public static final String MSG = "msg";
    public static final String LINEUPEXTRAS = "lineupextras";

    public static final String SLASH = "/";
    public static final String LOT = "lot";

    public static final String EMPTY_LOT = "Empty Lot";

    /**
     * Preference keys under which the last successful login values are stored.
     */
    public static final String PREF_LAST_SUCCESSFUL_EMAIL = "com.client.cleardata.lastSuccessfulEmail";
    public static final String PREF_LAST_SUCCESSFUL_PWD = "com.client.cleardata.lastSuccessfulPwd";

    /**
     * Release state codes; the remaining release codes, off-lot and done, are declared further
     * down beside the other stages.
     */
    public static final int RELEASE_ON_LOT_STATE = 0;
    public static final int RELEASE_INVENTORY_STATE = 1;
    public static final int RELEASE_STAGED_STATE = 4;

    /**
     * Adds the extra "picker" = "multi", so the picker allows choosing several images.
     */
    public static Intent getPhotosIntent(Activity sourceActivity){
        Intent chooseFileIntent = new Intent(sourceActivity, ImagePicker.class);
        chooseFileIntent.putExtra("picker", "multi");
        return chooseFileIntent;
    }

    /**
     * Some codes share a value, for example PICS_SNAP_STATE and KEYS_PENDING_STATE are both 1, so
     * a code is meaningful only together with the process it belongs to.
     */
    public static final int READY_STATE = 0;
    public static final int PICS_SNAP_STATE = 1;
    public static final int KEYS_PENDING_STATE = 1;
    public static final int KEYS_QUOTED_STATE = 2;
    public static final int KEYS_APPROVED_STATE = 3;
    public static final int KEYS_CUTTING_STATE = 4;
    public static final int PP_STORING_STATE = 5;
    public static final int PICS_UPLOAD_STATE = 8;
    public static final int RELEASE_OFF_LOT_STATE = 9;
    public static final int DONE_STATE = 10;

    /**
     * Each code is distinct, so a result handler can tell which request has returned.
     */
    public static final int REQUEST_PICS_IMAGES = 1234;
    public static final int REQUEST_PP_IMAGES = 5678;
    public static final int REQUEST_RELEASES_IMAGES = 9999;
    public static final int REQUEST_SIGNATURE = 9012;

    /**
     * Distinguishes the release processor from the PP processor.
     */
    public static final int PROCESSOR_TYPE_RELEASE = 0;
    public static final int PROCESSOR_TYPE_PP = 1;

    //Generic URL Resolver
    public static String generateURL(String path){
        // Plain concatenation with no separator added, so the path should not start with "/"; for
        // example, "lots/abc" becomes the root followed by "lots/abc".
        return "https://cb5e6873e416.firebaseio.com/"+path;
    }

    /**
     * PDFVIEW_URL and WEBVIEW_URL are the same string "url", so either constant names the same
     * key.
     */
    public static final String PDFVIEW_URL = "url";
    public static final String PDFVIEW_TITLE = "title";
    public static final String WEBVIEW_URL = "url";

}
