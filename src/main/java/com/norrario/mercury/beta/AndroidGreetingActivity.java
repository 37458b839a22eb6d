/*
 * Shows one phone contact's greeting screen: the greeting active for that contact, a list of
 * greetings fetched from the server, an inline audio player, and actions to play, select, delete
 * or record a greeting. onCreate wires the views and reads contact_id, display_name and lookup
 * from the launching intent, and onPostCreate then requests the list. Server replies return
 * through the NotifiedCachedRequest callbacks, which dispatch on an integer tag to a handler.
 * Clicks, long presses and menus store their target in mSelectedGreeting before play, select or
 * remove read it. Selecting a greeting sends the contact with its phone numbers to the server; on
 * success it is stored locally, result 10 is set and the activity finishes.
 */
package com.norrario.mercury.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.activity.CustomActivity;
import com.norrario.framework.common.inject.InjectView;
import com.norrario.framework.common.inject.Injector;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.GreetingsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.UserFactory;
import com.norrario.framework.daos.provider.ContactsProvider;
import com.norrario.framework.daos.provider.GreetingProvider;
import com.norrario.framework.daos.provider.cache.CachedUserProvider;
import com.norrario.framework.http.NotifiedCachedRequest;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.model.Greeting;
import com.norrario.framework.utils.AudioUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.framework.widgets.BytePlayerManager;
import com.norrario.framework.widgets.SoundPlayer;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.adapters.CustomGreetingAdapter;
import com.norrario.mercury.adapters.CustomGreetingAdapter.OnClickItemConfigListener;
import com.norrario.mercury.adapters.CustomGreetingAdapter.OnClickItemPlayBackListener;
import com.norrario.mercury.controllers.RecordContactGreetingActivity;
import com.norrario.mercury.model.HiRawContact;
import com.norrario.mercury.providers.GreetingsProvider;
import com.norrario.mercury.providers.HiContactsProvider;
import com.norrario.mercury.tracking.TrackingFactory;
import com.norrario.mercury.tracking.TrackingProvider;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * AndroidGreeting Activity
 * 
 * Manages Greeting UI
 */
public class AndroidGreetingActivity extends CustomActivity implements
        OnItemLongClickListener, OnItemClickListener, NotifiedCachedRequest,
        OnClickListener, SoundPlayer, OnClickItemPlayBackListener,
        OnClickItemConfigListener {

    /**
     * Limit compared with mPersonalGreetingCount in onClickRecord; recording is refused once the
     * count reaches it.
     */
    private static final int MAX_PERSONAL_GREETINGS = 100;
    /**
     * Local record for the contact, loaded in onCreate and onActivityResult or rebuilt from the
     * tag 16 reply; null means no local record, which bindUserInfoGreeting skips and createContact
     * answers with an error alert.
     */
    private HiRawContact mContact;
    private ContactsProvider mContactProvider;
    private TextView mTitle;
    private TextView mGreetingTitle;
    private TextView mContactText;
    private Button mCancelBtn;
    private Button mSelectBtn;
    private View mPlayerLayout;
    /**
     * Active greeting as found in the adapter by bindUserInfoGreeting; null until the list has
     * loaded or when the active id is not in it. The active cell's play and config buttons act on
     * it, and the context menu compares against it.
     */
    private Greeting mGreeting;
    private CustomGreetingAdapter mAdapter;
    private ListView mGreetingList;
    /**
     * Greeting that the next play, select or remove acts on; set by item clicks, long presses, the
     * config buttons and the context menu before those actions run.
     */
    private Greeting mSelectedGreeting;
    private GreetingProvider mGreetingProvider;
    private BytePlayerManager mSoundManager;
    private CachedUserProvider mCachedUserProvider;
    private View mGreetingActiveCell;
    private View mGreetingImage;
    private ImageView mPlay;
    private ImageView mConfig;
    private ProgressBar mPlayerLoading;
    private ImageButton mPlayerSpeakerBtn;
    private View mRecordBtn;
    private View mPlayerPlayBtn;
    /**
     * Recomputed from zero on every list reply, so it reflects only the latest list.
     */
    private int mPersonalGreetingCount = 0;
    private boolean mIsSpeakerEnabled = true;
    /**
     * Shared by onSaving and onDeleting, so either method can dismiss a dialog the other opened;
     * onReceiveRemoved relies on this to close the deleting dialog.
     */
    private Dialog mLoadingDialog;
    /**
     * Set true by onClickPlay and false by the back key; onReceiveGreeting drops audio while it is
     * false, so a reply arriving after back is pressed does not start playing.
     */
    private boolean mCanPlay;
    /**
     * These three start empty and are replaced from intent extras in onCreate.
     */
    private String mDisplayName = "";
    private String mContactId = "";
    private String mLookupKey = "";
    /**
     * Receives screen-view and long-press events; speaker toggling fetches its own provider
     * instance.
     */
    private TrackingProvider mTrackProvider;
    
    private SeekBar mSeekBar;
    private TextView mCurrentPositionTxt;
    private TextView mTotalDurationTxt;

    /**
     * Filled by Injector in onCreate, so it stays null until inject() has run.
     */
    @InjectView(R.id.backButton)
    private View mBackBtn;

    /**
     * Target of loadPhoto; keeps its layout image when the contact has no photo.
     */
    @InjectView(R.id.contact_photo)
    private ImageView mPhotoView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_greeting);

        // Must run before the next line, which would otherwise dereference a null mBackBtn.
        Injector.get(this).inject();
        mBackBtn.setOnClickListener(this);

        mContactProvider = ContactsFactory.getFactory();

        mSoundManager = new BytePlayerManager(this, this);

        // The HTTP_CACHED provider is cast to the cached type so loadCache and getUserInfo are
        // available; loading the cache here lets bindUserInfoGreeting fall back to the user's own
        // greeting.
        mCachedUserProvider = (CachedUserProvider) UserFactory
                .getFactory(Provider.HTTP_CACHED);
        mCachedUserProvider.loadCache();

        mGreetingProvider = GreetingsFactory.getFactory();

        mGreetingActiveCell = findViewById(R.id.greeting_active);
        mGreetingActiveCell.setOnClickListener(this);

        mPlayerLayout = findViewById(R.id.greeting_player_layout);
        mGreetingList = (ListView) findViewById(R.id.greeting_list);

        // init player action buttons
        mSelectBtn = (Button) findViewById(R.id.greeting_player_select);
        mSelectBtn.setOnClickListener(this);

        mCancelBtn = (Button) findViewById(R.id.greeting_player_cancel);
        mCancelBtn.setOnClickListener(this);

        mGreetingList.setOnItemClickListener(this);
        mGreetingList.setOnItemLongClickListener(this);

        mContactText = (TextView) findViewById(R.id.contact_greeting_text);

        mGreetingTitle = (TextView) findViewById(R.id.greeting_cell_name);

        // init greeting active widgets
        mGreetingImage = findViewById(R.id.greeting_cell_img);

        mRecordBtn = findViewById(R.id.record_box);
        mRecordBtn.setOnClickListener(this);

        // init cell widgets
        mPlay = (ImageView) findViewById(R.id.greeting_cell_play);
        mPlay.setOnClickListener(this);
        mConfig = (ImageView) findViewById(R.id.greeting_cell_config);
        mConfig.setOnClickListener(this);

        // init player widgets
        mPlayerLoading = (ProgressBar) findViewById(R.id.greeting_player_progress);
        mPlayerPlayBtn = findViewById(R.id.greeting_player_play);
        mPlayerPlayBtn.setOnClickListener(this);

        mPlayerSpeakerBtn = (ImageButton) findViewById(R.id.greeting_player_speaker);
        mPlayerSpeakerBtn.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.greeting_player_title);
        
        //seek bar and positions
        mSeekBar = (SeekBar) findViewById(R.id.inboxPlayerSeekBar);

        // Only drags by the user are forwarded to AudioUtils.putProgress; setProgress calls from
        // onProgressPlayer and onStopPlayer report fromUser false, so playback updates do not feed
        // back into a seek.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                            if(fromUser)
                            {
                                AudioUtils.putProgress(seekBar.getProgress());            
                            }
                    }
            });

        mCurrentPositionTxt= (TextView) findViewById(R.id.inboxPositionText);
        mTotalDurationTxt= (TextView) findViewById(R.id.inboxDurationText);
        // init adapter
        mAdapter = new CustomGreetingAdapter(this, R.layout.greeting_cell_item,
                R.id.greeting_cell_name, new ArrayList<Greeting>(), this, this);

        // Both the list and the config icon open the same greeting menu; the icon's menu is opened
        // through openContextMenu in onClickConfig.
        registerForContextMenu(mGreetingList);
        registerForContextMenu(mConfig);

        // Gives mLoadingDialog a non-null value that is never shown, so the dismiss branches in
        // onSaving and onDeleting always have a dialog to act on.
        mLoadingDialog = new ProgressDialog(this);

        mContactId = getIntent().getStringExtra("contact_id");
        // contact_id must hold a decimal number; a missing or non-numeric extra makes Long.valueOf
        // throw and creation fails.
        long id = Long.valueOf(mContactId);

        mDisplayName = getIntent().getStringExtra("display_name");
        mContactText.setText(mDisplayName);

        mLookupKey = getIntent().getStringExtra("lookup");

        // May return null, a case every later use of mContact checks.
        mContact = HiRawContact.loadHiContact(getContentResolver(), id);
        // init user info header
        bindUserInfoGreeting();

        loadPhoto();

        setTitle();
        //tracking change view event.
        mTrackProvider = TrackingFactory.getProvider();
        mTrackProvider.onViewContactGreeting();
    }

    /**
     * Scales the contact's platform photo so it fits within the size of the ic_contact_big
     * drawable while keeping its aspect ratio. Example: a 200x100 photo with a 96x96 drawable
     * gives ratio min(0.48, 0.96) = 0.48 and a 96x48 result; a 48x48 photo gives ratio 2 and is
     * enlarged to 96x96.
     */
    private void loadPhoto() {
        InputStream photoDataStream = Contacts.openContactPhotoInputStream(
                getContentResolver(), Uri.withAppendedPath(
                        Contacts.CONTENT_URI, mContactId));

        // A null stream means the contact has no photo, and the view is left as it is.
        if (photoDataStream != null) {
            Bitmap contactBm = BitmapFactory.decodeStream(photoDataStream);
            try {
                // A failure to close the stream is ignored because the bitmap has already been
                // decoded.
                photoDataStream.close();
            } catch (IOException e) {
            }

            int imgWidth = contactBm.getWidth();
            int imgHeight = contactBm.getHeight();

            // The drawable is decoded only to read its width and height as the target box.
            Bitmap scaledBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_contact_big);
            int maxContactWidth = scaledBitmap.getWidth();
            int maxContactHeight = scaledBitmap.getHeight();

            float ratio = Math.min((float) maxContactWidth / (float) imgWidth,
                    (float) maxContactHeight / (float) imgHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);

            Bitmap newBitmap = Bitmap.createBitmap(contactBm, 0, 0,
                    imgWidth, imgHeight, matrix, false);

            mPhotoView.setImageBitmap(newBitmap);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen while the player is open stops playback and hides the player.
        if (mPlayerLayout.getVisibility() == View.VISIBLE) {
            onClickCancelGreeting();
        }
    }

    private void setTitle() {
        TextView name = (TextView) findViewById(R.id.headerText);
        name.setText(R.string.contact_greeting_title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list is requested only after creation has finished, so the views and adapter used by
        // the reply handler already exist.
        init();
    }

    private void init() {
        // Also called from onActivityResult after a recording, which reloads the whole list;
        // onReceiveGreetingList handles the reply under tag 41.
        mGreetingProvider.greetingListSinceGreeting("0", this);
    }

    private void onReceiveGreetingList(BetterHttpResponse b) {
        try {
            // Clearing first lets a repeated load replace the list instead of appending to it.
            mAdapter.clear();

            // Decodes with the platform default charset.
            String stringResp = new String(b.getResponseBodyAsBytes());

            JSONTokener tokener = new JSONTokener(stringResp);
            Object value = tokener.nextValue();
            JSONArray responseJSONArray = null;

            // Accepts either a bare array or an object wrapping the array under "array".
            if (value instanceof JSONObject) {
                responseJSONArray = ((JSONObject) value).getJSONArray("array");
            } else {
                responseJSONArray = (JSONArray) value;
            }

            ArrayList<Greeting> greetingList = new ArrayList<Greeting>();
            // Counts the parsed greetings whose catalog is not "one".
            mPersonalGreetingCount = 0;

            for (int i = 0; i < responseJSONArray.length(); i++) {
                JSONObject objeto = (JSONObject) responseJSONArray.get(i);

                Greeting greeting = Greeting.parse(objeto);
                // Entries Greeting.parse rejects with null are dropped and not counted.
                if (greeting != null) {
                    if (!StringUtils.isOne(greeting.getCatalog())) {
                        mPersonalGreetingCount++;
                    }
                    greetingList.add(greeting);
                }
            }

            // The list is shown in the reverse of the order the server sent.
            Collections.reverse(greetingList);

            mAdapter.addAll(greetingList);

            // The adapter is attached only here, so the list view has no adapter until the first
            // successful reply.
            mGreetingList.setAdapter(mAdapter);

            // Rebinding now lets the adapter find the active greeting among the items just added.
            bindUserInfoGreeting();
        } catch (Exception e) {
            // Any parse error is only printed; the adapter stays cleared and
            // mPersonalGreetingCount keeps what was counted before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Handles the audio for a play request, or its failure when b is null. Nothing happens unless
     * the activity is active and mCanPlay is set. With data, the player is shown and
     * BytePlayerManager starts it with the stored speaker setting; with null, both the spinner and
     * the play button are hidden, leaving the player without controls.
     */
    private void onReceiveGreeting(BetterHttpResponse b) {
        if (Activity_Status == ACTIVITY_ACTIVED && mCanPlay) {
            if (b != null) {
                mPlayerLoading.setVisibility(View.GONE);
                mPlayerPlayBtn.setVisibility(View.VISIBLE);

                try {
                    byte[] data = b.getResponseBodyAsBytes();
                    if (data != null) {
                        showPlayer(true);
                        mSoundManager.start(data, UserInfoManager
                                .getSpeakerStatus(this));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mPlayerPlayBtn.setVisibility(View.GONE);
                mPlayerLoading.setVisibility(View.GONE);
            }
        }
    }

    private void showPlayer(boolean show) {
        // The speaker icon is synced with the stored setting on every call, not only when showing.
        if (UserInfoManager.getSpeakerStatus(this)) {
            mPlayerSpeakerBtn
                    .setImageResource(R.drawable.ic_buzon_sonido_on_selec);
        } else {
            mPlayerSpeakerBtn
                    .setImageResource(R.drawable.ic_buzon_sonido_off_selec);
        }

        if (show) {
            mPlayerLayout.setVisibility(View.VISIBLE);
        } else {
            mPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves which greeting is active for the contact and reflects it in the header. A personal
     * greeting id other than "-1" wins; with "-1" the user's own greeting from the cached user
     * info is used instead. With no local contact, the title is left unchanged and only the image
     * visibility is recomputed.
     */
    private void bindUserInfoGreeting() {
        if (mContact != null) {
            if (!"-1".equals(mContact.getPersonalGreeting())) {
                mGreetingTitle.setText(mContact.getGreetName());
                mAdapter.setActiveGreeting(mContact.getPersonalGreeting());
            } else if (mCachedUserProvider.getUserInfo() != null) {
                Greeting greeting = Greeting
                        .parseFromUserInfoObject(mCachedUserProvider
                                .getUserInfo());

                mGreetingTitle.setText(greeting.getmName());
                mAdapter.setActiveGreeting(greeting.getmId());
            }
        }

        // getActiveGreeting resolves the id passed above against the adapter's items, so it
        // returns null while the list is empty.
        mGreeting = mAdapter.getActiveGreeting();

        // The greeting image appears only for catalog "1" or system greetings.
        if (mGreeting != null
                && ("1".equals(mGreeting.getCatalog()) || mGreeting.IsSystem())) {
            mGreetingImage.setVisibility(View.VISIBLE);
        } else {
            mGreetingImage.setVisibility(View.GONE);
        }
    }

    private void onSaving(boolean saving) {
        // A new dialog is shown only if none is already showing, so repeated calls never stack
        // dialogs or dismiss the one showing. Any call with false dismisses whatever dialog is in
        // mLoadingDialog.
        if (saving
                && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
            mLoadingDialog = ProgressDialog.show(
                    AndroidGreetingActivity.this, "",
                    getString(R.string.saving), true, false);
        } else if (!saving && mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Same as onSaving but with the deleting message. Called with true while a dialog is already
     * showing, it dismisses that dialog instead of showing another; the dialog is closed by
     * onReceiveRemoved through onSaving(false).
     */
    private void onDeleting(boolean saving) {
        if (saving
                && (mLoadingDialog == null || !mLoadingDialog.isShowing())) {
            mLoadingDialog = ProgressDialog.show(
                    AndroidGreetingActivity.this, "",
                    getString(R.string.deleting), true, false);
        } else if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void notifySuccess(BetterHttpResponse b, int tag) {
        // Tag 41 carries the greeting list, 42 a greeting's audio, 16 the contact insert reply and
        // 44 a delete reply; other tags are ignored.
        switch (tag) {
        case 41:
            onReceiveGreetingList(b);
            break;

        case 42:
            onReceiveGreeting(b);
            break;

        case 16:

            // The insert reply is read like the list, as a bare array or one wrapped under
            // "array", and its first object describes the contact on the server.
            try {
                JSONTokener tokener = new JSONTokener(
                        b.getResponseBodyAsString());
                Object value = tokener.nextValue();
                JSONArray responseJSONArray = null;

                if (value instanceof JSONObject) {
                    responseJSONArray = ((JSONObject) value)
                            .getJSONArray("array");
                } else {
                    responseJSONArray = (JSONArray) value;
                }

                ContactNorrario serverContact = new ContactNorrario(
                        responseJSONArray.getJSONObject(0));

                // mContact is replaced by a new record holding the server id and name plus the
                // local contact id and lookup key, so onInserContact writes a record keyed to this
                // platform contact.
                mContact = new HiRawContact();
                mContact.setId(serverContact.getId());
                mContact.setName(serverContact.getName());

                mContact.InternalId = mContactId;
                mContact.LookupKey = mLookupKey;

                onInserContact(b);
            } catch (Exception e) {
                // Any parse failure, such as an empty array, is treated as a failed insert, which
                // only dismisses the saving dialog.
                onInserContact(null);
            }
            break;

        case 44:
            // Removes whatever mSelectedGreeting holds when the reply arrives, so it must still be
            // the greeting passed to deleteGreetingWithId.
            onReceiveRemoved(mSelectedGreeting);
            break;
        }
    }

    @Override
    public void notifyError(BetterHttpResponse b, int tag) {
        // Status 401 or 403 is handled before the tag: the dialog is closed, the player controls
        // are hidden and the login screen is shown, whatever request failed.
        if (b.getStatusCode() == 401 || b.getStatusCode() == 403) {
            onSaving(false);
            onReceiveGreeting(null);
            MyApplication.showLogin(this);
        } else {

            switch (tag) {
            case 42:
                onReceiveGreeting(null);
                break;

            case 16:
                // A 400 on the insert shows an alert whose two buttons both close this activity;
                // other insert errors only dismiss the saving dialog.
                if (b.getStatusCode() == 400) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(R.string.contact_greeting_400_title);
                    builder.setMessage(R.string.contact_greeting_400);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    onInserContact(null);
                }
                break;

            case 44:
                onReceiveRemoved(null);
                break;
            }
        }
    }

    @Override
    public void notifyNoConnection(int tag) {
        System.out.println("notifyNoConnection");
        // Each tag maps to its failure handler; tag 41 has no case, so a failed list load leaves
        // the list as it was.
        switch (tag) {
        case 42:
            onReceiveGreeting(null);
            break;

        case 16:
            onInserContact(null);
            break;

        case 44:
            onReceiveRemoved(null);
            break;
        }
    }

    @Override
    public void notifyErrorConnecting(Exception e, int tag) {
        System.out.println("notifyErrorConnecting");
        // Handled the same way as a missing connection.
        switch (tag) {
        case 42:
            onReceiveGreeting(null);
            break;

        case 16:
            onInserContact(null);
            break;

        case 44:
            onReceiveRemoved(null);
            break;
        }
    }

    /**
     * Builds the greeting menu for mSelectedGreeting. Apply-all and remove start hidden and select
     * is retitled for a contact. When the target is the active greeting, select and remove are
     * both hidden; otherwise remove appears only for greetings whose catalog is not "one" and that
     * are not system greetings. With no active greeting, remove stays hidden, and with no target
     * the menu is shown as inflated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.greeting, menu);

        if (mSelectedGreeting != null) {
            // Resets the player controls to their stopped look; it does not stop the sound
            // manager.
            onStopPlayer();

            menu.setHeaderTitle(mSelectedGreeting.getmName());
            menu.findItem(R.id.greeting_menu_apply_all).setVisible(false);
            menu.findItem(R.id.greeting_menu_remove).setVisible(false);
            menu.findItem(R.id.greeting_menu_select).setTitle(
                    R.string.contact_greeting_menu_select);

            if (mGreeting != null) {
                if (mGreeting.equals(mSelectedGreeting)) {
                    menu.findItem(R.id.greeting_menu_select).setVisible(false);
                    menu.findItem(R.id.greeting_menu_remove).setVisible(false);
                } else {
                    menu.findItem(R.id.greeting_menu_remove).setVisible(
                            !StringUtils.isOne(mSelectedGreeting.getCatalog())
                                    && !mSelectedGreeting.IsSystem());
                }
            }
        }
        
        //Tracking
        mTrackProvider.onViewContactGreetingLongPress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu is offered only while a greeting is selected.
        return (mSelectedGreeting != null) ? super.onPrepareOptionsMenu(menu) : false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        // Menu info is present only when the menu came from a list item; otherwise the greeting
        // already in mSelectedGreeting is used.
        if (info != null) {
            mSelectedGreeting = mAdapter.getItem(info.position);
        }

        switch (item.getItemId()) {
        case R.id.greeting_menu_play:
            onClickPlay(mSelectedGreeting);
            break;

        case R.id.greeting_menu_select:
            onClickSelectGreeting();
            break;
            
        case R.id.greeting_menu_remove:
            onClickRemove();
            break;
        }

        // The selection is handled above and then passed to the superclass, whose return value is
        // returned.
        return super.onContextItemSelected(item);
    }

    /**
     * Applies a finished delete. The greeting leaves the adapter, its cached row is deleted by
     * id_string, and contact rows pointing at it get contact_greeting_id -1 and an empty name.
     * Local database errors are swallowed after the adapter has already changed, and
     * mSelectedGreeting is cleared. With null only the dialog is closed.
     */
    private void onReceiveRemoved(Greeting delGreeting) {
        if (delGreeting != null) {
            mAdapter.remove(delGreeting);

            try {
                String whereClause = "id_string=?";
                getContentResolver().delete(GreetingsProvider.CONTENT_URI,
                        whereClause, new String[] { delGreeting.getmId() });

                ContentValues values = new ContentValues();
                values.put("contact_greeting_id", -1);
                values.put("contact_greeting_name", "");

                whereClause = "contact_greeting_id=?";
                getContentResolver().update(HiContactsProvider.CONTENT_URI,
                        values, whereClause,
                        new String[] { delGreeting.getmId() });

            } catch (Exception e) {
            }

            mSelectedGreeting = null;
        }

        // Runs for success and failure, closing the dialog opened by onDeleting through the shared
        // mLoadingDialog.
        onSaving(false);
    }

    /**
     * Needs a non-null mSelectedGreeting and a reachable network; the reply arrives under tag 44.
     */
    private void onClickRemove() {
        if (Utils.isNetworkReachable(this)) {
            onDeleting(true);
            mGreetingProvider.deleteGreetingWithId(
                    mSelectedGreeting.getmId(), this);
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Prepares the player for a new greeting: title set, position and duration labels reset to
     * 00:00, and a spinner shown in place of the play button until the audio arrives under tag 42.
     * mCanPlay allows onReceiveGreeting to start it. A null item does nothing; with no network
     * only a toast is shown.
     */
    private void onClickPlay(Greeting item) {
        if (Utils.isNetworkReachable(this)) {
            if (item != null) {
                mCanPlay = true;
                mPlayerLayout.setVisibility(View.VISIBLE);
                mTitle.setText(item.getmName());
                mPlayerPlayBtn.setVisibility(View.GONE);
                mPlayerLoading.setVisibility(View.VISIBLE);
                //reset positions
                mSeekBar.setProgress(0);
                mTotalDurationTxt.setText("00:00");
                mCurrentPositionTxt.setText("00:00");
                
                mGreetingProvider.greetingWithId(
                        item.getmId(), this);
            }
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void onClickStop() {
        mSoundManager.stop();
    }

    /**
     * Opens the recording screen for this contact, passing contact_id and lookup; with RESULT_OK,
     * onActivityResult reloads the contact and the list. Any playback is stopped first, even when
     * recording is then refused.
     */
    private void onClickRecord() {
        onClickStop();

        if (Utils.isNetworkReachable(this)) {
            // Counts personal greetings only, and recording is refused at 100 or more.
            if (mPersonalGreetingCount >= MAX_PERSONAL_GREETINGS) {
                MyApplication.showModalError(this,
                        R.string.greeting_max_title, R.string.greeting_max_text);
                
            } else {
                onClickStop();
                Intent showContent = new Intent(
                        this, RecordContactGreetingActivity.class);
                showContent.putExtra("contact_id", mContactId);
                showContent.putExtra("lookup", mLookupKey);
               
                startActivityForResult(showContent, 0);
            }
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gathers the contact's phone numbers and sends them with the chosen greeting id; the server's
     * answer arrives under tag 16. With a local record its phone fields are used; otherwise the
     * platform phone rows for the contact id are read.
     */
    private void createContact(Greeting greeting) {
        String phoneCellStr = "";
        String phoneWorkStr = "";
        String phoneHomeStr = "";
        String phone4Str = "";
        String phone5Str = "";

        if (mContact == null) { // last time had not contact

            Cursor c = getContentResolver().query(
                    Phone.CONTENT_URI,
                    null,
                    Phone.CONTACT_ID + " = ? ",
                    new String[] { String.valueOf(mContactId) }, null);

            try {
                int type;
                int columnnType = c.getColumnIndex(Phone.TYPE);
                int columnPhone = c.getColumnIndex(Phone.NUMBER);
                int customPhoneCount = 0;
                // A later row of the same type overwrites an earlier one: two mobile numbers leave
                // the second in phoneCellStr, and rows of any other type are written to phone4Str.
                while (c.moveToNext()) {
                    type = c.getInt(columnnType);
                    if (type == Phone.TYPE_MOBILE) {
                        phoneCellStr = c.getString(columnPhone);
                    } else if (type == Phone.TYPE_HOME) {
                        phoneHomeStr = c.getString(columnPhone);
                    } else if (type == Phone.TYPE_WORK) {
                        phoneWorkStr = c.getString(columnPhone);
                    } else {
                        if (customPhoneCount == 0) {
                            phone4Str = c.getString(columnPhone);
                            customPhoneCount++;
                        } else if (customPhoneCount == 1) {
                            phone4Str = c.getString(columnPhone);
                            customPhoneCount = 0;
                        }
                    }
                }
            } finally {
                // The cursor is closed even when reading a column fails.
                if (c != null)
                    c.close();
            }
        } else {
            phoneCellStr = mContact.PhoneCell;
            phoneWorkStr = mContact.PhoneWork;
            phoneHomeStr = mContact.PhoneHome;
            phone4Str = mContact.Phone4;
            phone5Str = mContact.Phone5;
        }

        // Without a local record nothing is sent; a non-cancelable alert sets result 11 and
        // finishes the activity.
        if (mContact == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.alert);
            builder.setMessage(R.string.contact_no_exist_error);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setResult(11);
                            finish();
                        }
                    });
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            mContactProvider.insertContactWithFields(mContactId,
                    mContact.getName(), "",
                    "",
                    "", phoneCellStr, phoneWorkStr, phoneHomeStr,
                    phone4Str, phone5Str, greeting.getmId(), this);
        }
    }

    /**
     * Stops and hides the player, then sends the selection unless nothing is selected or it is
     * already the contact's personal greeting. Example: with personal greeting "7", choosing "7"
     * only closes the player. The saving dialog is opened before createContact sends the request.
     */
    private void onClickSelectGreeting() {
        if (Utils.isNetworkReachable(this)) {
            onClickStop();
            showPlayer(false);

            if (mSelectedGreeting != null
                    && !(mContact != null && mSelectedGreeting.getmId().equals(
                            mContact.getPersonalGreeting()))) {
                onSaving(true);

                createContact(mSelectedGreeting);
            }
        } else {
            Toast.makeText(this, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with the reply on success and with null on any failure, so the saving dialog always
     * closes. On success the selected greeting's id, name and description are copied into mContact
     * and written to the contacts provider; then result 10 is set and the activity finishes. It
     * relies on mSelectedGreeting still being set.
     */
    private void onInserContact(BetterHttpResponse b) {
        onSaving(false);

        if (b != null) {
            mContact.setPersonalGreeting(mSelectedGreeting.getmId());
            mContact.setGreetName(mSelectedGreeting.getmName());
            mContact.setGreetId(mSelectedGreeting.getmId());
            mContact.setGreetDescription(mSelectedGreeting.getmDescription());

            HiRawContact.insertOrUpdateContact(getContentResolver(), mContact);

            bindUserInfoGreeting();

            setResult(10);
            finish();
        }
    }

    /**
     * Shared by the cancel button, the back key and onPause.
     */
    private void onClickCancelGreeting() {
        onClickStop();
        showPlayer(false);
    }

    /**
     * Targets the active greeting; with no active greeting nothing opens.
     */
    private void onClickConfig() {
        if (mGreeting != null) {
            mSelectedGreeting = mGreeting;
            openContextMenu(mConfig);
        }
    }

    /**
     * Toggles the stored speaker setting, the button icon and the player's audio routing together;
     * only switching off is reported to tracking.
     */
    private void onClickSpeaker(View v) {
        if (UserInfoManager.getSpeakerStatus(this)) {
            ((ImageButton) v)
                    .setImageResource(R.drawable.ic_buzon_sonido_off_selec);
            mSoundManager.enableSpeakerPhone(false);
            //tracking
            TrackingProvider trackProvider = TrackingFactory.getProvider();
            trackProvider.onEnableLoudSpeaker(false);
            UserInfoManager.setSpeakerStatus(this, false);
        } else {
            ((ImageButton) v)
                    .setImageResource(R.drawable.ic_buzon_sonido_on_selec);
            mSoundManager.enableSpeakerPhone(true);
            UserInfoManager.setSpeakerStatus(this, true);
        }
    }

    private void onClickPlayerPlayPause() {
        // start() with no data resumes the audio already passed in onReceiveGreeting.
        if (mSoundManager.isPlaying()) {
            mSoundManager.pause();
        } else {
            mSoundManager.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Both the active cell and its play icon play the active greeting.
        case R.id.greeting_active:
        case R.id.greeting_cell_play:
            mSelectedGreeting = mGreeting;
            onClickPlay(mSelectedGreeting);
            break;
        case R.id.record_box:
            onClickRecord();
            break;
        case R.id.greeting_cell_config:
            onClickConfig();
            break;
        case R.id.greeting_player_play:
            onClickPlayerPlayPause();
            break;
        case R.id.greeting_player_speaker:
            onClickSpeaker(v);
            break;
        case R.id.greeting_player_select:
            onClickSelectGreeting();
            break;
        case R.id.greeting_player_cancel:
            onClickCancelGreeting();
            break;
        case R.id.backButton:
            finish();
            break;

        }
    }

    @Override
    public void onLoadedCache(int tag, Object obj) {

    }

    /**
     * BytePlayerManager reports playback through these callbacks because this activity was passed
     * as its listener; while playing, the button shows the pause icon.
     */
    @Override
    public void onStartPlayer() {
        ((ImageView) mPlayerPlayBtn).setImageResource(R.drawable.player_ico_pauze);
    }

    @Override
    public void onPausePlayer() {
        ((ImageView) mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
    }

    /**
     * Stopping and finishing both put the play icon back and reset the position label and seek
     * bar.
     */
    @Override
    public void onStopPlayer() {
        ((ImageView) mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
        mCurrentPositionTxt.setText("00:00");
        mSeekBar.setProgress(0);
    }
    
    @Override
    public void onFinishPlay() {
        ((ImageView) mPlayerPlayBtn).setImageResource(R.drawable.player_ico_play);
        mCurrentPositionTxt.setText("00:00");
        mSeekBar.setProgress(0);
    }

    @Override
    public void onLoadingPlayer(int total) {
        System.out.println("onLoadingPlayer: " + total);

    }

    @Override
    public void onPreparePlayer(int total) {
        System.out.println("onPreparePlayer: " + total);
        // The seek range is set to the total reported here, which shares its unit with the
        // positions later passed to onProgressPlayer.
        mSeekBar.setMax(total);
        mTotalDurationTxt.setText(AudioUtils.getDurationString());
    }
   
    @Override
    public void onProgressPlayer(int total) {
        System.out.println("onProgressPlayer: " + total);
        // Set programmatically, so the seek listener sees fromUser false and does not send a seek.
        mSeekBar.setProgress(total);
        mCurrentPositionTxt.setText(AudioUtils.getPositionString(total));
    }


    @Override
    public void onClickItemConfig(String id, int position) {
        // The adapter reports the row position and the id is ignored; the list's context menu then
        // opens for that greeting.
        mSelectedGreeting = mAdapter.getItem(position);
        openContextMenu(mGreetingList);
    }

    @Override
    public void onClickItemPlay(String id, int position) {
        mSelectedGreeting = mAdapter.getItem(position);
        onClickPlay(mSelectedGreeting);
    }

    @Override
    public void onClickItemStop(String id, int position) {
        // Stops playback whichever row asked.
        onClickStop();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Returning false lets the long press go on to open the registered context menu for the
        // greeting just stored.
        mSelectedGreeting = mAdapter.getItem(position);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled: the contact is reloaded, the header rebound and the list
        // fetched again. The result is passed on to this activity's caller as 10 with the same
        // data, without finishing.
        if (resultCode == Activity.RESULT_OK) {
            mContact = HiRawContact.loadHiContact(getContentResolver(),
                    Long.valueOf(mContactId));
            bindUserInfoGreeting();
            init();

            setResult(10, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row plays it.
        mSelectedGreeting = mAdapter.getItem(position);
        onClickPlay(mSelectedGreeting);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back clears mCanPlay first so an audio reply still in flight is dropped. With the player
        // open the first press only closes it; the next press finishes. The key is consumed in
        // both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mCanPlay = false;

            if (mPlayerLayout.getVisibility() == View.VISIBLE) {
                onClickCancelGreeting();
            } else {
                finish();
            }

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
    
    /**
     * Every exit path goes through here, so the sound manager is finished before the activity
     * closes.
     */
    @Override public void finish() {
        mSoundManager.finish();
        super.finish();
    }
}
