/*
 * Holds the name, initiative bonus and challenge text views and the add icon of one monster
 * library row. MonstersAdapter fills them and sets the click listeners.
 */
package com.ixritro.ddinitiative.listcomponents;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixritro.ddinitiative.R;

public class MonstersViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-private, so MonstersAdapter in the same package sets their text directly.
     */
    TextView monsterName, monsterInitBonus, monsterChallenge;
    public final ImageView iv_add_monster;

    public MonstersViewHolder(View itemView) {
        super(itemView);
        monsterName = itemView.findViewById(R.id.tv_monster_name);
        monsterInitBonus = itemView.findViewById(R.id.tv_monster_initbonus);
        monsterChallenge = itemView.findViewById(R.id.tv_monster_challenge);
        iv_add_monster = itemView.findViewById(R.id.iv_add_monster);
    }
}
