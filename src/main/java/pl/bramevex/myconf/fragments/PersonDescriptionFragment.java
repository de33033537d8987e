/*
 * Shows one person's details: name, email, affiliation, link, photo, and buttons for the events
 * and sessions they take part in. The fragment arguments supply a contact id, an email, a unique
 * id and a target container. onCreateView starts a thread running loadRunnable, which finds the
 * person under the database read lock and queries their event and session lists into fields. It
 * then posts message 1 to the handler, which fills the views on the handler's thread. Event and
 * session buttons carry their entity id as the view tag, and their click listeners use it to swap
 * a detail fragment into the same container.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.ActionBarFragment;
import pl.bramevex.myconf.common.ImageHelper;
import pl.bramevex.myconf.common.ViewUtils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.network.ConnectionUtils;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.people.data.PersonInfo;
import pl.bramevex.myconf.people.data.PersonLoader;
import pl.bramevex.myconf.program.data.EntityQueries;
import pl.bramevex.myconf.program.data.EventInfo;
import pl.bramevex.myconf.program.data.SessionInfo;

public class PersonDescriptionFragment extends ActionBarFragment {

    private LinearLayout sessionsContainer;
    private LinearLayout authorEventsContainer;
    private LinearLayout speakerEventsContainer;
    private LinearLayout discussantEventsContainer;

    private ImageView photoView;
    private TextView nameView;
    private TextView authorEventsLabel;
    private TextView discussantEventsLabel;
    private TextView speakerEventsLabel;
    private TextView sessionsLabel;
    private RobotoLightTextView affiliationView;

    private TextView eventsLabel;

    private Button emailButton;
    private Button linkButton;
    private ScrollView scrollView;

    private ProgressBar progressBar;

    /**
     * These lists are written by the loader thread and read by the handler only after message 1
     * arrives; they stay null until then.
     */
    private ArrayList<EventInfo> presenterEvents = null;
    private ArrayList<EventInfo> authorEvents = null;
    private ArrayList<EventInfo> speakerEvents = null;
    private ArrayList<EventInfo> discussantEvents = null;
    private ArrayList<SessionInfo> sessions = null;

    /**
     * Stays 0 unless an argument supplies it; loadRunnable overwrites it with the id of the person
     * it finds.
     */
    private int contactInfoId;
    private String email;
    private String otherUniqueId;
    /**
     * Default container for detail fragments opened from this screen; the "container" argument
     * replaces it.
     */
    private int containerId = R.id.speakers_detail_fragment;
    private PersonInfo personInfo;

    /**
     * The local part allows 1 to 256 letters, digits or + . _ % -, and the domain needs a first
     * label plus at least one dot label. For example "a.b@x-y.org" matches, while "a@b" fails
     * because it has no dot part.
     */
    private final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9]"
            + "[a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument is read only if its key is present, so a missing key leaves that field at
        // its default.
        final Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("contact_info_id")) {
                contactInfoId = bundle.getInt("contact_info_id");
            }
            if (bundle.containsKey("container")) {
                containerId = bundle.getInt("container");
            }
            if (bundle.containsKey("email")) {
                email = bundle.getString("email");
            }
            if (bundle.containsKey("other_unique_id")) {
                otherUniqueId = bundle.getString("other_unique_id");
            }
        }
    }

    /**
     * A container of 0 is not stored, so the fragment then keeps its default container; the id,
     * email and unique id are always written.
     */
    public static PersonDescriptionFragment newInstance(int id, String email, String uniqueId, int container) {
        final PersonDescriptionFragment fragment = new PersonDescriptionFragment();
        final Bundle args = new Bundle();
        args.putString("other_unique_id", uniqueId);
        args.putInt("contact_info_id", id);
        args.putString("email", email);
        if (container != 0) {
            args.putInt("container", container);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.person_description_fragment, container, false);

        photoView = (ImageView) view.findViewById(R.id.presenter_description_photo);
        nameView = (TextView) view.findViewById(R.id.presenter_description_name);
        emailButton = (Button) view.findViewById(R.id.presenter_description_email);

        eventsLabel = (TextView) view.findViewById(R.id.presenter_description_events_label);
        authorEventsLabel = (TextView) view.findViewById(R.id.author_description_events_label);
        speakerEventsLabel = (TextView) view.findViewById(R.id.speaker_description_events_label);
        discussantEventsLabel = (TextView) view.findViewById(R.id.discussant_description_events_label);
        sessionsLabel = (TextView) view.findViewById(R.id.person_description_sessions_label);

        affiliationView = (RobotoLightTextView) view.findViewById(R.id.presenter_description_aff);
        linkButton = (Button) view.findViewById(R.id.presenter_description_link);
        scrollView = (ScrollView) view.findViewById(R.id.presenter_description_scrollview);
        progressBar = (ProgressBar) view.findViewById(R.id.presenter_description_progress_large);

        authorEventsContainer = (LinearLayout) view.findViewById(R.id.author_events_container);
        speakerEventsContainer = (LinearLayout) view.findViewById(R.id.speaker_events_container);
        discussantEventsContainer = (LinearLayout) view.findViewById(R.id.discussant_events_container);
        sessionsContainer = (LinearLayout) view.findViewById(R.id.person_sessions_container);

        ViewUtils.animateView(scrollView, ViewUtils.FADE_IN, 200);
        ViewUtils.animateView(progressBar, ViewUtils.FADE_OUT, 50);

        // Loading runs on a plain background thread, and the results reach the UI only through the
        // handler message.
        new Thread(loadRunnable).start();

        return view;
    }

    private View.OnClickListener emailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String email = (String) v.getTag();
            // A send intent is started only when the tagged address matches emailPattern;
            // otherwise the tap does nothing.
            if (emailPattern.matcher(email).matches()) {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // The recipient goes in EXTRA_EMAIL as an array, and the chooser title comes from
                // resources.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                PersonDescriptionFragment.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.speaker_description_send_mail_intent_dialog)));
            }
        }

    };

    private View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The URL is the person's link, stored in the button's tag by the handler.
            ConnectionUtils.openUrl(getActivity(), v.getTag().toString());
        }

    };

    private View.OnClickListener eventClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the event id set in addEventButtons; converting it through toString lets
            // parseInt accept it whether the tag holds a number or a string.
            final int eventId = Integer.parseInt(v.getTag().toString());
            final FragmentActivity activity = getActivity();
            // Navigation happens only when the host activity implements FragmentChangeListener;
            // otherwise the tap is ignored.
            if (activity instanceof FragmentChangeListener) {
                ((FragmentChangeListener)activity).changeFragment(containerId, PresentationDetailFragment.newInstance(eventId), FragmentTransaction.TRANSIT_NONE, "Child");
            }
        }

    };

    private View.OnClickListener sessionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int sessionId = Integer.parseInt(v.getTag().toString());
            final FragmentActivity activity = getActivity();
            if (activity instanceof FragmentChangeListener) {
                ((FragmentChangeListener)activity).changeFragment(containerId, SessionDetailFragment.newInstance(sessionId, containerId), FragmentTransaction.TRANSIT_NONE, "Child");
            }
        }

    };

    private Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            final Context context = PersonDescriptionFragment.this.getActivity();
            if (context == null) {
                // No context
                return;
            }
            // The application context is used for the database helper and all queries.
            final Context appContext = context.getApplicationContext();
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(PersonDescriptionFragment.this.session.getCongress().getDatabaseName()).readLock();
            lock.lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext, session.getCongress().getDatabaseName());
            final SQLiteDatabase database = dbHelper.openDatabase();
            // The person is looked up by a positive id first, then by a non-empty email, then by a
            // non-null unique id. For example, id 0, email "" and unique id "u1" lead to
            // loadByUniqueId. If none of these applies, personInfo is left as it was.
            if (contactInfoId > 0) {
                personInfo = PersonLoader.loadById(contactInfoId, database);
            } else if (contactInfoId <= 0 && email != null && !email.isEmpty()) {
                personInfo = PersonLoader.loadByEmail(email, database);
            } else if (contactInfoId <= 0 && otherUniqueId != null) {
                personInfo = PersonLoader.loadByUniqueId(otherUniqueId, database);
            }
            // The event and session lists are queried by the found person's id, whichever key
            // found the person.
            if (personInfo != null) {
                contactInfoId = personInfo.getId();
            }
            // These queries run even when no person was found, using contactInfoId as passed in.
            presenterEvents = EntityQueries.getPresenterEvents(appContext, contactInfoId, database);
            authorEvents = EntityQueries.getAuthorEvents(appContext, contactInfoId, database);
            speakerEvents = EntityQueries.getSpeakerEvents(appContext, contactInfoId, database);
            discussantEvents = EntityQueries.getDiscussantEvents(appContext, contactInfoId, database);
            sessions = EntityQueries.getPersonSessions(appContext, contactInfoId, database);

            // The database is closed before the read lock is released.
            dbHelper.close();
            lock.unlock();
            // The message carries only the code 1; the loaded data itself is read by the handler
            // from the fields.
            final Message message = handler.obtainMessage();
            message.what = 1;
            handler.sendMessage(message);
        }

    };

    /**
     * The Handler is created with the no-argument constructor while the fragment is constructed,
     * so handleMessage runs on that thread's looper.
     */
    private android.os.Handler handler = new android.os.Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // When no person was found, nothing is shown but the progress bar is still hidden.
                if (personInfo != null) {
                    if (personInfo.getFirstName() != null && personInfo.getLastName() != null) {
                        // The name is shown only when both first and last names exist, and it is
                        // parsed with Html.fromHtml, so HTML markup or entities in it are
                        // rendered.
                        nameView.setText(Html.fromHtml(personInfo.getFirstName() + " " + personInfo.getLastName()));
                        nameView.setVisibility(View.VISIBLE);
                    }
                    if (personInfo.getEmail() != null && personInfo.getEmail().length() > 0) {
                        // The address is stored in the button's tag, which is where
                        // emailClickListener reads it.
                        emailButton.setTag(personInfo.getEmail());
                        emailButton.setOnClickListener(emailClickListener);
                        emailButton.setVisibility(View.VISIBLE);
                        emailButton.setEnabled(true);
                    }
                    if (personInfo.getAffiliation() != null && personInfo.getAffiliation().length() > 0) {
                        affiliationView.setText(Html.fromHtml(personInfo.getAffiliation()));
                        affiliationView.setVisibility(View.VISIBLE);
                    }
                    if (personInfo.getLink() != null && personInfo.getLink().length() > 0) {
                        linkButton.setTag(personInfo.getLink());
                        linkButton.setOnClickListener(linkClickListener);
                        linkButton.setVisibility(View.VISIBLE);
                        linkButton.setEnabled(true);
                    }
                    // The local photo file is loaded first. If a photo URL is also present,
                    // ImageLoader displays it into the same view and so replaces the local image.
                    // The view is hidden only when both are missing.
                    final String localPhotoUri = personInfo.getLocalPhotoPath();
                    if (localPhotoUri != null && localPhotoUri.length() > 0) {
                        Drawable photo = ImageHelper.loadDrawable(localPhotoUri, PersonDescriptionFragment.this.getActivity());
                        photoView.setImageDrawable(photo);
                        photoView.setVisibility(View.VISIBLE);
                    } else {
                        photoView.setVisibility(View.GONE);
                    }
                    final String photoUri = personInfo.getPhotoUrl();
                    if (photoUri != null && !photoUri.isEmpty()) {
                        ImageLoader.getInstance().displayImage(photoUri, photoView);
                        photoView.setVisibility(View.VISIBLE);
                    } else if (localPhotoUri == null || localPhotoUri.isEmpty()) {
                        photoView.setVisibility(View.GONE);
                    }
                    // presenterEvents is not turned into buttons here; when it is non-null, it
                    // only lets the events header and the author, speaker and discussant sections
                    // be shown.
                    if (presenterEvents != null) {
                        eventsLabel.setText(eventsLabel.getText().toString());
                        eventsLabel.setVisibility(View.VISIBLE);
                        final FragmentActivity activity = getActivity();
                        if (authorEvents != null) {
                            addEventButtons(activity, authorEventsLabel, authorEventsContainer, authorEvents);
                        }
                        if (speakerEvents != null) {
                            addEventButtons(activity, speakerEventsLabel, speakerEventsContainer, speakerEvents);
                        }
                        if (discussantEvents != null) {
                            addEventButtons(activity, discussantEventsLabel, discussantEventsContainer, discussantEvents);
                        }
                    }
                    if (sessions != null) {
                        sessionsLabel.setText(sessionsLabel.getText().toString());
                        sessionsLabel.setVisibility(View.VISIBLE);
                        final FragmentActivity activity = getActivity();
                        // Each session becomes a button whose tag is the session id and whose
                        // click goes to sessionClickListener. The loop stops as soon as the
                        // activity or the container is missing.
                        for (SessionInfo session : sessions) {
                            if (activity != null && sessionsContainer != null) {
                                final Button sessionButton = new Button(activity);
                                sessionButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                sessionButton.setText(session.getTitle());
                                sessionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_white_selector));
                                sessionButton.setTag(session.getId());
                                sessionButton.setTextColor(Color.DKGRAY);
                                sessionButton.setMinLines(2);
                                sessionButton.setPadding(15, 5, 5, 5);
                                sessionButton.setGravity(2);
                                // Removing the transformation method keeps the session title
                                // exactly as stored instead of letting the button style transform
                                // it, for example into upper case.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    sessionButton.setTransformationMethod(null);
                                }
                                sessionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
                                sessionButton.setOnClickListener(sessionClickListener);
                                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(0, 0, 0, 2);
                                sessionsContainer.addView(sessionButton, layoutParams);
                            } else {
                                break;
                            }
                        }
                    }
                }
                // This runs whenever message 1 arrives, found or not, so the loading state always
                // ends.
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Shows the given label, then adds one full-width button per event to the container, with the
     * event id as tag and eventClickListener as click handler. If the context or container is
     * null, the label is still shown but no buttons are added.
     */
    private void addEventButtons(final Context context, final TextView label, LinearLayout linearLayout, final ArrayList<EventInfo> events) {
        label.setText(label.getText().toString());
        label.setVisibility(View.VISIBLE);
        for (EventInfo event : events) {
            if (context != null && linearLayout != null) {
                final Button eventButton = new Button(context);
                eventButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                eventButton.setText(event.getTitle());
                eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_white_selector));
                eventButton.setTag(event.getId());
                eventButton.setTextColor(Color.DKGRAY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    eventButton.setTransformationMethod(null);
                }
                eventButton.setMinLines(2);
                eventButton.setGravity(2);
                eventButton.setPadding(15, 5, 5, 5);
                // The standard ic_menu_view icon is placed at the right end of each button.
                eventButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
                eventButton.setOnClickListener(eventClickListener);
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 2);
                linearLayout.addView(eventButton, layoutParams);
            } else {
                break;
            }
        }
    }

}
