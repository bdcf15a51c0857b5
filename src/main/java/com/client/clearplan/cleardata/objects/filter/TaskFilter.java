package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.objects.lineup.Lineup;

/**
 * Matches a Lineup whose task under taskId is still open, meaning its state is below 10.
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
			Long i = (Long) (obj.getTasks().get(taskId)).get("state");
			if ((taskId.equals("keys"))) // skip keys in state 1 or 2
			{
				if ((i == 1 || i == 2)) {
					return false;
				}

			}
			if ((taskId.equals("pics"))) // skip pics in state 8
			{
				if ((i == 8)) {
					return false;
				}

			}
			// For example, state 3 matches and state 10 does not.
			if (i < Long.valueOf(10))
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
