/*
 * Holds references to the views of one saved-group row. They are looked up once per inflated row,
 * so SaverAdapter can set text, color, alpha and click listeners on recycled rows without
 * searching again.
 */
package com.ixritro.ddinitiative.listcomponents;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixritro.ddinitiative.R;

public class SaverViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout ll_main_group;
    public final TextView tv_groupName;
    public final TextView tv_membersCount;
    public final TextView tv_challengeRating;
    public final ImageView iv_button_add;
    public final RelativeLayout rl_saved_title_wrapper;


   /**
    * Each field is resolved by id from itemView; an id absent from the inflated layout leaves that
    * field null.
    */
   public SaverViewHolder(View itemView) {
        super(itemView);

        ll_main_group = itemView.findViewById(R.id.ll_group);
        tv_groupName = itemView.findViewById(R.id.tv_saved_group_name);
        tv_membersCount = itemView.findViewById(R.id.tv_saved_group_members_count);
        tv_challengeRating = itemView.findViewById(R.id.tv_saved_group_cr);
        iv_button_add = itemView.findViewById(R.id.iv_group_add);
        rl_saved_title_wrapper = itemView.findViewById(R.id.rl_saved_title_wrapper);
    }
}
