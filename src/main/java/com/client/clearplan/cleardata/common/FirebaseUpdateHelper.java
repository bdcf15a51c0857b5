/*
 * Writes lineup, release, property, invoice and processor records to Firebase Realtime Database,
 * scoped to the company and user held in ApplicationState. Most status changes come in two steps:
 * first a write to the record, then a log entry pushed under the lineup extras tree at
 * logs/<taskId> or logs/sys, with a timestamp and user. Several methods first read a node with a
 * single-value listener and write only inside the callback. Those writes therefore happen
 * asynchronously after the method returns, and some happen only when the node already exists. The
 * class holds no state of its own, and every method is static.
 */
package com.client.clearplan.cleardata.common;

import com.client.clearplan.cleardata.objects.lineup.LineupNote;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUpdateHelper {

    /**
     * Replaces the whole task node with the caller's map after adding last_user and state, so any
     * stored keys missing from that map are dropped. The caller's map is also changed in place. A
     * log entry with the same state is then pushed under logs/<taskId>. Any exception thrown while
     * building references or starting the writes is printed and swallowed, so the log entry can be
     * skipped without the caller knowing.
     */
    public static void updateTask(String id,String taskId,Map<String,Object> task,long state){
        ApplicationState as = ApplicationState.getInstance();
        String ccode = as.getCompanyId();
        String email = as.getCurrentUser();

        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupURL(ccode));
        DatabaseReference extrasRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupExtrasURL(ccode));
        try {
            task.put("last_user", email);
            task.put("state", state);
            ref.child(id).child("tasks").child(taskId).setValue(task);

            DatabaseReference log = extrasRef.child(id).child("logs").child(taskId).push();
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("state", state);
            logMap.put("timeStamp", DateUtil.getDate());
            logMap.put("userId", email);
            log.setValue(logMap);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the map overload, this one reads the stored task first, so its other fields survive.
     * Inside the callback it sets last_user and state, writes the map back and pushes a log entry.
     * All of this runs after the method has already returned.
     */
    public static void updateTask(final String id,final String taskId,final int state){
        final ApplicationState as = ApplicationState.getInstance();
        final String ccode = as.getCompanyId();
        final String email = as.getCurrentUser();

        final DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(FBObjectUtil.getLineupURL(ccode))
                .child(id).child("tasks").child(taskId);

        try {
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // The snapshot is null when no task exists at this path; the task is then
                    // written new.
                    Map<String,Object> task = snapshot.getValue() != null ? (Map<String,Object>) snapshot.getValue() : new HashMap<String,Object>();
                    task.put("last_user", email);
                    task.put("state", state);
                    ref.setValue(task);

                    DatabaseReference extrasRef = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(FBObjectUtil.getLineupExtrasURL(ccode));
                    DatabaseReference log = extrasRef.child(id).child("logs").child(taskId).push();
                    Map<String, Object> logMap = new HashMap<>();
                    logMap.put("state", state);
                    logMap.put("timeStamp", DateUtil.getDate());
                    logMap.put("userId", email);
                    log.setValue(logMap);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // The listener fires once with the current value and then detaches. The try/catch
            // covers only the registration, not anything thrown later inside onDataChange.
            ref.addListenerForSingleValueEvent(listener);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends a free-text entry to the same logs/<taskId> list that updateTask writes to. It
     * stores msg where updateTask stores state, so readers of that list can meet either shape.
     */
    public static void addTaskLog(String id,String taskId,String message){
        String ccode = ApplicationState.getInstance().getCompanyId();
        String email = ApplicationState.getInstance().getCurrentUser();
        DatabaseReference ref  = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupExtrasURL(ccode));
        DatabaseReference log = ref.child(id).child("logs").child(taskId).push();

        Map<String,Object> logMap = new HashMap<>();
        logMap.put("msg",message);
        logMap.put("timeStamp",DateUtil.getDate());
        logMap.put("userId",email);

        log.setValue(logMap);
    }

    /**
     * push() creates a fresh child key on every call, so two calls with the same id give two
     * separate notices rather than one overwrite. The id is used both to build the URL and as the
     * stored vin.
     */
    public static void addPropertyNotice(String id, String storageNote, String debtor,
                                  String client, String lien, String year, String make, String model){

        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyNoticeURL(id));
        Map<String,Object> notice = new HashMap<>();
        notice.put("ccode",ApplicationState.getInstance().getCompanyId());
        notice.put("email",ApplicationState.getInstance().getCurrentUser());
        notice.put("vin",id);
        notice.put("storageNote", storageNote);
        notice.put("debtor", debtor);
        notice.put("client", client);
        notice.put("lien", lien);
        notice.put("year", year);
        notice.put("make", make);
        notice.put("model", model);

        ref.push().setValue(notice);
    }

    /**
     * Follows the same push-a-new-entry pattern as addPropertyNotice, so repeated calls for one id
     * add up instead of replacing each other.
     */
    public static void addIDProcessorEntry(String id, String filename, String formname){
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getIDProcessorURL(id));
        Map<String,Object> entry = new HashMap<>();
        entry.put("ccode",ApplicationState.getInstance().getCompanyId());
        entry.put("email",ApplicationState.getInstance().getCurrentUser());
        entry.put("filename",filename);
        entry.put("formname",formname);
        entry.put("vin",id);

        ref.push().setValue(entry);
    }

    /**
     * PROCESSOR_TYPE_RELEASE is the default entry type.
     */
    public static void addProcessorEntry(String vin){
        addProcessorEntry(vin,Constants.PROCESSOR_TYPE_RELEASE);
    }

    /**
     * The uid comes from FirebaseAuth rather than from ApplicationState. Firebase returns a null
     * current user when nobody is signed in, so a signed-in user is a precondition here. The type
     * is stored as the given int, with no range check.
     */
    public static void addProcessorEntry(String id, int type){
        String ccode = ApplicationState.getInstance().getCompanyId();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getProcessorURL());

        Map<String,Object> entry = new HashMap<>();
        entry.put("vin",id);
        entry.put("ccode",ccode);
        entry.put("uid",uid);
        entry.put("type",type);

        ref.push().setValue(entry);
    }

    /**
     * Writes straight to lineup/<id>/<key> and replaces whatever is there. Firebase deletes the
     * key when the value is null.
     */
    public static void updateAccountAttribute(String id,String key, Object value){
        String ccode = ApplicationState.getInstance().getCompanyId();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupURL(ccode));
        ref.child(id).child(key).setValue(value);
    }

    public static void updateAccountLot(String id,final String lotId){
        String ccode = ApplicationState.getInstance().getCompanyId();

        // This single listener instance is registered on all four nodes below. Each registration
        // fires once and on its own, so the order of the four callbacks is not fixed.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The lot child is written only on nodes that already exist. If an id has, say, a
                // lineup record and a release record but no invoice, then two lots are set and no
                // invoice record is created.
                if(dataSnapshot.exists()){
                    // The reference is taken from the snapshot that fired, so the shared listener
                    // writes under whichever of the four nodes it was called for.
                    DatabaseReference lot = dataSnapshot.child("lot").getRef();
                    lot.setValue(lotId);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupInstanceURL(ccode, id)).addListenerForSingleValueEvent(listener);
        FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getReleaseURL(ccode, id)).addListenerForSingleValueEvent(listener);
        FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyURL(ccode, id)).addListenerForSingleValueEvent(listener);
        FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getInvoiceURL(ccode, id)).addListenerForSingleValueEvent(listener);

    }

    /**
     * Each tag is pushed as a new child, which appends to any existing tags. Passing the same list
     * twice stores every tag twice, and an empty list writes nothing.
     */
    public static void updateTags(String id, List<String> tags){
        String ccode = ApplicationState.getInstance().getCompanyId();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupURL(ccode)).child(id).child("tags");
        for(String str : tags){
            ref.push().setValue(str);
        }
    }

    public static void updateBlockerStatus(String id,boolean blocked, String email){

        String ccode = ApplicationState.getInstance().getCompanyId();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupBlockerURL(ccode,id));
        try{
            // Overwrites the blocker flag with the plain boolean, replacing any earlier value at
            // that path.
            ref.setValue(blocked);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void addNote(String vin,LineupNote note){
        String ccode = ApplicationState.getInstance().getCompanyId();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupNotesURL(ccode,vin));
        try{
            // Firebase serializes the LineupNote from its public fields and getters, and push()
            // gives each note its own key, so earlier notes are kept.
            ref.push().setValue(note);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * State and last_user are written as two separate child writes, so the other release fields
     * stay untouched. A sys log is then pushed that holds both the numeric state and the readable
     * name from getReleaseStateName.
     */
    public static void updateReleaseStatus(String id, long state){
        String ccode = ApplicationState.getInstance().getCompanyId();
        String email = ApplicationState.getInstance().getCurrentUser();
        DatabaseReference releaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getReleaseURL(ccode,id));
        releaseRef.child("state").setValue(state);
        releaseRef.child("last_user").setValue(email);

        DatabaseReference log = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(FBObjectUtil.getLineupExtrasURL(ccode))
                .child(id).child("logs").child("sys").push();

        Map<String, Object> logMap = new HashMap<>();
        logMap.put("msg","Release state changed to " + ApplicationState.getInstance().getReleaseStateName(state));
        logMap.put("state", state);
        logMap.put("timeStamp", DateUtil.getDate());
        logMap.put("userId", email);
        log.setValue(logMap);

        DatabaseReference releaseDoneRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getReleaseDoneDateURL(ccode, id));
        final DatabaseReference invoiceDoneRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getInvoiceDoneDateURL(ccode, id));
        final DatabaseReference invoiceRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getInvoiceURL(ccode, id));
        // RELEASE_OFF_LOT_STATE stamps the release done date, and the invoice done date only if an
        // invoice exists; lower states clear both dates; higher states leave them as they are.
        if(state == Constants.RELEASE_OFF_LOT_STATE){
            releaseDoneRef.setValue(DateUtil.getDate());
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null value means no invoice is stored at that path, so the invoice done
                    // date is never created for a release that has no invoice. The check runs
                    // asynchronously, after the release done date has already been set.
                    if(dataSnapshot.getValue() != null){
                        invoiceDoneRef.setValue(DateUtil.getDate());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            invoiceRef.addListenerForSingleValueEvent(listener);
        } else if (state < Constants.RELEASE_OFF_LOT_STATE) {
            // Calling removeValue on a path that holds nothing leaves the database unchanged, so
            // lowering the state on a release that was never marked done is harmless.
            releaseDoneRef.removeValue();
            invoiceDoneRef.removeValue();
        }
    }

    /**
     * Writes to the same logs/sys list as the release and property status changes, but with no
     * state field, only msg, timestamp and user.
     */
    public static void addSysLog(String id, String message){
        String ccode = ApplicationState.getInstance().getCompanyId();
        String email = ApplicationState.getInstance().getCurrentUser();

        DatabaseReference log = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(FBObjectUtil.getLineupExtrasURL(ccode))
                .child(id).child("logs").child("sys").push();

        Map<String, Object> logMap = new HashMap<>();
        logMap.put("msg", message);
        logMap.put("timeStamp", DateUtil.getDate());
        logMap.put("userId", email);
        log.setValue(logMap);
    }

    /**
     * Mirrors updateReleaseStatus: two child writes, then a sys log named by getPropertyStateName.
     * Its done-date rule has no middle band, though, and no invoice lookup.
     */
    public static void updatePropertyStatus(String id, long state){
        String ccode = ApplicationState.getInstance().getCompanyId();
        String email = ApplicationState.getInstance().getCurrentUser();
        DatabaseReference propertyRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyURL(ccode, id));
        propertyRef.child("state").setValue(state);
        propertyRef.child("last_user").setValue(email);

        DatabaseReference log = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(FBObjectUtil.getLineupExtrasURL(ccode))
                .child(id).child("logs").child("sys").push();

        Map<String, Object> logMap = new HashMap<>();
        logMap.put("msg","Property state changed to " + ApplicationState.getInstance().getPropertyStateName(state));
        logMap.put("state", state);
        logMap.put("timeStamp", DateUtil.getDate());
        logMap.put("userId", email);
        log.setValue(logMap);

        DatabaseReference propertyDoneRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyDoneDateURL(ccode, id));
        // Only DONE_STATE keeps a done date; every other state removes it.
        if(state == Constants.DONE_STATE) {
            propertyDoneRef.setValue(DateUtil.getDate());
        } else {
            propertyDoneRef.removeValue();
        }
    }

    /**
     * Sets one child of the property record, and only when that record exists, so a write never
     * creates a property that holds a single stray field. Firebase deletes the child when the
     * value is null.
     */
    public static void updatePropertyStatusFields(String id,final String child, final Object value){
        final String ccode = ApplicationState.getInstance().getCompanyId();

        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyURL(ccode, id));
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null){
                    dbRef.child(child).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        dbRef.addListenerForSingleValueEvent(listener);
    }

    /**
     * Same guarded single-field write as updatePropertyStatusFields, but for the release record. A
     * missing release is left absent.
     */
    public static void updateReleaseStatusFields(String id,final String child, final Object value){
        String ccode = ApplicationState.getInstance().getCompanyId();
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getReleaseURL(ccode, id));
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null){
                    dbRef.child(child).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        dbRef.addListenerForSingleValueEvent(listener);
    }
}
