package com.client.clearplan.cleardata.objects.lineup;

import java.util.Map;

/**
 * Definition of one lineup task, read from "defs/lineups". Its states map each state name to the
 * numeric state stored on the lineup's task.
 */
public class LineupDef {
	private String name;
	private String desc;
	private String iconType;
	private int position;
	private boolean system;
	/**
	 * State name to the number stored on a task; null until the reader sets it.
	 */
	private Map<String, Integer> states;

	public LineupDef() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconType() {
		return iconType;
	}

	public void setIconType(String iconType) {
		this.iconType = iconType;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	/**
	 * Returns the stored map itself, so changes made through it reach this definition.
	 */
	public Map<String, Integer> getStates() {
		return states;
	}

	public void setStates(Map<String, Integer> states) {
		this.states = states;
	}
}
