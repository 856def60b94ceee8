/*
 * Lists monsters loaded by UtilsKt.loadJSONLibrary in a fast-scroll list, with a search box that
 * filters the adapter on every text change and on submit. Tapping a monster adds it through
 * UtilsKt.addThisMonster when MainActivity.IS_PREMIUM is set and otherwise shows a premium prompt.
 * The detail button serialises the monster to JSON with Gson and opens the detail screen. Whether
 * the screen was opened from a group is read from the intent once and passed to every add call.
 */
package com.ixritro.ddinitiative;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.listcomponents.MonstersAdapter;
import com.ixritro.ddinitiative.util.Utils;
import com.ixritro.ddinitiative.util.UtilsKt;

public class MonstersLibraryJ extends AppCompatActivity {

    /**
     * Extra key under which the Gson JSON of the chosen monster is handed to the detail screen.
     */
    public static final String KEY_MONSTER_JSON = "my monsters list json data";
    /**
     * Becomes true when the launching intent carries GroupDetail.IS_FROM_GROUPS, whatever its
     * value.
     */
    boolean isFromGroupDetail = false;
    LinearLayoutManager layoutManager;
    FastScrollRecyclerView rv_monsters;
    MonstersAdapter monstersAdapter;
    private Intent monsterDetailIntent;
    private SearchView searchView;
    /**
     * The listener reads isFromGroupDetail and monsterDetailIntent at click time, so it sees the
     * values set in onCreate.
     */
    private final MonstersAdapter.MonsterClickListener monsterClickListener = new MonstersAdapter.MonsterClickListener() {
        @Override
        public void onMonsterClick(int iteratorIndex, Monster monster) {
            if (MainActivity.IS_PREMIUM) {
                UtilsKt.addThisMonster(rv_monsters, monster, isFromGroupDetail, true);
            } else {
                Utils.showGoToPremium(getParent());
            }
        }

        @Override
        public void onMonsterDetailClick(int iteratorIndex, Monster monster) {
            // A single intent is reused, and each click overwrites its JSON extra before starting
            // it.
            if (monsterDetailIntent != null) {
                monsterDetailIntent.putExtra(KEY_MONSTER_JSON, new Gson().toJson(monster));
                startActivity(monsterDetailIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monsters_library);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra(GroupDetail.IS_FROM_GROUPS))
            isFromGroupDetail = true;
        // The detail intent is built once from the base context and reused for every detail click.
        monsterDetailIntent = UtilsKt.getMonsterDetailIntent(getBaseContext());
        rv_monsters = findViewById(R.id.fastScrollRV);
        layoutManager = new LinearLayoutManager(this);
        monstersAdapter = new MonstersAdapter(monsterClickListener, UtilsKt.loadJSONLibrary(this));
        rv_monsters.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        rv_monsters.setHasFixedSize(true);
        rv_monsters.setLayoutManager(layoutManager);
        rv_monsters.setAdapter(monstersAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_monsterlibrary, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Connects the search widget to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Integer.MAX_VALUE lets the expanded search view use the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                monstersAdapter.getFilter().filter(query);
                // Returning false leaves the SearchView free to run its default submit handling
                // after filtering.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                monstersAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Home simply finishes, returning to whichever screen started this one.
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }
}
