/*
 * Turns company and record identifiers into location strings by joining path segments and handing
 * the relative path to Constants.generateURL, so every method returns whatever that call makes of
 * its path. Most paths sit under "data/<company>/", and a few fixed ones sit under "defs/",
 * "processor" or "companies/<company>/team". Two methods read the company from the
 * ApplicationState singleton instead of taking it as a parameter. No argument is checked: a null
 * is joined as the text "null" and an empty one leaves a doubled or trailing slash, e.g.
 * getReleaseURL("c1", "") yields "data/c1/releases/".
 */
package com.client.clearplan.cleardata.util;

import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;

public class FBObjectUtil {
    /**
     * Path of the whole lineup collection for a company; getLineupInstanceURL builds a single
     * lineup, and the blocker and drivable helpers extend that same per-lineup prefix.
     */
    public static String getLineupURL(String company) {
        String path = "data/" + company + "/lineups";
        return Constants.generateURL(path);
    }

    public static String getReleaseURL(String company, String id) {
        String path = "data/" + company + "/releases/" + id;
        return Constants.generateURL(path);
    }

    /**
     * Points at the releasedDate child of one release record, e.g. ("c1", "r9") gives
     * "data/c1/releases/r9/releasedDate".
     */
    public static String getReleaseDoneDateURL(String company, String id) {
        String path = "data/" + company + "/releases/" + id + "/releasedDate";
        return Constants.generateURL(path);
    }

    /**
     * Uses the same releasedDate child name as releases and property, but under the invoices
     * branch, so it is a child of the record that getInvoiceURL builds.
     */
    public static String getInvoiceDoneDateURL(String company, String id) {
        String path = "data/" + company + "/invoices/" + id + "/releasedDate";
        return Constants.generateURL(path);
    }

    public static String getPropertyURL(String company, String id) {
        String path = "data/" + company + "/property/" + id;
        return Constants.generateURL(path);
    }

    public static String getPropertyDoneDateURL(String company, String id) {
        String path = "data/" + company + "/property/" + id + "/releasedDate";
        return Constants.generateURL(path);
    }

    /**
     * Takes no company, so every caller gets the same path.
     */
    public static String getProcessorURL() {
        String path = "processor";
        return Constants.generateURL(path);
    }

    /**
     * The company is read from ApplicationState on each call, so the path follows whatever id is
     * stored there at that moment; if getCompanyId returns null, the path contains the text
     * "null".
     */
    public static String getIDProcessorURL(String lineupId) {
        ApplicationState appState = ApplicationState.getInstance();
        String company = appState.getCompanyId();

        String path = "data/" + company + "/lineupextras/" + lineupId + "/processor";
        return Constants.generateURL(path);
    }

    /**
     * Uses the same company lookup as getIDProcessorURL, under the pdfmake/property branch of one
     * lineup's extras.
     */
    public static String getPropertyNoticeURL(String lineupId) {
        ApplicationState appState = ApplicationState.getInstance();
        String company = appState.getCompanyId();
        String path = "data/" + company + "/lineupextras/" + lineupId + "/pdfmake/property";
        return Constants.generateURL(path);
    }

    /**
     * Definition paths under defs/ take no company, unlike the data/ paths, so every company gets
     * the same path.
     */
    public static String getLineupDefURL() {
        String path = "defs/lineups";
        return Constants.generateURL(path);
    }

    public static String getReleaseListURL(String company) {
        String path = "data/" + company + "/releases";
        return Constants.generateURL(path);
    }

    public static String getPropertyListURL(String company) {
        String path = "data/" + company + "/property";

        return Constants.generateURL(path);
    }

    public static String getLineupBlockerURL(String company, String lineup) {
        String path = "data/" + company + "/lineups/" + lineup + "/blocker";
        return Constants.generateURL(path);
    }

    public static String getLineupDrivableURL(String company, String lineup) {
        String path = "data/" + company + "/lineups/" + lineup + "/drivable";
        return Constants.generateURL(path);
    }

    /**
     * This one-argument overload returns the extras collection; the private three-argument
     * overload below adds one lineup and a subfolder.
     */
    public static String getLineupExtrasURL(String company) {
        String path = "data/" + company + "/lineupextras";
        return Constants.generateURL(path);
    }

    public static String getLineupNotesURL(String company, String lineup) {
        return getLineupExtrasURL(company, lineup, "notes");
    }

    public static String getLineupLogsURL(String company, String lineup) {
        return getLineupExtrasURL(company, lineup, "logs");
    }

    /**
     * The folder may span several segments: ("c1", "L2") gives
     * "data/c1/lineupextras/L2/media/forms".
     */
    public static String getLineupFormsURL(String company, String lineup) {
        return getLineupExtrasURL(company, lineup, "media/forms");
    }

    public static String getLineupSignedFormsURL(String company, String lineup) {
        return getLineupExtrasURL(company, lineup, "media/signed");
    }

    /**
     * Shared by the notes, logs, forms and signed helpers; folder is appended as given, slashes
     * included.
     */
    private static String getLineupExtrasURL(String company, String lineup, String folder) {
        String path = "data/" + company + "/lineupextras/" + lineup + "/" + folder;
        return Constants.generateURL(path);
    }

    public static String getLotsURL(String company) {
        String path = "data/" + company + "/lots";
        return Constants.generateURL(path);
    }

    /**
     * Rooted at companies/ rather than data/, so it lies outside the per-company data branch.
     */
    public static String getTeamURL(String company) {
        String path = "companies/" + company + "/team";
        return Constants.generateURL(path);
    }

    public static String getTagsURL(String company) {
        String path = "data/" + company + "/tags";
        return Constants.generateURL(path);
    }

    /**
     * Puts media/ in front of folder, so passing "forms" gives the same path as getLineupFormsURL.
     */
    public static String getLineupExtrasPicsURL(String company, String lineup, String folder) {
        String path = "data/" + company + "/lineupextras/" + lineup + "/media/" + folder;
        return Constants.generateURL(path);
    }

    public static String getLineupInstanceURL(String company, String id) {
        String path = "data/" + company + "/lineups/" + id;
        return Constants.generateURL(path);
    }

    public static String getReleaseStatesURL() {
        String path = "defs/releases";
        return Constants.generateURL(path);
    }

    public static String getPropertyStatesURL() {
        String path = "defs/property";
        return Constants.generateURL(path);
    }

    public static String getInvoiceURL(String company, String invoice) {
        String path = "data/" + company + "/invoices/" + invoice;
        return Constants.generateURL(path);
    }
}
