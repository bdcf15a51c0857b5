/*
 * Holds one vehicle record as mostly text fields, plus loosely typed fields (confirmed,
 * keys_reason, state, year) that keep whatever value was set. getState, getConfirmed and
 * getKeys_reason reduce those to a Long, a Boolean and text, while getYear returns its raw value.
 * Derived getters build a short vin, a display title and a fee string from the nested release map.
 * equals and hashCode rest on the vin, and the title is used only when both sides lack one.
 */
package com.client.clearplan.cleardata.objects;

import com.client.clearplan.cleardata.common.Utils;

import java.io.Serializable;
import java.util.Map;

public class Property implements Serializable {
    private String L6;
    private String bin;
    private String clientName;
    private String color;
    /**
     * Typed as Object so a Boolean or text can be stored as received; getConfirmed normalizes it.
     */
    private Object confirmed;
    private String debtor;
    private String hold;
    private Object keys_reason;
    private String last_user;
    private String lienholder;
    private String lot;
    private String make;
    private String model;
    private String rdnCaseId;
    private String recoveredDate;
    /**
     * Only its "fees" entry is read here, through getFees.
     */
    private Map<String, Object> release;
    private String releasedDate;
    private String scheduled;
    private Object state;
    private String status;
    private String user;
    private String vin;
    private Object year;

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getLienholder() {
        return lienholder;
    }

    public void setLienholder(String lienholder) {
        this.lienholder = lienholder;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(String releasedDate) {
        this.releasedDate = releasedDate;
    }

    public String getL6() {
        return L6;
    }

    public void setL6(String l6) {
        L6 = l6;
    }

    public String getRdnCaseId() {
        return rdnCaseId;
    }

    public void setRdnCaseId(String rdnCaseId) {
        this.rdnCaseId = rdnCaseId;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getRecoveredDate() {
        return recoveredDate;
    }

    public void setRecoveredDate(String recoveredDate) {
        this.recoveredDate = recoveredDate;
    }

    public String getHold() {
        return hold;
    }

    public void setHold(String hold) {
        this.hold = hold;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getDebtor() {
        return debtor;
    }

    public void setDebtor(String debtor) {
        this.debtor = debtor;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScheduled() {
        return scheduled;
    }

    public void setScheduled(String scheduled) {
        this.scheduled = scheduled;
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

    public String getLast_user() {
        return last_user;
    }

    public void setLast_user(String last_user) {
        this.last_user = last_user;
    }

    /**
     * True only when the value's text equals "true" ignoring case, so Boolean.TRUE and "TRUE" both
     * count; null and anything else give false.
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    /**
     * Returns the stored object as is; getMakeModelYearColor converts it to text itself.
     */
    public Object getYear() {
        return year;
    }

    public void setYear(Object year) {
        this.year = year;
    }

    public Map<String, Object> getRelease() {
        return release;
    }

    public void setRelease(Map<String, Object> release) {
        this.release = release;
    }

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
     * Returns the trimmed text of the "fees" entry, such as "125.5" for a Double 125.5, or null
     * when the map or the entry is missing.
     */
    public String getFees() {
        if (release != null && release.get("fees") != null) {
            return release.get("fees").toString().trim();
        }
        return null;
    }

    /**
     * Joins make, model, year and color with single spaces, trimming each and writing "NA" for
     * null or blank parts. Color also passes through Utils.convertCamelCase. Make "", model "
     * Sedan ", year 2015 and color null give "NA Sedan 2015 NA". The output always has four
     * space-separated parts, so equals can compare vin-less records by it.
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

        if (color != null && !color.trim().isEmpty()) {
            titleBuffer.append(Utils.convertCamelCase(color.toString().trim()));
        } else {
            titleBuffer.append("NA");
        }

        return titleBuffer.toString();
    }

    @Override
    public int hashCode() {
        // Vin-less objects all hash to 0, which keeps title-equal objects in the same bucket as
        // equals requires.
        return (vin == null) ? 0 : vin.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // With a vin on either side, only vins are compared; without one on both, the make,
        // model, year and color title decides.
        if (obj instanceof Property) {
            Property property = (Property) obj;
            if (vin != null || property.vin != null) {
                return vin != null && vin.equals(property.vin);
            } else {
                return getMakeModelYearColor().equals(property.getMakeModelYearColor());
            }
        }
        return false;
    }
}
