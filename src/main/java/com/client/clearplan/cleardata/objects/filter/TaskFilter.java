package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.objects.lineup.Lineup;

/**
 * Matches a Lineup whose task under taskId is still open, meaning its state is below DONE_STATE.
 */
public class TaskFilter extends AbstractFilter<Lineup> {

	private String taskId;

	public TaskFilter(String name, String taskId) {
		super(name);
		this.taskId = taskId;
	}

	@Override
	public boolean runFilter(Lineup obj) {
		if (obj.getTasks() == null) {
			return false;
		} else if (obj.getTasks().get(taskId) != null) {
			// The task state must be stored as a Long. Another numeric type would make this cast
			// fail.
			Long state = (Long) (obj.getTasks().get(taskId)).get("state");
			if ((taskId.equals("keys"))) // skip keys in KEYS_PENDING_STATE or KEYS_QUOTED_STATE
			{
				if ((state == Constants.KEYS_PENDING_STATE || state == Constants.KEYS_QUOTED_STATE)) {
					return false;
				}

			}
			if ((taskId.equals("pics"))) // skip pics in PICS_UPLOAD_STATE
			{
				if ((state == Constants.PICS_UPLOAD_STATE)) {
					return false;
				}

			}
			// For example, state 3 matches and DONE_STATE does not.
			if (state < Long.valueOf(Constants.DONE_STATE))
				return true;
			else {
				return false;
			}
		} else {
			return false;
		}
	}

	public String getTaskId() {
		return this.taskId;
	}

}
