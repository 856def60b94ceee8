/*
 * Handles long-press drag to reorder and swipe to remove on the battle list. It keeps
 * MainActivity's turn index pointing at the same creature when rows move or are deleted, and it
 * deletes through the database with a snackbar undo that re-inserts the saved row.
 */
package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.util.Utils;

class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    final MainActivity activity;
    final int swipeDirection1;
    final int swipeDirection2;

    /**
     * dragDirs and swipeDirs go to the base class; the two single swipe directions are kept for
     * onSwiped.
     */
    SwipeCallback(MainActivity activity,
                  int dragDirs,
                  int swipeDirs,
                  int swipeDirection1,
                  int swipeDirection2) {
        super(dragDirs, swipeDirs);
        this.activity = activity;
        this.swipeDirection1 = swipeDirection1;
        this.swipeDirection2 = swipeDirection2;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Reads the offset along the swipe axis. When it is 0, the row is at rest: it is tinted
        // while still held, and when released it gets the normal colour and the turn highlight is
        // reapplied over it.
        final float swipeOffset = Utils.isLandscape(activity) ? dY : dX;
        if (swipeOffset == 0) {
            final int backgroundColor = isCurrentlyActive ? R.color.colorTransparentWhite : R.color.colorPrimary;
            if (!isCurrentlyActive) {
                activity.setTurnHighlight(activity.currentTurnHighlight);
            }
            ConstraintLayout background = viewHolder.itemView.findViewById(R.id.ll_item_main);
            background.setBackgroundColor(ContextCompat.getColor(activity.getApplication(), backgroundColor));
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Keeps the highlight on the same creature. With the highlight on 2, dragging row 2 to 3
        // moves the highlight to 3, and dragging row 3 onto row 2 also leaves it on 3.
        final int from = viewHolder.getAdapterPosition();
        final int to = target.getAdapterPosition();
        if (activity.currentTurnHighlight == to) {
            activity.currentTurnHighlight = from;
        } else if (activity.currentTurnHighlight == from) {
            activity.currentTurnHighlight = to;
        }
        activity.mBattleAdapter.swapCollectionItems(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Only the two configured swipe directions start a removal.
        if (direction == swipeDirection1 || direction == swipeDirection2) {
            // The row's view tag holds the creature's database id.
            startRemove(viewHolder, (int) viewHolder.itemView.getTag(), pos);
        }
    }

    /*
  * When swipe is done, delete creature and update list.
  */
    private void startRemove (RecyclerView.ViewHolder viewHolder, int itemId, int pos) {
        // The row is read before deletion so the undo action can insert it again.
        final ContentValues undoValues = BattleDbHelper.getBattlerByIdAsCV(activity.mBattleDb, itemId);
        //delete the creature and reset the cursor
        activity.deleteCharacterByDBid(itemId);

        activity.mBattleAdapter.swapCursor(BattleDbHelper.getAllBattlersByInitiative(activity.mBattleDb));
        activity.setEmptyState(activity.mBattleAdapter);
        Snackbar.make(viewHolder.itemView, R.string.creature_removed_from_fight, Snackbar.LENGTH_LONG)
                .setAction(activity.getString(R.string.undo), view -> {
                    BattleDbHelper.insertNewBattler(MainActivity.battleDbHelper.getWritableDatabase(), undoValues);
                    activity.mBattleAdapter.swapCursor(BattleDbHelper.getAllBattlersByInitiative(activity.mBattleDb));
                    activity.setEmptyState(activity.mBattleAdapter);
//                  if erased: inserted behind or ahead of current: add +1 currentActive
                    if (pos < activity.currentTurnHighlight + 1) {
                        activity.currentTurnHighlight += 1;
                        activity.setTurnHighlight(activity.currentTurnHighlight);
                    }
                })
                .show();

//      If removed user is before current, reduce current active by 1
        if (pos < activity.currentTurnHighlight) {
            activity.currentTurnHighlight -= 1;
        }
        activity.setTurnHighlight(activity.currentTurnHighlight);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
}
