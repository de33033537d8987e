/*
 * Edits a single note picked by a type string and an integer id given as arguments through
 * newInstance. On first activity creation LoadNoteTask loads the stored note under a per-database
 * read lock. If none is stored, it creates an empty one and labels it with the title of the
 * matching session or event, and that title becomes the action bar subtitle. Edits are saved when
 * the fragment stops and from the save menu item, and the menu also deletes after a confirmation
 * and shares the text. The note field is null until loading finishes, and both save paths check
 * it.
 */
package pl.bramevex.myconf.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.ActionBarFragment;
import pl.bramevex.myconf.program.data.EntityQueries;
import pl.bramevex.myconf.program.data.EventInfo;
import pl.bramevex.myconf.program.data.SessionInfo;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.notes.NoteLoader;

public class NoteEditFragment extends ActionBarFragment {

	private EditText editText;
	private String noteType;
	private int noteId;
	/**
	 * Holds the last saved content, which the save paths compare with the edit box to detect
	 * changes.
	 */
	private Note note;
	
	@Override
	public void onStop(){
		super.onStop();
		// Leaving the screen saves pending edits without any explicit action.
		saveNote();
	}
	
	public void saveNote(){
		String edited = editText.getText().toString();
		if(note != null && !edited.equals(note.getContent())){
			
			// && binds tighter than ||, so this saves unless both the stored content and the edit
			// are empty. A new note with null content left blank is never written, but clearing an
			// existing note to "" is saved.
			if(note.getContent() != null && !note.getContent().isEmpty() || !edited.isEmpty()){
				note.setContent(edited);	
				new NoteLoader().saveNote(getContext(), session, note);
				Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A note already loaded by this instance is reused when its view is recreated, instead of
		// reading the database again.
		if(note == null) {
			new LoadNoteTask().execute();
		}else {
			editText.setText(note.getContent());
			editText.setSelection(editText.getText().length());
			
			if(getActionBar() != null) {
				getActionBar().setTitle(getString(R.string.notes_note_for));
				getActionBar().setSubtitle(note.getLabel());
			}
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		// Missing keys leave noteType null and noteId at 0, the same values newInstance rejects.
		if(args != null && !args.isEmpty()) {
			if(args.containsKey("type")) {
				noteType = args.getString("type");
			}
			if(args.containsKey("id")) {
				noteId = args.getInt("id");
			}	
		}
	}
	
	public static NoteEditFragment newInstance(String type, int id){
		// Id 0 is rejected because onCreate leaves noteId at 0 when "id" is absent.
		if(type == null || id == 0){
			throw new IllegalStateException("Can't create a note for null");
		}
		
		NoteEditFragment fragment = new NoteEditFragment();
		// The options menu is enabled here, so it only exists for fragments built through this
		// factory.
		fragment.setHasOptionsMenu(true);
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putInt("id", id);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.note_edit_fragment, container, false);
		
		editText = (EditText) view.findViewById(R.id.note_edittext);
				
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.notes_menu, menu);
				
		menu.findItem(R.id.note_menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		        @Override
		        public boolean onMenuItemClick(MenuItem item) {
		        	
		        	String edited = editText.getText().toString();
		        	
		        	if(note != null && !edited.equals(note.getContent())){
		        		
		        		// After a save, the stored content equals the edit box, so the saveNote
		        		// run by onStop on the way back writes nothing again.
		        		if(note.getContent() != null && !note.getContent().isEmpty() || !edited.isEmpty()){
		        			note.setContent(editText.getText().toString());
		        			new NoteLoader().saveNote(getContext(), session, note);
		        			Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
			        		if(getActivity() != null && !getActivity().isFinishing()){
			        			getActivity().onBackPressed();
			        		}
			        		return true;
		        		}
		        		// Returning false when nothing changed leaves the screen open.
		        		return false;		        		
		        	}
		        	return false;
		        }
		 });
		
		menu.findItem(R.id.note_menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				if(getActivity() != null && !getActivity().isFinishing()){		
					new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.notes_delete_note))
					.setMessage(getString(R.string.notes_are_you_sure))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int which) {
							// Clearing both the field and the note content makes them equal, so
							// the saveNote that runs from onStop afterwards does not write the old
							// text back.
							editText.setText("");
							new NoteLoader().deleteNote(getContext(), session, note);
		        			note.setContent("");
		        			if(getActivity() != null && !getActivity().isFinishing()){
		        				getActivity().onBackPressed();
		        			}
						}
					}).setNegativeButton(android.R.string.no, null).show();
				}
				// The click counts as handled even when the activity is finishing and no dialog is
				// shown.
				return true;
			}
		});
		
		menu.findItem(R.id.note_menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	        	
	        	String edited = editText.getText().toString();
	        	
	        	// Share does nothing when both the stored content and the edit box are empty.
	        	// Otherwise it sends the edited text.
	        	if((note.getContent() == null || note.getContent().isEmpty()) && edited.isEmpty()){
	        		return false;
	        	}
	        	
	        	Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TITLE, note.getLabel());
				// The text is the label, a blank line, then the edited text. For example, label
				// "Keynote" and text "slides" give "Keynote\n\nslides".
				shareIntent.putExtra(Intent.EXTRA_TEXT, note.getLabel() + "\n\n" + edited);
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
	            return true;
	        }
	    });
	}
	
	private class LoadNoteTask extends AsyncTask<Void, Void, Note> {
		
		protected Note doInBackground(Void... args) {
			FragmentActivity activity = getActivity();
			// With no activity the task returns null, and onPostExecute leaves the note null so
			// the save paths stay inactive.
			if(activity == null) return null;
			session.load();
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
			
			readLock.lock();
			
			DatabaseHelper helper = DatabaseHelper.getInstance(activity, session.getCongress().getDatabaseName());
			SQLiteDatabase db = helper.openDatabase();			
						
			// A missing note becomes a new one with empty content, so onPostExecute always gets a
			// note when the activity is present.
			Note note = new NoteLoader().loadNote(activity, noteType, noteId, session);
			
			if(note == null)
			{
				note = new Note(noteType, noteId, "");
			}
		
			// Only "session" and "event" types get a title looked up with the open database. Other
			// types keep the label loadNote gave them.
			if(note.getType().equals("session"))
			{
				SessionInfo sessionInfo = EntityQueries.getSession(activity, note.getId(), db);
				
				note.setLabel(sessionInfo.getTitle());
			} else if(note.getType().equals("event")){
				EventInfo eventInfo = EntityQueries.getEvent(activity, note.getId(), db);
				note.setLabel(eventInfo.getTitle());
			}
	
			// The helper is closed before the lock is released.
			helper.close();
			readLock.unlock();
				
			return note;
		}
		
		/**
		 * Runs on the UI thread, filling the edit box and placing the cursor after the last
		 * character.
		 */
		protected void onPostExecute(Note note) {
			NoteEditFragment.this.note = note;			
			if(NoteEditFragment.this.note != null){
				editText.setText(NoteEditFragment.this.note.getContent());
				editText.setSelection(editText.getText().length());
				
				if(getActionBar() != null) {
					getActionBar().setTitle(getString(R.string.notes_note_for));
					getActionBar().setSubtitle(NoteEditFragment.this.note.getLabel());
				}
			}			
		}
		
	}	
}
