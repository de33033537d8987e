/*
 * Runs a small stand-search screen whose two autocomplete fields get suggestions from the current
 * congress's database. A background thread reads stand names, numbers and categories under that
 * database's read lock, then posts message 1 to uiHandler, which attaches adapters on the main
 * thread. The search button and the back key both end the screen with a broadcast: "search_stand"
 * with trimmed "standName"/"standNo" extras, or "search_cancelled" when both fields are empty. The
 * congress comes from getCongressSession, which prefers the intent extra over the id saved in
 * shared preferences.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.CongressProvider;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.congress.session.CongressSession;
import pl.bramevex.myconf.dao.exhibition.ExhibitionQueries;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.model.Congress;
import pl.bramevex.myconf.locks.DatabaseLocks;

public class ExhibitionSearchCategories extends Activity
                                        implements CongressProvider
{

    /**
     * Written by loadDataTask off the main thread and read in uiHandler once message 1 arrives;
     * these stay null until then.
     */
    private ArrayList<String> standNos;
    private ArrayList<String> standNames;
    private ArrayList<String> standCategories;
    private String standNameQuery;
    private String standNoQuery;

    private AutoCompleteTextView standNameEdit;
    private AutoCompleteTextView standNoEdit;
    private Button searchButton;



    private Hashtable<Integer, Congress> congressesById;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exhibition_search_categories);

        // Stretches the window to the parent's full width, overriding the width the layout would
        // otherwise give it.
        LayoutParams params = getWindow().getAttributes();
        params.width = LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);

        standNameEdit = (AutoCompleteTextView) findViewById(R.id.exhibition_search_edit_cat_stand_name);
        standNoEdit = (AutoCompleteTextView) findViewById(R.id.exhibition_search_edit_cat_stand_no);
        searchButton = (Button) findViewById(R.id.exhibition_search_cat_button);

        searchButton.setOnClickListener(searchClickListener);


        // Suggestions load off the main thread, so the fields have no adapter until the handler
        // receives message 1.
        new Thread(loadDataTask).start();

    }

    private View.OnClickListener searchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            standNameQuery = standNameEdit.getText().toString();
            standNoQuery = standNoEdit.getText().toString();
            // This emptiness test uses the untrimmed text, so input such as "  " falls into the
            // else branch. There both trims are empty, and "search_stand" goes out with no extras.
            if ((standNameQuery == null || standNameQuery.length() == 0) &&
                    (standNoQuery == null || standNoQuery.length() == 0))
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("search_cancelled");
                sendBroadcast(broadcastIntent);
                finish();
            }
            else
            {
                Intent broadcastIntent = new Intent();
                // Each field becomes an extra only when it is non-blank after trimming, so a
                // broadcast may carry one, both or neither key.
                if (standNameQuery != null && standNameQuery.trim().length() > 0)
                {
                    broadcastIntent.putExtra("standName", standNameQuery.trim());
                }
                if (standNoQuery != null && standNoQuery.trim().length() > 0)
                {
                    broadcastIntent.putExtra("standNo", standNoQuery.trim());
                }
                broadcastIntent.setAction("search_stand");
                sendBroadcast(broadcastIntent);
                finish();
            }

        }
    };

    private Runnable loadDataTask = new Runnable()
    {
        @Override
        public void run()
        {
            Congress congress = getCongressSession().getCongress();
            // The lock comes from DatabaseLocks by database name and is held across open, all
            // three queries and close.
            ReadLock dbReadLock = DatabaseLocks.getLock(congress.getDatabaseName()).readLock();
            dbReadLock.lock();
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ExhibitionSearchCategories.this, congress.getDatabaseName());
            SQLiteDatabase db = databaseHelper.openDatabase();
            Context context = getApplicationContext();

            standNames = ExhibitionQueries.getStandNames(context, db);
            standNos = ExhibitionQueries.getStandNumbers(context, db);
            standCategories = ExhibitionQueries.getStandCategories(context, db);
            databaseHelper.close();
            dbReadLock.unlock();

            // The lists were built on this worker thread; the message hands control to the main
            // thread, where the adapters can be attached.
            Message m = uiHandler.obtainMessage();
            m.what = 1;
            uiHandler.sendMessage(m);


        }
    };

    /**
     * Created during construction on the main thread, so handleMessage runs there.
     */
    private Handler uiHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Code 1 is the only message this handler acts on; it is sent once, by loadDataTask.
            if(msg.what == 1)
            {
                // A list the query left null leaves its field without suggestions instead of
                // failing.
                if(ExhibitionSearchCategories.this.standNames != null)
                {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.c4me_dropdown_elem, ExhibitionSearchCategories.this.standNames);
                    ExhibitionSearchCategories.this.standNameEdit.setAdapter(adapter);
                }
                if(ExhibitionSearchCategories.this.standNos != null)
                {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.c4me_dropdown_elem, ExhibitionSearchCategories.this.standNos);
                    ExhibitionSearchCategories.this.standNoEdit.setAdapter(adapter);
                }
            }
        }


    };



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like an empty search: it broadcasts the cancel and finishes, then still
        // passes the key on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("search_cancelled");
            sendBroadcast(broadcastIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public CongressSession getCongressSession()
    {
        // Get saved congress id form shared prefernces
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
        // Stays -1 when no id was ever saved; the intent extra, if present, overrides it below.
        int savedId = -1;
        if(prefs != null)
        {
            savedId = prefs.getInt("congressId", -1);
        }

        // The congress table is loaded once per activity and then reused on later calls.
        if(congressesById == null)
        {
            congressesById = CongressRegistry.loadCongresses(getApplicationContext());
        }

        // From intent get current congress id
        int congressId = getIntent().getIntExtra(BaseActivity.EXTRA_CONGRESS_ID, savedId);
        Congress congress = congressesById.get(congressId);

        // Builds a fresh session on every call from the congress found for the resolved id.
        CongressSession cs = new CongressSession();
        cs.setCongressId(congress.getId());
        cs.setCongress(congress);

        return cs;
    }

}
