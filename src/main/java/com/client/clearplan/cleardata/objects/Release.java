/*
 * Holds one vehicle release record as mostly text fields, plus loosely typed fields (year, state,
 * drivable, has_keys, release_approved, confirmed, keys_reason) that keep whatever value was set.
 * Getters reduce state to a Long defaulting to 0, release_approved and confirmed to Booleans
 * defaulting to false, and year and keys_reason to text or null. drivable and has_keys come back
 * raw. Derived getters build a short vin, a display title and a fee string from the nested release
 * map. equals and hashCode rest on the vin, and the title is used only when both sides lack one.
 */
package com.client.clearplan.cleardata.objects;

import com.client.clearplan.cleardata.common.Utils;

import java.io.Serializable;
import java.util.Map;

public class Release implements Serializable {
    private String clientName;
    private String lot;
    private String debtor;
    private String make;
    private String model;
    private String color;
    private String vin;
    private Object year;
    private String status;
    private Object state;
    private String recoveredDate;
    private String release_reason;
    /**
     * drivable and has_keys are stored and returned as Object, so callers must handle whatever
     * type was set.
     */
    private Object drivable;
    private Object has_keys;
    private Object release_approved;
    private Object confirmed;
    private Object keys_reason;
    /**
     * Only its "fees" entry is read here, through getFees.
     */
    private Map<String, Object> release;
    private String lienholder;
    private String L6;
    private String rdnCaseId;
    private String getRdnCaseId;
    private String last_user;
    private String scheduled;
    private String hold;
    private String releasedDate;
    private String user;
    private String company_name;
    private String lienholderId;
    private String clientid;

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getLienholderId() {
        return lienholderId;
    }

    public void setLienholderId(String lienholderId) {
        this.lienholderId = lienholderId;
    }

    public String getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(String releasedDate) {
        this.releasedDate = releasedDate;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRdnCaseId() {
        return rdnCaseId;
    }

    public void setRdnCaseId(String rdnCaseId) {
        this.rdnCaseId = rdnCaseId;
    }

    public String getL6() {
        return L6;
    }

    public void setL6(String l6) {
        L6 = l6;
    }

    public String getGetRdnCaseId() {
        return getRdnCaseId;
    }

    public void setGetRdnCaseId(String getRdnCaseId) {
        this.getRdnCaseId = getRdnCaseId;
    }

    public String getLast_user() {
        return last_user;
    }

    public void setLast_user(String last_user) {
        this.last_user = last_user;
    }

    public String getScheduled() {
        return scheduled;
    }

    public void setScheduled(String scheduled) {
        this.scheduled = scheduled;
    }

    public String getHold() {
        return hold;
    }

    public void setHold(String hold) {
        this.hold = hold;
    }

    public String getLienholder() {
        return lienholder;
    }

    public void setLienholder(String lienholder) {
        this.lienholder = lienholder;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public Map<String, Object> getRelease() {
        return release;
    }

    public void setRelease(Map<String, Object> release) {
        this.release = release;
    }

    public String getRelease_reason() {
        return release_reason;
    }

    public void setRelease_reason(String release_reason) {
        this.release_reason = release_reason;
    }

    public Object getDrivable() {
        return drivable;
    }

    public void setDrivable(Object drivable) {
        this.drivable = drivable;
    }

    public Object getHas_keys() {
        return has_keys;
    }

    public void setHas_keys(Object has_keys) {
        this.has_keys = has_keys;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDebtor() {
        return debtor;
    }

    public void setDebtor(String debtor) {
        this.debtor = debtor;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    /**
     * The argument must be non-null, since toString is called on it before storing.
     */
    public void setModel(Object model) {
        this.model = model.toString();
    }

    public String getRecoveredDate() {
        return recoveredDate;
    }

    public void setRecoveredDate(String recoveredDate) {
        this.recoveredDate = recoveredDate;
    }

    /**
     * A null state gives 0. Otherwise the value's text must be a plain integer: a Double 3.0
     * prints "3.0" and makes parseLong throw NumberFormatException.
     */
    public Long getState() {
        if (state == null)
            return 0L;
        return Long.parseLong(state.toString());
    }

    public void setState(Object state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * Returns the year's text, so a number 2015 and the string "2015" both give "2015"; null stays
     * null.
     */
    public String getYear() {
        if (year == null)
            return null;
        return year.toString();
    }

    public void setYear(Object year) {
        this.year = year;
    }

    /**
     * True only when the value's text equals "true" ignoring case, so Boolean.TRUE and "True" both
     * count; null and anything else give false.
     */
    public Boolean getRelease_approved() {
        if (release_approved == null)
            return false;
        else
            return release_approved.toString().equalsIgnoreCase("true");
    }

    public void setRelease_approved(Object release_approved) {
        this.release_approved = release_approved;
    }

    /**
     * Follows the same rule as getRelease_approved: only text equal to "true", ignoring case,
     * gives true.
     */
    public Boolean getConfirmed() {
        if (confirmed == null)
            return false;
        else
            return confirmed.toString().equalsIgnoreCase("true");
    }

    public void setConfirmed(Object confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Gives the text of whatever was stored, or null when nothing was set.
     */
    public String getKeys_reason() {
        if (keys_reason == null)
            return null;
        else
            return keys_reason.toString();
    }

    public void setKeys_reason(Object keys_reason) {
        this.keys_reason = keys_reason;
    }

    /**
     * Takes the last 8 characters when the vin is longer than 8: "ABCDEFGHJ12345678" gives
     * "12345678". Vins of 8 or fewer characters, and null, come back unchanged.
     */
    public String getLast8Vin() {
        String lastEightVin = vin;
        if (vin != null && vin.length() > 8) {
            lastEightVin = vin.substring(vin.length() - 8);
        }
        return lastEightVin;
    }

    /**
     * Joins make, model, year and color with single spaces, trimming each and writing "NA" for
     * null or blank parts. Color also passes through Utils.convertCamelCase. Make "", model "
     * Sedan ", year 2015 and color null give "NA Sedan 2015 NA". Records with the same four parts
     * produce the same string.
     */
    public String getMakeModelYearColor() {
        StringBuffer titleBuffer = new StringBuffer();
        if (make != null && !make.trim().isEmpty()) {
            titleBuffer.append(make.trim());
        } else {
            titleBuffer.append("NA");
        }

        titleBuffer.append(" ");

        if (model != null && !model.trim().isEmpty()) {
            titleBuffer.append(model.trim());
        } else {
            titleBuffer.append("NA");
        }

        titleBuffer.append(" ");

        if (year != null && !year.toString().trim().isEmpty()) {
            titleBuffer.append(year.toString().trim());
        } else {
            titleBuffer.append("NA");
        }

        titleBuffer.append(" ");

        // Color is the only part reshaped beyond trimming, so two colors that differ only in the
        // way convertCamelCase normalizes them give the same title.
        if (color != null && !color.trim().isEmpty()) {
            titleBuffer.append(Utils.convertCamelCase(color.toString().trim()));
        } else {
            titleBuffer.append("NA");
        }

        return titleBuffer.toString();
    }

    /**
     * Returns the trimmed text of the "fees" entry, such as "125.5" for a Double 125.5, or null
     * when the map or the entry is missing.
     */
    public String getFees() {
        if (release != null && release.get("fees") != null) {
            return release.get("fees").toString().trim();
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Vin-less objects all hash to 0, which keeps title-equal objects in the same bucket as
        // equals requires.
        return (vin == null) ? 0 : vin.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by vin when either object has one, otherwise by title string. A vin-less
        // object never equals one that has a vin.
        if (obj instanceof Release) {
            Release release = (Release) obj;
            if (vin != null || release.vin != null) {
                return vin != null && vin.equals(release.vin);
            } else {
                return getMakeModelYearColor().equals(release.getMakeModelYearColor());
            }
        }
        return false;
    }
}
