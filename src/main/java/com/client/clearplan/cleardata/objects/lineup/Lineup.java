/*
 * Vehicle lineup record made of plain fields plus a tasks map keyed by task id, where each task is
 * a map of attributes such as state. Derived getters count tasks by state, pull notes out of the
 * "pp" and "keys" tasks, and build display strings. Lot names and tag names are resolved through
 * the ApplicationState singleton. equals and hashCode rest on the VIN and fall back to the make,
 * model, year and color summary only when both VINs are null.
 */
package com.client.clearplan.cleardata.objects.lineup;

import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Lineup implements Serializable {
	private static final long serialVersionUID = 3954747608037418337L;
	private String L6;
	private String CCode;
	private String clientId;
	private String clientName;
	private String color;
	private String debtor;
	private String lienholder;
	private String lienholderId;
	private String lot;

	private String make;
	private String model;
	private String orderDate;
	private String plate;
	private String recoveredDate;
	private List<ExtSystem> systems;
	/**
	 * The values are tag ids that getTagsName resolves; the keys are not read here.
	 */
	private Map<String, String> tags = null;
	/**
	 * Task id to attribute map. The counters cast the "state" attribute to Long, and the note
	 * getters read "bin", "code" and related keys.
	 */
	private Map<String, Map<String, Object>> tasks;
	/**
	 * Kept as Object and turned into text on read, so a numeric year and a string year both work.
	 */
	private Object year;
	private String vin;
	/**
	 * Read only through its text form by isBlocker.
	 */
	private Object blocker;

	public Lineup() {

	}

	public String getL6() {
		return this.L6;
	}

	public void setL6(String L6) {
		this.L6 = L6;
	}

	public String getCCode() {
		return CCode;
	}

	public void setCCode(String CCode) {
		this.CCode = CCode;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public String getLienholder() {
		return lienholder;
	}

	public void setLienholder(String lienholder) {
		this.lienholder = lienholder;
	}

	public String getLienholderId() {
		return lienholderId;
	}

	public void setLienholderId(String lienholderId) {
		this.lienholderId = lienholderId;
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
	 * Stores the text form of any value. A null argument throws NullPointerException at toString.
	 */
	public void setModel(Object model) {
		this.model = model.toString();
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getRecoveredDate() {
		return recoveredDate;
	}

	public void setRecoveredDate(String recoveredDate) {
		this.recoveredDate = recoveredDate;
	}

	public List<ExtSystem> getSystems() {
		return systems;
	}

	public void setSystems(List<ExtSystem> systems) {
		this.systems = systems;
	}

	public Map<String, String> getTags() {
		return this.tags;
	}

	/**
	 * Joins the names of known tags with spaces and skips any id that is not in the shared tag
	 * map. Returns "NA" when either map is null or when no id resolves. For example, values {"a",
	 * "zz"} where only "a" is named "Hold" give "Hold".
	 */
	public String getTagsName() {
		StringBuffer sb = new StringBuffer();
		Map<String, Tag> ptag = ApplicationState.getInstance().getTags();
		String tagsAvailable = "NA";
		if (ptag != null && tags != null) {
			Iterator<String> it = tags.values().iterator();
			while (it.hasNext()) {
				String tag = it.next();
				Tag t = ptag.get(tag);
				if (t != null) {
					sb.append(t.getName() + " ");
				}
			}
			if (!sb.toString().trim().isEmpty())
				tagsAvailable = sb.toString().trim();
		}
		return tagsAvailable;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public Map<String, Map<String, Object>> getTasks() {
		return this.tasks;
	}

	public void setTasks(Map<String, Map<String, Object>> tasks) {
		this.tasks = tasks;
	}

	/**
	 * Counts entries by walking the values, which gives the same result as tasks.size(). A null
	 * map counts as 0.
	 */
	public int getNumberOfTotalTasks() {
		if (tasks == null) {
			return 0;
		} else {
			Collection<Map<String, Object>> taskCollection = tasks.values();
			Iterator<Map<String, Object>> it = taskCollection.iterator();
			int counter = 0;
			while (it.hasNext()) {
				counter++;
				it.next();
			}
			return counter;
		}
	}

	/**
	 * Counts tasks whose state, cast to Long, equals DONE_STATE. A state stored as any other type
	 * throws ClassCastException.
	 */
	public int getNumberOfDoneTasks() {
		if (tasks == null) {
			return 0;
		} else {
			int counter = 0;
			Collection<Map<String, Object>> taskCollection = tasks.values();
			Iterator<Map<String, Object>> it = taskCollection.iterator();

			while (it.hasNext()) {
				Map<String, Object> task = it.next();
				// DONE_STATE means done
				if (task.get("state") != null && ((Long) task.get("state")).intValue() == Constants.DONE_STATE) {
					counter++;
				}
			}
			return counter;
		}

	}

	/**
	 * Ready means READY_STATE. A task with no state counts toward neither ready nor done.
	 */
	public int getNumberOfReadyTasks() {
		if (tasks == null) {
			return 0;
		} else {
			int counter = 0;
			Collection<Map<String, Object>> taskCollection = tasks.values();
			Iterator<Map<String, Object>> it = taskCollection.iterator();
			while (it.hasNext()) {
				Map<String, Object> task = it.next();
				// READY_STATE means ready
				if (task.get("state") != null && ((Long) task.get("state")).intValue() == Constants.READY_STATE) {
					counter++;
				}
			}
			return counter;
		}
	}

	public int getNumberOfInProgressTasks() {
		// Counts everything that is neither done nor ready, so tasks with no state count as in
		// progress. For example, 5 tasks with 2 done and 1 ready give 2.
		return getNumberOfTotalTasks() - (getNumberOfDoneTasks() + getNumberOfReadyTasks());
	}

	/**
	 * Reads "bin" from the "pp" task and trims it. Returns null when the tasks map, the "pp" task
	 * or the "bin" value is missing.
	 */
	public String getStorageNote() {
		String bin = null;
		if (tasks != null) {
			if (tasks.get("pp") != null) {
				Object tmp = tasks.get("pp").get("bin");
				if (tmp != null) {
					bin = tmp.toString().trim();
				}

			}

		}
		return bin;
	}

	/**
	 * Same lookup as getStorageNote, but for "bin_date".
	 */
	public String getStorageNoteDate() {
		String bin_date = null;
		if (tasks != null) {
			if (tasks.get("pp") != null) {
				Object tmp = tasks.get("pp").get("bin_date");
				if (tmp != null) {
					bin_date = tmp.toString().trim();
				}
			}

		}
		return bin_date;
	}

	/**
	 * Same lookup as getStorageNote, but for "bin_user".
	 */
	public String getStorageNoteUser() {
		String bin_user = null;
		if (tasks != null) {
			if (tasks.get("pp") != null) {
				Object tmp = tasks.get("pp").get("bin_user");
				if (tmp != null) {
					bin_user = tmp.toString().trim();
				}
			}

		}
		return bin_user;
	}

	/**
	 * Reads "code" from the "keys" task and trims it, with the same null rules as the storage
	 * notes.
	 */
	public String getKeyNote() {
		String code = null;
		if (tasks != null) {
			if (tasks.get("keys") != null) {
				Object tmp = tasks.get("keys").get("code");
				if (tmp != null) {
					code = tmp.toString().trim();
				}
			}

		}
		return code;
	}

	/**
	 * Same lookup as getKeyNote, but for "key_date".
	 */
	public String getKeyNoteDate() {
		String key_date = null;
		if (tasks != null) {
			if (tasks.get("keys") != null) {
				Object tmp = tasks.get("keys").get("key_date");
				if (tmp != null) {
					key_date = tmp.toString().trim();
				}
			}
		}
		return key_date;
	}

	/**
	 * Same lookup as getKeyNote, but for "key_user".
	 */
	public String getKeyNoteUser() {
		String key_user = null;
		if (tasks != null) {
			if (tasks.get("keys") != null) {
				Object tmp = tasks.get("keys").get("key_user");
				if (tmp != null) {
					key_user = tmp.toString().trim();
				}
			}
		}
		return key_user;
	}

	/*
	 * VIN
	 */
	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	/**
	 * Returns the text form of whatever year holds, or null.
	 */
	public String getYear() {
		return year == null ? null : year.toString();
	}

	public void setYear(Object year) {
		this.year = year;
	}

	public boolean isBlocker() {
		// Only a value whose text is "true" in any case counts, so Boolean.TRUE and "TRUE" both
		// qualify. Null and any other value give false.
		return blocker == null ? false : blocker.toString().equalsIgnoreCase("true") ? true : false;
	}

	public void setBlocker(Object blocker) {
		this.blocker = blocker;
	}

	/**
	 * Builds "make model year color", writing NA for each null or blank part and passing color
	 * through Utils.convertCamelCase. For example, make "Ford", a blank model, year 2015 and a
	 * null color give "Ford NA 2015 NA".
	 */
	public String getMakeModelYearColor() {
		StringBuffer buf = new StringBuffer();
		if (make != null && !make.trim().isEmpty()) {
			buf.append(make.trim());
		} else
			buf.append("NA");
		buf.append(" ");
		if (model != null && !model.trim().isEmpty()) {
			buf.append(model.trim());
		} else
			buf.append("NA");
		buf.append(" ");
		if (year != null && !year.toString().trim().isEmpty()) {
			buf.append(year.toString().trim());
		} else
			buf.append("NA");
		buf.append(" ");
		if (color != null && !color.toString().trim().isEmpty()) {
			buf.append(Utils.convertCamelCase(color.toString().trim()));
		} else
			buf.append("NA");
		return buf.toString();
	}

	public String getLast8Vin() {
		if (vin != null) {
			// Keeps the last 8 characters, so a 17-character VIN yields characters 10 to 17. A VIN
			// of 8 characters or fewer comes back unchanged.
			return (vin.length() > 8 ? vin.substring(vin.length() - 8) : vin);
		} else
			return vin;

	}

	public String getLotName() {

		// Resolves the lot id through the shared lot map. Returns an empty string when no Location
		// is found.
		if (ApplicationState.getInstance().getLots().get(getLot()) != null) {
			Location location = ApplicationState.getInstance().getLots().get(getLot());
			return location.getName();
		}
		return "";
	}

	@Override
	public int hashCode() {
		// Uses only the VIN, so lineups without a VIN all share hash 0. That stays consistent with
		// the summary fallback in equals.
		return vin == null ? 0 : vin.hashCode();

	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Lineup) {
			Lineup my = (Lineup) other;
			// Lineups with a VIN on either side compare by VIN only. Without one on both, the make,
			// model, year and color summary is compared instead.
			if (vin != null || my.vin != null)
				return vin != null && vin.equals(my.vin);
			else
				return getMakeModelYearColor().equals(my.getMakeModelYearColor());
		} else {
			return false;
		}
	}
}
