/*
 * Builds a two-column grid from the activity_000_classes array, titling each cell from the entry
 * at the same index in the titles array. A tap starts the activity whose class name is stored at
 * that position.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid with one cell per section; a tap opens the section.
 */
public class SectionListActivity extends AndromoActivity {

    /**
     * Loaded in onCreate before the adapter is attached; both the item count and the tap handler
     * read it.
     */
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        classes = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView grid = (RecyclerView) findViewById(R.id.section_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new SectionAdapter());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.section_list);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array, since nothing sits above the launcher.
        return new String[0];
    }

    private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return classes.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_item, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(cell) {
            };
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the holder is created,
                    // because a holder is reused for different rows. NO_POSITION means the holder
                    // currently has no position, so the tap is dropped.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        startActivity(new Intent().setClassName(SectionListActivity.this, classes[position]));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.section_title))
                    .setText(ResourceLookup.getSectionTitle(SectionListActivity.this, position));
        }
    }
}
