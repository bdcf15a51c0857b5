/*
 * Shows a full-screen dialog with one discrete slider per lineup task, letting the user move each
 * task between its definition's states and writing each move through FirebaseUpdateHelper.
 * populateTasks orders the lineup definitions by position and builds a TaskSliderView for each one
 * that the lineup holds with a state; it reruns on resume and on each data change the activity
 * reports. Each slider maps positions to state values in ascending order, and on a move it writes
 * the state itself or hands the write to a dialog for "keys", "pics" or "pp". Tick labels wait for
 * the first measured label width, which later sliders reuse.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.objects.lineup.LineupDef;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Obtained from newInstance, which sets activity and lineup and registers the data-change
 * listener; onDestroy unregisters that listener again.
 */
public class LineupTasksDialogFragment extends DialogFragment {

	// measured once per dialog and shared by its task sliders
	private int tickMarkLabelsRelativeLayoutWidth;

	/**
	 * Registered with the activity in newInstance, so a lineup data change rebuilds every slider
	 * from the current lineup.
	 */
	public LineupDetailActivity.LineupDateChangeListener lineupDateChangeListener = new LineupDetailActivity.LineupDateChangeListener() {
		@Override
		public void onLineupDataChange() {
			populateTasks();
		}
	};

	private LinearLayout tasksLinearLayout;

	private LineupDetailActivity activity;

	public Lineup lineup;

	/**
	 * Sets the fields directly instead of through fragment arguments, and hooks the listener up at
	 * creation, before the dialog is shown.
	 */
	static LineupTasksDialogFragment newInstance(LineupDetailActivity activity, Lineup lineup) {
		LineupTasksDialogFragment dialog = new LineupTasksDialogFragment();
		dialog.activity = activity;
		dialog.lineup = lineup;

		activity.setLineupDateChangeListener(dialog.lineupDateChangeListener);

		return dialog;
	}

	public LineupTasksDialogFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A full-screen theme with no title bar; the close icon in the layout is the only dismiss
		// control built here.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar_Fullscreen);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity's listener, so later data changes no longer call populateTasks on
		// this destroyed dialog.
		activity.setLineupDateChangeListener(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_tasks_dialog,container,false);

		this.tasksLinearLayout = (LinearLayout) view.findViewById(R.id.fragment_lineup_tasks_sliders_layout);

		ImageView closeButton = (ImageView) view.findViewById(R.id.tasks_sliders_closeBtn);
		closeButton.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_times_circle));
		closeButton .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LineupTasksDialogFragment.this.dismiss();
			}
		});
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the sliders on every resume, so state written while the dialog was hidden, such
		// as during the photos activity, shows up.
		populateTasks();
	}

	/**
	 * Adds one slider per qualifying definition. The comparator orders keys by their definition's
	 * position, so definitions at positions 3, 1 and 2 appear in the order 1, 2, 3.
	 */
	void populateTasks () {
		final Map<String, LineupDef> defs = ApplicationState.getInstance().getLineupDefinitions();

		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String k1, String k2) {
				return defs.get(k1).getPosition() - defs.get(k2).getPosition();
			}
		};
		Map<String, LineupDef> sorted = new TreeMap<String, LineupDef>(comparator);
		sorted.putAll(defs);

		// Clearing happens before the null check, so a lineup with no tasks leaves the dialog
		// empty rather than showing stale sliders.
		tasksLinearLayout.removeAllViewsInLayout();

		Map<String, Map<String, Object>> tasks = lineup.getTasks();
		if (tasks == null)
			return;

		for (Map.Entry<String, LineupDef> entry : sorted.entrySet()) {

			String taskId = entry.getKey();

			// Only definitions that this lineup actually has as tasks, with a state, get a slider.
			// Definition order decides the display order, not task order.
			if (tasks.containsKey(taskId) && tasks.get(taskId).get("state") != null) {
				// The TaskSliderView attaches its own row to tasksLinearLayout, so no reference to
				// the instance is kept.
				new TaskSliderView(getContext(), tasksLinearLayout, taskId, entry.getValue(), lineup);
			}
		}
	}

	/**
	 * Builds and wires one slider row: the state lookup tables, the initial position, the change
	 * handler that writes state, and the tick-mark labels under the slider.
	 */
	private class TaskSliderView {
		final Context mContext;

		private DiscreteSlider discreteSlider;
		private RelativeLayout tickMarkLabelsRelativeLayout;
		private TextView name;

		private LineupDef lineupDef;
		private Lineup lineup;
		/**
		 * Every state value of the definition in ascending order; index i is slider position i.
		 */
		List<Integer> taskStates;
		/**
		 * State value to state name, sorted by value; its values give the label texts in the same
		 * order as taskStates.
		 */
		private Map<Integer,String> stateMap;
		/**
		 * The state the slider last stood at, used to detect a DONE to DONE move and to fill the
		 * wrapper's old state.
		 */
		private int oldTaskState;



		TaskSliderView(Context context, LinearLayout parentLayoutForSlider, final String taskId, LineupDef lineupDef, final Lineup lineup) {
			this.mContext = context;
			this.lineupDef = lineupDef;
			this.lineup = lineup;
			// The context must be an Activity; its inflater builds the row, which is attached to
			// the parent only at the end of the constructor.
			LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
			View sliderViewLayout = layoutInflater.inflate(R.layout.tasksliderlayout, null);

			name = (TextView)sliderViewLayout.findViewById(R.id.taskslider_task_name);
			name.setText(lineupDef.getName());

			tickMarkLabelsRelativeLayout = (RelativeLayout)sliderViewLayout.findViewById(R.id.taskslider_labels_layout);

			discreteSlider = (DiscreteSlider)sliderViewLayout.findViewById(R.id.taskslider_discrete_slider);
			// One tick per state, so the tick count equals the size of taskStates.
			discreteSlider.setTickMarkCount(getStates().size());


			Map<String,Integer> states = getStates();

			// Inverts the definition's name-to-value map. Example:
			// {"pending":5,"started":10,"finished":20} gives stateMap
			// {5:pending,10:started,20:finished} and taskStates [5,10,20].
			stateMap = new TreeMap<Integer, String>();
			for (Map.Entry<String,Integer> entry : states.entrySet())
				stateMap.put(entry.getValue(), entry.getKey());

			taskStates = new ArrayList<Integer>();
			for (Map.Entry<Integer,String> entry : stateMap.entrySet())
				taskStates.add(entry.getKey());


			final Map<String,Object> taskValue = lineup.getTasks().get(taskId);
			// The stored state is read as a Long, the type this cast expects.
			Long taskState = (Long)taskValue.get("state");


			// With taskStates [5,10,20], a stored 10 gives position 1; a stored value absent from
			// the list gives -1.
			int sliderPosition = taskStates.indexOf(taskState.intValue());
			discreteSlider.setPosition(sliderPosition);

			// Position -1 means the stored state matches no tick, and the blue thumb marks that
			// case.
			if(sliderPosition == -1) {
				discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.blue_draw_thumb));
			}

			oldTaskState = taskState.intValue();

			discreteSlider.setOnDiscreteSliderChangeListener(new DiscreteSlider.OnDiscreteSliderChangeListener() {
				@Override
				public void onPositionChanged(int position) {

					// Recolours every label: the one at the new position orange, the rest gray.
					// The default thumb replaces the blue one once a real position is chosen.
					int childrenCount = tickMarkLabelsRelativeLayout.getChildCount();

					for (int i = 0; i < childrenCount; i++) {
						TextView labelView = (TextView) tickMarkLabelsRelativeLayout.getChildAt(i);

						if (position != -1) {
							discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.thumb)); //default
						}

						if (i == position) {
							labelView.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
						} else {
							labelView.setTextColor(mContext.getResources().getColor(R.color.gray));
						}
					}

					// Maps the position back to a state value; position 2 with taskStates
					// [5,10,20] gives 20.
					final Integer state = taskStates.get(position);

					// Moving from DONE_STATE to DONE_STATE writes nothing. Every other move is recorded,
					// including moves between the same other values.
					if (!(oldTaskState == Constants.DONE_STATE && state == Constants.DONE_STATE)) {
						// The wrapper is filled before oldTaskState changes, so it carries the
						// previous state alongside the new one.
						final SnackbarWrapper wrapper = new SnackbarWrapper();
						wrapper.vin = lineup.getVin();
						wrapper.taskId = taskId;
						wrapper.taskName = lineupDef.getName();
						wrapper.oldTaskState = oldTaskState;
						wrapper.newTaskState = state;
						wrapper.taskValue = taskValue;

						// oldTaskState moves to the new state before any write or dialog, so a
						// dialog's later outcome doesn't change what the next move compares
						// against.
						oldTaskState = state.intValue();

						if (state.intValue() == Constants.DONE_STATE) {
							// For "keys", onTaskStateDone returns true and its dialog buttons do
							// the write. For other tasks DONE_STATE is written here directly.
							if (!onTaskStateDone(taskId, Constants.DONE_STATE, wrapper))
								FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, Constants.DONE_STATE);

							// this new task is the last uncompleted task for this lineup; for "keys"
							// the dialog buttons add the entry with the state they write
							if (!"keys".equals(taskId) && areAllTasksDone(lineup, taskId)) {
								FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
							}
						} else {

							// A true result means needsSpecialAction has written the state or left
							// the write to its dialog, so the plain write below is skipped.
							if (needsSpecialAction(taskId, state, wrapper))
								return;

							FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, state.intValue());
						}
					}
				}
			});

			// The label width belongs to the dialog. Once one slider has measured it, later sliders
			// lay out their labels at once instead of waiting for a layout pass.
			if (tickMarkLabelsRelativeLayoutWidth != 0) {
				addTickMarkTextLabels(sliderPosition);
			}else {
				// The first slider waits for layout because its label area has no measured width
				// until then.
				tickMarkLabelsRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						addTickMarkTextLabels(sliderPosition);
						if (tickMarkLabelsRelativeLayoutWidth != 0) {
							// Removed only after a width is cached, so a pass that still measures
							// zero simply tries again on the next layout pass.
							tickMarkLabelsRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
			}

			// A one-space label keeps the label area non-empty before tick labels exist;
			// addTickMarkTextLabels removes it when it rebuilds, and when labels were added just
			// above it stays as the last child.
			TextView blankLabelView = new TextView(mContext);
			blankLabelView.setText(" ");
			tickMarkLabelsRelativeLayout.addView(blankLabelView);
			parentLayoutForSlider.addView(sliderViewLayout);
		}

		/**
		 * Returns true when every task except newTaskId is in DONE_STATE. A lineup whose only task
		 * is newTaskId counts as all done.
		 */
		private boolean areAllTasksDone(Lineup lineup, String newTaskId) {
			// Example: keys and pics at DONE_STATE, pp at another state, newTaskId "pp" gives
			// true; with pics not done it returns false at pics.
			for (Map.Entry<String,Map<String,Object>> entry : lineup.getTasks().entrySet()) {
				if (newTaskId.equals(entry.getKey()))
					continue;

				// Compared against a Long, so a missing state or one stored as another numeric
				// type counts as not done.
				if (!Long.valueOf(Constants.DONE_STATE).equals(entry.getValue().get("state")))
					return false;
			}

			return true;
		}

		/**
		 * Writes the keys task with the answer to "Do we have keys?". Blank or untouched input keeps
		 * the previous keys_reason; has_keys is set by whichever button was pressed.
		 */
		private void saveKeysAnswer(String taskId, Map<String,Object> keysTask, String newReason, boolean hasKeys, int newState) {
			// Example: input "  A12 " stores "A12"; null or only spaces leaves keys_reason as it
			// was.
			if (newReason != null && !newReason.trim().isEmpty()) {
				keysTask.put("keys_reason", newReason.trim());
			}

			keysTask.put("has_keys", hasKeys);

			FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, keysTask, newState);
			// Each button finishes the done flow here, since the slider handler skips the
			// processor entry for keys.
			if (areAllTasksDone(lineup, taskId)) {
				FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
			}
		}

		/**
		 * Handles reaching DONE_STATE. It returns true only when a dialog now owns the write
		 * ("keys"). For "pp" it asks an extra question but still lets the caller write the state.
		 */
		private boolean onTaskStateDone(final String taskId, final int newState, SnackbarWrapper wrapper) {

			if ("keys".equals(taskId)) {

				// Holds the latest text; alwaysCallInputCallback updates it on every edit, and it
				// stays empty if the user never types, which saveKeysAnswer treats as no new
				// reason.
				final Map<String,String> enteredText = new HashMap<>(1);
				final Map<String,Object> keysTask = lineup.getTasks().get("keys");
				String currentReason = (String)keysTask.get("keys_reason");

				new MaterialDialog.Builder(mContext)
						.title("Key Reason")
						.positiveText("Yes")
						.negativeText("No")
						.alwaysCallInputCallback()
						.icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
						.content("Do we have keys? You can enter a reason if you'd like. This reason gets overwritten everytime it is updated.")
						.inputType(InputType.TYPE_CLASS_TEXT)
						.input("Reason", currentReason, new MaterialDialog.InputCallback() {
							@Override
							public void onInput(MaterialDialog dialog, CharSequence input) {
								enteredText.put("input", input.toString());
							}
						})
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								saveKeysAnswer(taskId, keysTask, enteredText.get("input"), true, newState);
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								saveKeysAnswer(taskId, keysTask, enteredText.get("input"), false, newState);
							}
						})
						.show();
				// True tells the slider handler that the buttons will write DONE_STATE; closing
				// the dialog without a button writes nothing.
				return true;
			} else if ("pp".equals(taskId)) {
				new MaterialDialog.Builder(mContext)
						.title("Personal Property")
						.content("Did this account have personal property?")
						.icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
						.negativeText("No")
						.positiveText("Yes")
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// Only Yes adds a personal-property processor entry; No just
								// closes, and the caller writes DONE_STATE either way.
								FirebaseUpdateHelper.addProcessorEntry(lineup.getVin(), Constants.PROCESSOR_TYPE_PP);
							}
						}).show();
			}

			return false;
		}

		/**
		 * Returns true when it has taken over the write, by writing now or by leaving it to a
		 * dialog; false sends the caller on to write the state. Only keys at KEYS_CUTTING_STATE,
		 * pics at PICS_SNAP_STATE or PICS_UPLOAD_STATE, and pp at PP_STORING_STATE get special
		 * handling.
		 */
		private boolean needsSpecialAction(String taskId, final Integer state, SnackbarWrapper wrapper) {
			if ("keys".equals(taskId)) {
				// For "keys" KEYS_CUTTING_STATE, a Key Note dialog stores the code. Both buttons still
				// write KEYS_CUTTING_STATE, stamped with the user and date. A blank code leaves the
				// stored code and status fields unchanged.
				if (state == Constants.KEYS_CUTTING_STATE) {
					final Map<String,String> enteredText = new HashMap<>(1);
					final Map<String,Object> keysTask = lineup.getTasks().get("keys");
					String currentCode = (String)keysTask.get("code");
					new MaterialDialog.Builder(mContext)
							.title("Key Note")
							.positiveText("Update It")
							.negativeText("Cancel")
							.alwaysCallInputCallback()
							.icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
							.content("Add something important, such as a keycode. This note gets overwritten everytime it is updated.")
							.inputType(InputType.TYPE_CLASS_TEXT)
							.input("Key Code", currentCode, new MaterialDialog.InputCallback() {
								@Override
								public void onInput(MaterialDialog dialog, CharSequence input) {
									enteredText.put("input", input.toString());
								}
							})
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									String newCode = enteredText.get("input");

									if(newCode != null && !newCode.trim().isEmpty()) {
										keysTask.put("code", newCode.trim());

										// The trimmed code is also copied into the property and
										// release status records under the keys_reason field.
										FirebaseUpdateHelper.updatePropertyStatusFields(lineup.getVin(), "keys_reason", newCode.trim());
										FirebaseUpdateHelper.updateReleaseStatusFields(lineup.getVin(), "keys_reason", newCode.trim());
									}

									// The user and date are stamped even when the code is blank.
									keysTask.put("key_user", ApplicationState.getInstance().getCurrentUser());
									keysTask.put("key_date", DateUtil.getDate());

									FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, keysTask, state.intValue());
								}
							})
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// Cancel still writes KEYS_CUTTING_STATE with user and date,
									// leaving the code as it was.
									keysTask.put("key_user", ApplicationState.getInstance().getCurrentUser());
									keysTask.put("key_date", DateUtil.getDate());
									FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, keysTask, state.intValue());
								}
							})
							.show();

					return true;
				}
			} else if ("pics".equals(taskId)) {
				// The state is written before the photos activity starts, so the move is saved
				// even if the photo flow is abandoned. The request code REQUEST_PICS_IMAGES is handled
				// by the activity.
				if (state == Constants.PICS_SNAP_STATE || state == Constants.PICS_UPLOAD_STATE) {
					Map<String, Object> taskValue = lineup.getTasks().get(taskId);
					FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, state.intValue());

					// Started from the hosting activity, so the result arrives there rather than
					// in this fragment.
					getActivity().startActivityForResult(Constants.getPhotosIntent(getActivity()), Constants.REQUEST_PICS_IMAGES);

					return true;
				}
			} else if ("pp".equals(taskId)) {
				// showPP returns false, so the caller still writes PP_STORING_STATE while the
				// property dialog stays open.
				if (state == Constants.PP_STORING_STATE) {
					return showPP(taskId, state, wrapper);
				}
			}
			return false;
		}

		/**
		 * Shows the personal property actions for PP_STORING_STATE. It always returns false, so the
		 * caller also writes PP_STORING_STATE.
		 */
		private boolean showPP(final String taskId, final Integer state, SnackbarWrapper snackbarWrapper) {
			// Each of the four buttons is null-checked below, so a layout lacking one simply omits
			// that action.
			MaterialDialog dialog = new MaterialDialog.Builder(mContext)
					.title("Personal Property")
					.icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
					.customView(R.layout.edit_private_property, true)
					.build();

			Button add = (Button) dialog.getCustomView().findViewById(R.id.add_property_photos);
			Button update = (Button) dialog.getCustomView().findViewById(R.id.update_storage_note);
			Button done = (Button) dialog.getCustomView().findViewById(R.id.done_with_property);
			Button close = (Button) dialog.getCustomView().findViewById(R.id.close_private_property);

			if (add != null) {
				add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Dismissed first so the property dialog is gone when the photos activity
						// returns.
						dialog.dismiss();
						// The request code REQUEST_PP_IMAGES separates property photos from the
						// REQUEST_PICS_IMAGES used for task photos.
						getActivity().startActivityForResult(Constants.getPhotosIntent(getActivity()), Constants.REQUEST_PP_IMAGES);
					}
				});
			}

			if (update != null) {
				update.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Raw map types are used here, so the entered text is cast back to String
						// when read.
						final Map enteredText = new HashMap(1);
						final Map taskValue = lineup.getTasks().get(taskId);
						String currentNote = (String)taskValue.get("bin");

						new MaterialDialog.Builder(mContext)
								.title("Storage Note")
								.positiveText("Update It")
								.negativeText("Cancel")
								.alwaysCallInputCallback()
								.icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
								.content("Add something important, like a storage location or bin number. This note gets overwritten everytime it is updated.")
								.inputType(InputType.TYPE_CLASS_TEXT)
								.input("Storage Note", currentNote, new MaterialDialog.InputCallback() {
									@Override
									public void onInput(MaterialDialog dialog, CharSequence input) {
										enteredText.put("input", input.toString());
									}
								})
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										String newBin = (String) enteredText.get("input");

										// A blank note leaves bin unchanged; a non-blank one is
										// also copied to the property status record.
										if (newBin != null && !newBin.trim().isEmpty()) {
											taskValue.put("bin", newBin.trim());
											FirebaseUpdateHelper.updatePropertyStatusFields(lineup.getVin(), "bin", newBin.trim());
										}

										taskValue.put("bin_user", ApplicationState.getInstance().getCurrentUser());
										taskValue.put("bin_date", DateUtil.getDate());
										// Written with PP_STORING_STATE, the state this dialog was
										// opened for.
										FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, state.intValue());
									}
								})
								.show();
					}
				});
			}

			if (done != null) {

				done.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Marks the wrapper as coming from PP_STORING_STATE before this task is moved
						// straight to DONE_STATE.
						snackbarWrapper.oldTaskState = Constants.PP_STORING_STATE;
						Map<String,Object> taskValue = lineup.getTasks().get(taskId);
						// The slider position is not moved here; only the stored state becomes
						// DONE_STATE.
						FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, Constants.DONE_STATE);
						dialog.dismiss();

						// this new task is the last uncompleted task for this lineup
						if (areAllTasksDone(lineup, taskId)) {
							FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
						}

						// Then asks the same personal-property question that onTaskStateDone asks
						// for pp.
						new MaterialDialog.Builder(mContext)
								.title("Personal Property")
								.content("Did this account have personal property?")
								.icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
								.negativeText("No")
								.positiveText("Yes")
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										FirebaseUpdateHelper.addProcessorEntry(lineup.getVin(), Constants.PROCESSOR_TYPE_PP);
									}
								}).show();
					}
				});
			}

			if (close != null) {

				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

					}
				});
			}

			dialog.show();
			return  false;
		}

		private void addTickMarkTextLabels(int position) {
			// Returns without drawing when no width is cached and this label area still measures
			// zero; the layout listener retries.
			if (tickMarkLabelsRelativeLayoutWidth == 0) {
				if (tickMarkLabelsRelativeLayout.getMeasuredWidth() == 0) {
					return;
				}
				tickMarkLabelsRelativeLayoutWidth = tickMarkLabelsRelativeLayout.getMeasuredWidth();
			}

			int tickMarkCount = discreteSlider.getTickMarkCount();
			float tickMarkRadiusInPx = discreteSlider.getTickMarkRadius();
			int tickMarkLabelsRelativeLayoutWidthInPx = tickMarkLabelsRelativeLayoutWidth;
			int thumbHalfWidthInPx = DisplayUtility.dp2px(mContext, 32);
			int thumbHalfHeightInPx = DisplayUtility.dp2px(mContext, 32);
			// Spreads the ticks over the width left after both thumb halves and both tick radii.
			// Example: width 1000 px, 64 px per thumb half at density 2, radius 8, three ticks:
			// (1000 - 128 - 16) / 2 = 428 px.
			int horizontalGapBetweenTickMarkLabelsInPx = (tickMarkLabelsRelativeLayoutWidthInPx - (thumbHalfHeightInPx + thumbHalfWidthInPx) - (int) (tickMarkRadiusInPx + tickMarkRadiusInPx)) / (tickMarkCount - 1);
			int tickMarkLabelWidthInPx = DisplayUtility.dp2px(mContext, 80);

			// Label names come from stateMap in ascending state order, matching the positions in
			// taskStates.
			String[] tickMarkLabels = new String[getStates().size()];
			stateMap.values().toArray(tickMarkLabels);
			// Clearing first keeps repeated calls from stacking labels and removes the blank
			// placeholder.
			tickMarkLabelsRelativeLayout.removeAllViews();

			for (int i = 0; i < tickMarkCount; i++) {

				final TextView textView = new TextView(mContext);

				RelativeLayout.LayoutParams layoutParams =
						new RelativeLayout.LayoutParams(
								tickMarkLabelWidthInPx,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

				textView.setText(Utils.convertCamelCase(tickMarkLabels [i]));

				textView.setGravity(Gravity.CENTER);

				// The initial colouring mirrors onPositionChanged, using the position found in the
				// constructor.
				if (i == position) {
					textView.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
				} else {
					textView.setTextColor(mContext.getResources().getColor(R.color.gray));
				}

				// Centres an 80 dp label on tick i. Continuing the example with 160 px labels: i=0
				// gives 8+64-80 = -8, i=1 gives 420, i=2 gives 848.
				int leftMarginInPx = (int)tickMarkRadiusInPx + thumbHalfWidthInPx + (i * horizontalGapBetweenTickMarkLabelsInPx) - (tickMarkLabelWidthInPx / 2);

				layoutParams.setMargins(leftMarginInPx, 0, 0, 0);
				textView.setLayoutParams(layoutParams);

				tickMarkLabelsRelativeLayout.addView(textView);
			}
		}

		/**
		 * Reads the definition's map on each call; nothing is cached here.
		 */
		private Map<String,Integer> getStates() {
			return lineupDef.getStates();
		}
	}

	/**
	 * Receives a SnackbarWrapper describing one task move.
	 */
	public interface SnackbarLauncher {
		public void handleSnackbarLaunch(SnackbarWrapper wrapper);
	}

	/**
	 * Snapshot of one task move: the lineup's vin, the task, the states before and after, and the
	 * task map that was written.
	 */
	public static class SnackbarWrapper {
		public String taskId;
		public String taskName;
		public int oldTaskState;
		public int newTaskState;
		public String vin;

		public Map<String,Object> taskValue;

		/**
		 * Two wrappers match on vin, taskId and newTaskState; when this vin is null, any wrapper
		 * whose vin is also null matches, whatever its other fields.
		 */
		@Override
		public boolean equals (Object o) {
			if (vin == null)
				return ((SnackbarWrapper)o).vin == null;
			else
				return vin.equals(((SnackbarWrapper)o).vin) && taskId.equals(((SnackbarWrapper)o).taskId) && newTaskState == ((SnackbarWrapper)o).newTaskState;
		}

	}

}
