/*
 * Lists monsters parsed from a JSON array, with section letters for a fast scroller and a name
 * filter. dataset holds every monster, while filteredDataset is what is counted and shown; it
 * starts as the same list object. The filter builds its match list off the main thread, and
 * publishResults swaps in the shown list and refreshes. A tap on the row body calls
 * onMonsterDetailClick and the add icon calls onMonsterClick, both with the position and monster
 * from the filtered list.
 */
package com.ixritro.ddinitiative.listcomponents;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.l4digital.fastscroll.FastScroller;
import com.ixritro.ddinitiative.R;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.util.Utils;
import com.ixritro.ddinitiative.util.UtilsKt;

import java.util.ArrayList;

import org.json.JSONArray;

public class MonstersAdapter extends RecyclerView.Adapter<MonstersViewHolder>
        implements FastScroller.SectionIndexer, Filterable {
    /**
     * dataset is not reassigned after the constructor. filteredDataset points at that same object
     * whenever the filter text is empty.
     */
    private ArrayList<Monster> dataset, filteredDataset;
    private Intent monsterDetailIntent;
    /**
     * The raw array is kept alongside the parsed list.
     */
    public JSONArray jsonMonsters;
    /**
     * Each adapter keeps the listener of the page that made it, so the two library tabs don't
     * take each other's clicks.
     */
    final MonsterClickListener monsterClickListener;
    private Context context;

    /**custom interface, methods called when item is clicked*/
    public interface MonsterClickListener {
        void onMonsterClick(int position, Monster monster);
        void onMonsterDetailClick(int position, Monster monster);
    }

    public MonstersAdapter(MonsterClickListener listener, JSONArray returnedData) {
        monsterClickListener = listener;
        this.jsonMonsters = returnedData;
        // Both fields start as one list object, so nothing is filtered until the filter first
        // runs.
        dataset = filteredDataset = UtilsKt.monstersJsonToList(returnedData);
    }

    @Override
    public int getItemCount() {
        return filteredDataset.size();
    }

    @Override
    public MonstersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent on each view creation.
        context = parent.getContext();
        monsterDetailIntent = UtilsKt.getMonsterDetailIntent(context);
        View view = LayoutInflater.from(context).inflate(R.layout.item_monster_library_constr, parent, false);
        return new MonstersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MonstersViewHolder holder, int position) {
        Monster monster = filteredDataset.get(position);
        // Both lambdas capture the position and monster at bind time.
        holder.itemView.setOnClickListener( v -> monsterClickListener.onMonsterDetailClick(position, monster) );

        holder.monsterName.setText(monster.getName());
        // The dexterity value must be a numeric string or parseInt throws. bonusFromStat turns it
        // into the displayed initiative bonus.
        int dex = Integer.parseInt(monster.getAbilities().getDex());
        int bonus = UtilsKt.bonusFromStat(dex);
        holder.monsterInitBonus.setText(String.valueOf(bonus));
        holder.monsterChallenge.setText(monster.getChallenge());
        holder.iv_add_monster.setOnClickListener( v -> monsterClickListener.onMonsterClick(position, monster));
    }

    @Override
    public String getSectionText(int position) {
        // The first character of the name as stored, so case follows the data.
        return String.valueOf(filteredDataset.get(position).getName().charAt(0));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                // This runs off the main thread, so the result is only handed on; publishResults
                // sets filteredDataset on the main thread together with the notify.
                ArrayList<Monster> result;
                // Empty text restores the full list object. Otherwise the match is a
                // case-insensitive substring, so "DRA" keeps "Young Red Dragon", and monsters with
                // a null name are skipped.
                if (charString.isEmpty()) {
                    result = dataset;
                } else {
                    ArrayList<Monster> filteredList = new ArrayList<>();
                    for (Monster monster : dataset) {
                        if (monster.getName() != null && monster.getName().toLowerCase().contains(charString.toLowerCase()))
                            filteredList.add(monster);
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList of Monster.
                filteredDataset = (ArrayList<Monster>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public ArrayList<Monster> getFilteredDataset() {
        // The list the rows show, so positions from click callbacks index into it.
        return filteredDataset;
    }
}
