/*
 * Shows and edits one saved group: its name and faction come from the Saved_Parties row, and its
 * members from Saved_Party_Members are listed in a RecyclerView. The group id is read from the
 * launching intent into a static field, and the loader, save, delete and swipe code all use it. An
 * AsyncTaskLoader fetches the members. onLoadFinished computes experience totals when faction
 * position 1 is selected, hands the cursor to the adapter and toggles the empty state. Name and
 * faction are written back when leaving through the home button or back, while a swipe deletes a
 * member at once and offers an undo snackbar that reinserts the row.
 */
package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixritro.ddinitiative.MonstersLibrary.MonstersLibrary;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.listcomponents.BattleAdapter;
import com.ixritro.ddinitiative.util.Utils;

public class GroupDetail extends AppCompatActivity
		implements BattleAdapter.BattleItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Intent extra key; MonstersLibraryJ only checks whether it is present, never its value.
	 */
	public static final String IS_FROM_GROUPS = "Is called by group detail";
	private static final int LOADER_ID = 735;
	/**
	 * Static, so it holds the id of the most recently created GroupDetail and is shared with the
	 * loader's background thread.
	 */
	public static int currentGroupID;
	SavedGroupsDbHelper groupsDbHelper;
	RecyclerView rv_GroupView;
	LinearLayoutManager layoutManager;
	/**
	 * Built at field initialisation with this activity as its click listener, before any view
	 * exists.
	 */
	final BattleAdapter mBattleAdapter = new BattleAdapter(this);

	private TextInputEditText et_group_name;
	AppCompatSpinner sp_group_factions;
	TextView tv_group_experience;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail);


		// Reuses the helper held by SavedLibrary when it is set, otherwise opens a new one for
		// this activity.
		groupsDbHelper = SavedLibrary.savedGroupsDbHelper;
		if (groupsDbHelper == null) groupsDbHelper = new SavedGroupsDbHelper(this);
		// getExtras() must be non-null here, and a missing id extra reads as 0.
		currentGroupID = getIntent().getExtras().getInt(getString(R.string.intent_groupId));

		// Starts or reconnects the member loader; its results arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(LOADER_ID, null, this);

		rv_GroupView = findViewById(R.id.rv_group_detail);
		rv_GroupView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

		// A landscape screen lays the list out horizontally, and setupGestureHelpers swaps the
		// drag and swipe axes to match.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = LinearLayoutManager.HORIZONTAL;
		else orientation = LinearLayoutManager.VERTICAL;
		layoutManager = new LinearLayoutManager(this, orientation, false);

		rv_GroupView.setLayoutManager(layoutManager);
		rv_GroupView.setAdapter(mBattleAdapter);

		setupGestureHelpers();

		setupInterface();

	}

	private void setupInterface() {
		et_group_name = findViewById(R.id.tiet_group_name);
		et_group_name.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

		SQLiteDatabase db = groupsDbHelper.getReadableDatabase();
		String[] FACTION_QUERY = new String[]{"name",
				"faction"};
		// The selection is built by concatenating the numeric id, so at most the one matching
		// party row is expected.
		Cursor c = db.query("Saved_Parties",
				FACTION_QUERY,
				"_id=" + currentGroupID,
				null,
				null,
				null,
				null);

		// If no party row matches, the column reads below fail on the empty cursor.
		c.moveToFirst();

		String titleName = c.getString(c.getColumnIndex("name"));
		et_group_name.setText(titleName);

		tv_group_experience = findViewById(R.id.tv_group_xp);
		sp_group_factions = findViewById(R.id.sp_group_factions);

		int faction = c
				.getInt(c.getColumnIndex("faction"));

		// Each selection change updates XP visibility and forces a reload, so onLoadFinished
		// recomputes the totals for the new faction.
		sp_group_factions
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> parent,
							View view,
							int position,
							long id) {
						switchXpVisibility();
						getSupportLoaderManager().getLoader(LOADER_ID).forceLoad();
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> parent) {

					}
				});
		// The stored faction is used directly as a spinner position, and saveGroupTitleAndFaction
		// writes the position back, so the spinner entries and stored values must line up.
		sp_group_factions.setSelection(faction);

		switchXpVisibility();
		c.close();
	}

	/**
	 * Opens NewFighters in edit mode for a saved creature, passing both the adapter position and
	 * the database id.
	 */
	@Override
	public void onBattleItemClick(int position, int id) {
		Intent intent = new Intent(this, NewFighters.class);
		intent.putExtra("Is editing", true);
		intent.putExtra("Is a saved creature", true);
		intent.putExtra("Position in index", position);
		intent.putExtra("ID in the database", id);
		startActivity(intent);
	}

	@Override
	public void onInitiativeClick(int position) {
		// All four stat clicks route here, and the creature id is parsed from a String, so a
		// non-numeric id throws NumberFormatException.
		onBattleItemClick(position, Integer.parseInt(mBattleAdapter.getCreatureByPosition(position).getId()));
	}

	@Override
	public void onPerceptionClick(int position, View view) {
		onBattleItemClick(position, Integer.parseInt(mBattleAdapter.getCreatureByPosition(position).getId()));
	}

	@Override
	public void onArmorClassClick(int position, View view) {
		onBattleItemClick(position, Integer.parseInt(mBattleAdapter.getCreatureByPosition(position).getId()));
	}

	@Override
	public void onHitPointsClick(int position, View view) {
		onBattleItemClick(position, Integer.parseInt(mBattleAdapter.getCreatureByPosition(position).getId()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting drops the loader's cached cursor, so members added or edited in the screens
		// opened from here show on return.
		getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// The title and faction are saved before finishing, because home skips
				// onBackPressed.
				saveGroupTitleAndFaction();
				finish();
				break;
			case R.id.action_add_creature_to_group:
				Intent intent = new Intent(this, NewFighters.class);
				intent.putExtra("Is a saved creature", true);
				startActivity(intent);
				break;
			case R.id.action_add_monster_to_group:
				Intent monsterIntent = new Intent(this, MonstersLibrary.class);
				monsterIntent.putExtra(IS_FROM_GROUPS, true);
				startActivity(monsterIntent);
				break;
			case R.id.action_delete_group:
				showDeleteDialog();
		}
		// Every case, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity first; the save still runs because the views
		// stay reachable until the activity is destroyed.
		super.onBackPressed();
		saveGroupTitleAndFaction();
	}

	private void saveGroupTitleAndFaction() {
		ContentValues values = new ContentValues();
		values.put("name",
				et_group_name.getText().toString());
		values.put("faction",
				sp_group_factions.getSelectedItemPosition());
		SQLiteDatabase db = groupsDbHelper.getWritableDatabase();
		db.update("Saved_Parties", values, "_id=" + currentGroupID, null);
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tpk_incoming)
				.setMessage(R.string.dialog_warning_delete_group)
				.setPositiveButton(R.string.destroy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteGroup();
						finish();
					}
				})
				.setNegativeButton(R.string.savethem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Members are removed before their party row, so no member row is left pointing at a deleted
	 * party.
	 */
	private void deleteGroup() {
		SQLiteDatabase db = groupsDbHelper.getWritableDatabase();
		db.delete(
				"Saved_Party_Members",
				"party_id=" + currentGroupID,
				null);
		db.delete(
				"Saved_Parties",
				"_id=" + currentGroupID,
				null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
		// The loader keeps its last cursor, and onStartLoading redelivers it instead of querying
		// again until a forced or restarted load.
		return new AsyncTaskLoader<Cursor>(this) {

			Cursor mBattleDataCursor = null;

			@Override
			protected void onStartLoading() {
				if (mBattleDataCursor != null) {
					deliverResult(mBattleDataCursor);
				} else {
					forceLoad();
				}

			}

			@Override
			public Cursor loadInBackground() {
				// Any failure is logged and yields a null cursor rather than an exception.
				try {
					SQLiteDatabase db = groupsDbHelper.getReadableDatabase();
					return SavedGroupsDbHelper.getMembersByGroupID(db,
							currentGroupID);
				} catch (Exception e) {
					Log.d("Error", "loadBackground");
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public void deliverResult(Cursor data) {
				mBattleDataCursor = data;
				super.deliverResult(data);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// setGroupExp advances the cursor with moveToNext from wherever it stands before the
		// adapter receives it.
		setGroupExp(data);
		mBattleAdapter.swapCursor(data);
		setEmptyState(mBattleAdapter);
	}

	/**
	 * Works only when spinner position 1 is selected; otherwise the XP text is left as it was and
	 * switchXpVisibility hides it.
	 */
	private void setGroupExp(Cursor data) {
		int factionPosition = sp_group_factions.getSelectedItemPosition();
		if (factionPosition == 1) {
			int[] challengeExperience = Utils.getExpByChallengeList(this);
			int accumulatedExp = 0;

			int numberOfCreatures = 0;
			String challenge;
			while (data.moveToNext()) {
				int index = data.getColumnIndex("faction");
				int faction = data.getInt(index);
				// Only member rows whose own faction is 1 count towards the totals.
				if (faction == 1) {
					challenge = data
							.getString(data
									.getColumnIndex("challenge_rating"));

					// Rows with the not-defined challenge or a challenge of "0" add neither XP nor
					// creatures.
					if (!challenge.equals(getString(R.string.not_defined)) && !challenge
							.equals("0")) {
						int challengeIndex = Utils
								.challengeToIterator(challenge);
						String name = data
								.getString(data
										.getColumnIndex("name"));
						// The second value of the pair from the name acts as a count: a row
						// yielding 3 whose challenge maps to 450 in the table adds 3 creatures and
						// 1350 XP.
						int groupNumber = Utils.pairFromName(name).second;
						numberOfCreatures += groupNumber;
						accumulatedExp +=
								groupNumber
										* challengeExperience[challengeIndex];
					}
				}
			}
			// The multiplier depends on the total creature count, and the cast truncates: 1350
			// with a 1.5 multiplier gives 2025.
			int adjustedExp = (int)(accumulatedExp *
					Utils.getXpMultiplier(numberOfCreatures, 0, this));
			String message =
					getString(R.string.encounter_base_xp) +
							" " +
							accumulatedExp +
							" / " +
							getString(R.string.encounter_adjusted_xp) +
							" " +
							adjustedExp;
			tv_group_experience.setText(message);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	final void setEmptyState(BattleAdapter adapter) {
		// An empty or null adapter shows the no-members message in place of the list.
		boolean isEmpty = adapter == null || adapter.getItemCount() == 0;
		findViewById(R.id.tv_group_empty).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		rv_GroupView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	/**
	 * In portrait, items drag vertically and swipe horizontally; in landscape, where the list is
	 * horizontal, the axes swap.
	 */
	private void setupGestureHelpers() {
		int orientation = getResources().getConfiguration().orientation;
		final int dragFlags;
		final int swipeFlags;
		final int swipeFirst;
		final int swipeSecond;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			swipeFirst = ItemTouchHelper.RIGHT;
			swipeSecond = ItemTouchHelper.LEFT;
			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			swipeFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
		} else {
			swipeFirst = ItemTouchHelper.UP;
			swipeSecond = ItemTouchHelper.DOWN;
			dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
			swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		}

		ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(dragFlags, swipeFlags) {

			@Override
			public boolean onMove(
					RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {

				int fromPosition = viewHolder.getAdapterPosition();
				int toPosition = target.getAdapterPosition();
				// Only the adapter's list and the displayed order change; the database is not
				// touched, so the next load restores query order.
				mBattleAdapter.swapCollectionItems(fromPosition, toPosition);
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				// Only the two configured swipe directions delete a member.
				if (swipeDir == swipeFirst || swipeDir == swipeSecond) {
					// The item view's tag is read as the member's database id, so it must hold an
					// Integer.
					int itemID = (int) viewHolder.itemView.getTag();
					SQLiteDatabase database = groupsDbHelper.getWritableDatabase();
					Cursor cursor = SavedGroupsDbHelper.getCursorById(database, itemID);
					cursor.moveToFirst();
					// The row is copied into ContentValues before deletion so the undo action can
					// reinsert it.
					final ContentValues values = SavedGroupsDbHelper
							.singleCursorToContentValues(cursor);
					cursor.close();
					database.delete(
							"Saved_Party_Members",
							"_id=" + itemID,
							null);
					// The group id is re-read from the intent for the undo closure instead of from
					// the static field.
					int groupID = getIntent().getExtras()
							.getInt(GroupDetail.this
									.getString(R.string.intent_groupId));
					getSupportLoaderManager().restartLoader(LOADER_ID, null, GroupDetail.this);
					setEmptyState(mBattleAdapter);
					Snackbar
							.make(viewHolder.itemView, R.string.creature_removed, Snackbar.LENGTH_LONG)
							.setAction(getString(R.string.undo), (new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Undo reinserts the saved values and swaps in a freshly
									// queried cursor on the UI thread, bypassing the loader.
									SavedGroupsDbHelper.insertNewGroupMember(database, values);
									mBattleAdapter.swapCursor(
											SavedGroupsDbHelper
													.getMembersByGroupID(groupsDbHelper.getReadableDatabase(),
															groupID));
									setEmptyState(mBattleAdapter);
								}
							})).show();
				}
			}

			@Override
			public void onChildDraw(
					Canvas c,
					RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder,
					float dX,
					float dY,
					int actionState,
					boolean isCurrentlyActive) {

				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				ConstraintLayout itemLayout = viewHolder.itemView.findViewById(R.id.ll_item_main);
				// The item is highlighted while it is being dragged or swiped and returns to the
				// primary colour when released.
				if (isCurrentlyActive)
					itemLayout.setBackgroundColor(ContextCompat.getColor(GroupDetail.this.getApplication(), R.color.colorTransparentWhite));
				else
					itemLayout.setBackgroundColor(ContextCompat.getColor(GroupDetail.this.getApplication(), R.color.colorPrimary));
			}

			@Override
			public boolean isLongPressDragEnabled() {
				// A long press starts a drag, with no separate drag handle.
				return true;
			}
		};

		ItemTouchHelper swipeHelper = new ItemTouchHelper(callback);
		swipeHelper.attachToRecyclerView(rv_GroupView);
	}

	/**
	 * Uses the same position-1 test as setGroupExp, so the XP line is visible only when it is
	 * computed.
	 */
	private void switchXpVisibility() {
		int factionPosition = sp_group_factions.getSelectedItemPosition();
		if (factionPosition == 1) tv_group_experience.setVisibility(View.VISIBLE);
		else
			tv_group_experience.setVisibility(View.GONE);
	}
}
