/*
 * Shows the user's notes as a list. On each start, unless shouldSkipLoading() says otherwise,
 * LoadNotesTask loads the notes through NoteLoader on a worker thread while holding the congress
 * database's read lock. It labels each session or event note with that entity's title and sorts
 * the list. onPostExecute then stores the result in the shared notes field and switches between
 * the progress bar, the list and the empty view. NotesAdapter reads that field to draw rows, and
 * tapping a row opens NotesFragmentActivity for that note's type and id.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.DisplayUtils.DateFormatter;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.notes.NoteLoader;
import pl.bramevex.myconf.program.data.EntityQueries;

public class NotesListFragment extends BaseFragment {

    /**
     * Set from the background task's result and read by the adapter. It is null until a load finishes,
     * and getCount() treats null as zero rows.
     */
    private List<Note> notes;

    private NotesAdapter adapter;
    private ProgressBar progressBar;
    private ListView listView;

    private TextView emptyView;

    /**
     * setRetainInstance(true) keeps this instance, with its adapter and loaded notes, when the
     * activity is recreated, so onCreate runs once while onCreateView runs again for each new view
     * hierarchy.
     */
    public NotesListFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading is skipped when shouldSkipLoading() returns true, so the query runs only while that
        // reports false.
        if (!shouldSkipLoading()) {
            // A new task is started on every start, and its result replaces the whole notes field
            // rather than merging into it.
            new LoadNotesTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before onCreateView attaches it to the list, and the same
        // adapter is reused for any later view.
        adapter = new NotesAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.notes_list, container, false);
        listView = (ListView) view.findViewById(R.id.note_list);
        listView.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.note_particular_progress_large);
        emptyView = (TextView) view.findViewById(R.id.note_empty_list);
        return view;
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker thread, so only the background step touches the database.
     */
    private class LoadNotesTask extends AsyncTask<Void, Void, List<Note>> {

        @Override
        protected void onPreExecute() {
            // While loading, only the progress bar is visible; onPostExecute decides which of the
            // list and the empty view to show afterwards.
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Note> doInBackground(Void... arg) {
            final FragmentActivity activity = NotesListFragment.this.getActivity();
            if (activity == null) {
                // No activity
                return null;
            }
            // The session is loaded and its congress prepared before the lock is taken, because
            // the lock and the database are chosen by the congress's database name.
            session.load();
            session.getCongress().prepare();
            // The read lock for this database name is held from opening the database until after
            // it is closed, covering the note load and every title lookup.
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
            lock.lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity, session.getCongress().getDatabaseName());
            SQLiteDatabase database = dbHelper.openDatabase();
            List<Note> notes = new NoteLoader().loadNotes(activity, session);
            if (notes == null || notes.isEmpty()) {
                // Nothing to label or sort
            } else {
                for (Note note: notes) {
                    // Session and event notes get their label from the title of the entity with
                    // the note's id, read from the same open database; notes of any other type
                    // keep their existing label.
                    if (note.getType().equals("session")) {
                        note.setLabel(EntityQueries.getSession(activity, note.getId(), database).getTitle());
                    } else if (note.getType().equals("event")) {
                        note.setLabel(EntityQueries.getEvent(activity, note.getId(), database).getTitle());
                    }
                }
                // Sorting uses Note's own natural ordering.
                Collections.sort(notes);
            }
            // The database is closed before the lock is released, so closing still happens under
            // the read lock.
            dbHelper.close();
            lock.unlock();
            return notes;
        }

        @Override
        protected void onPostExecute(List<Note> notes) {
            // The field is assigned on the UI thread, the same thread on which the adapter reads
            // it.
            NotesListFragment.this.notes = notes;
            if (NotesListFragment.this.notes == null || NotesListFragment.this.notes.size() == 0) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // The adapter is told to refresh only when there are rows to show; in the empty
                // case the list stays hidden.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class NotesAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public NotesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            if (notes != null) {
                return notes.size();
            } else {
                return 0;
            }
        }

        /**
         * Both methods return the row position itself; getView reads the note from the notes field
         * by position instead of going through getItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row inflates its layout and caches its three TextViews in a ViewHolder stored
            // as the view's tag; a recycled row reuses that holder without looking the views up
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.note, parent, false);
                holder = new ViewHolder();
                holder.contentView = (TextView) convertView.findViewById(R.id.note_content);
                holder.timestampView = (TextView) convertView.findViewById(R.id.note_timestamp);
                holder.titleView = (TextView) convertView.findViewById(R.id.note_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Content is limited to a three-line preview.
            holder.contentView.setMaxLines(3);

            final Note note = notes.get(position);
            if (note != null) {
                // The timestamp is passed to java.util.Date, so it is read as milliseconds since
                // the epoch.
                final DateFormatter dateFormatter = new DateFormatter(new Date(note.getTimestamp()));
                holder.timestampView.setText(dateFormatter.toString());
                // The title is the notes_note_for string, a space, then the label; a note labelled
                // "Opening" shows as that prefix followed by " Opening".
                holder.titleView.setText(String.format("%s %s", getString(R.string.notes_note_for), note.getLabel()));
                if (note.getContent() != null && !note.getContent().isEmpty()) {
                    holder.contentView.setText(note.getContent());
                    holder.contentView.setVisibility(View.VISIBLE);
                } else {
                    // The text is cleared as well as hidden so that a recycled row does not keep
                    // the previous note's content.
                    holder.contentView.setText("");
                    holder.contentView.setVisibility(View.GONE);
                }
            }

            // The click listener is set again on every call because a recycled row may now show a
            // different note.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen is given the note's type and id and fromDrawer set to
                    // false.
                    final Intent intent = new Intent(NotesListFragment.this.getContext(), NotesFragmentActivity.class);
                    intent.putExtra("type", note.getType());
                    intent.putExtra("id", note.getId());
                    intent.putExtra("fromDrawer", false);
                    NotesListFragment.this.startActivity(intent);
                }
            });
            return convertView;
        }

    }

    static class ViewHolder {
        TextView contentView;
        TextView titleView;
        TextView timestampView;
    }

}
