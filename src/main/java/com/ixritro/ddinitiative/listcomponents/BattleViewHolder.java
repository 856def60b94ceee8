/*
 * Holds the views of one battlefield row and reports taps on them with the row's current adapter
 * position. The constructor looks every view up by id. It registers the holder as click handler on
 * the row body, the initiative number and the initiative formula, plus the three stat views when
 * the advanced layout provides them. onClick chooses the callback from the tapped view's id.
 */
package com.ixritro.ddinitiative.listcomponents;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritro.ddinitiative.R;

/**
 * Routes clicks inside one battlefield row to the listener of the BattleAdapter that created it,
 * together with the row's adapter position.
 */
public class BattleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView fighterName;
    public final TextView fighterInitiative;
    public final ImageView fighterImage;
    /**
     * Shows the initiative formula or the static label in battle mode; hidden for saved groups.
     */
    public final TextView tvInitCalc;
    /**
     * Shown only for saved groups, where the initiative slot holds the challenge rating.
     */
    public final TextView tvLvlHeader;
    public final ConstraintLayout ll_item_main;
    public final LinearLayout ll_initiative_wrap;
    public final ImageView iv_monster_sheet;
    public final LinearLayout ll_item_conditions;
    public final ImageView iv_addtobattlefromgroup;
    /**
     * These three exist only in the advanced layout; with the basic layout findViewById returns
     * null for them.
     */
    public final TextView tvPassivePerception;
    public final TextView tvArmorClass;
    public final TextView tvHitPoints;
    /**
     * The listener of the adapter that created this holder; every tap is forwarded to it.
     */
    private final BattleAdapter.BattleItemClickListener listener;

    public BattleViewHolder(View view, BattleAdapter.BattleItemClickListener listener) {
        super(view);
        this.listener = listener;
        tvInitCalc = view.findViewById(R.id.tv_init_calc);
        tvLvlHeader = view.findViewById(R.id.tv_item_lvlheader);
        fighterInitiative = view.findViewById(R.id.tv_item_initiative);
        fighterName = view.findViewById(R.id.tv_item_name);
        fighterImage = view.findViewById(R.id.iv_item_portrait);
        iv_monster_sheet = view.findViewById(R.id.iv_item_monster_sheet);
        ll_item_main = view.findViewById(R.id.ll_item_main);
        ll_initiative_wrap = view.findViewById(R.id.ll_initiative_wrap);
        ll_item_conditions = view.findViewById(R.id.ll_item_conditions);
        iv_addtobattlefromgroup = view.findViewById(R.id.iv_addfromgroup);
        tvPassivePerception = view.findViewById(R.id.tv_passivePerception);
        tvArmorClass = view.findViewById(R.id.tv_armorclass);
        tvHitPoints = view.findViewById(R.id.tv_hitpoints);

        ll_item_main.setOnClickListener(this);
        fighterInitiative.setOnClickListener(this);
        tvInitCalc.setOnClickListener(this);
        // Only perception is checked, so armor class and hit points are assumed present whenever
        // it is.
        if (tvPassivePerception != null) {
            tvPassivePerception.setOnClickListener(this);
            tvArmorClass.setOnClickListener(this);
            tvHitPoints.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Read at tap time, so it reflects drags. It can be RecyclerView.NO_POSITION (-1), which
        // is passed on unchanged.
        int viewPosition = getAdapterPosition();
        switch (v.getId()) {
            // Only a tap on the row body also passes the database _id, which the row carries as
            // its tag, so it stays right after a drag.
            case R.id.ll_item_main:
                // The tag is the Integer that populateItem stored; the cast unboxes it.
                int dbId = (int) itemView.getTag();
                listener.onBattleItemClick(viewPosition, dbId);
                break;
            // The initiative number, the formula line and the level header all open the same
            // initiative callback.
            case R.id.tv_item_initiative:
                listener.onInitiativeClick(viewPosition);
                break;
            case R.id.tv_init_calc:
                listener.onInitiativeClick(viewPosition);
                break;
            case R.id.tv_item_lvlheader:
                listener.onInitiativeClick(viewPosition);
                break;
            case R.id.tv_passivePerception:
                listener.onPerceptionClick(viewPosition, v);
                break;
            case R.id.tv_armorclass:
                listener.onArmorClassClick(viewPosition, v);
                break;
            case R.id.tv_hitpoints:
                listener.onHitPointsClick(viewPosition, v);
                break;
        }
    }

    /** returns the creature name shown in this item*/
    public String getName(){
        // Reads the name as currently displayed, not from the data list.
        return fighterName.getText().toString();
    }
}
