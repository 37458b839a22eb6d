/*
 * Shows voicemail rows from a cursor in a list. Each row resolves the caller number against the
 * device contacts, formats the date and duration, and marks the row that is playing or paused.
 * Play, pause and stop are forwarded to an OnClickPlayBackListener. When the more-row is enabled
 * and the cursor holds a positive multiple of 20 rows, a loading row is appended after them.
 * getView picks or recycles the row view, tags the play and contact images with the row position,
 * and then lets CursorAdapter call bindView. onClick reads those tags back. Playback state lives
 * in mCurrentPlaying, mCurrentId and mPaused, and each change that calls notifyDataSetChanged
 * redraws every visible row.
 */
package com.norrario.mercury.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.model.VoiceMail;
import com.norrario.framework.utils.DateUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.mercury.CursorParser;
import com.norrario.mercury.R;
import com.norrario.mercury.beta.ContactAndroidDetailActivity;
import com.norrario.mercury.tracking.TrackingFactory;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VoicemailCursorAdapter extends CursorAdapter implements View.OnClickListener{
    private static final String TAG = "VoicemailCursorAdapter";

    // Static Drawables to show play
    public static Drawable mContactAdd;
    /**
     * These drawables are static, so every instance shares them, and each constructor call loads
     * and reassigns all of them.
     */
    public static Drawable mContactInfo;
    public static Drawable mPlayBtn;
    public static Drawable mStopBtn;
    /**
     * The new-message stop icon is the same object as the ordinary stop icon, so a playing row
     * looks the same whether it is new or not.
     */
    public static Drawable mNewPlayBtn;
    public static Drawable mNewStopBtn;


    //Row Types
    protected final int EMPTY_VIEW=1;
    protected final int MORE_RESULTS_VIEW=2;    

    protected View mEmptyView;
    protected View mExtraRowView;
    /**
     * Page size used to decide when a loading row is appended: the cursor count must be a non-zero
     * multiple of this value.
     */
    private int NUM_MAX_RESULTS = 20;	
    private boolean mMoreRowEnable = true;
    protected boolean mPaused = false;

    protected LayoutInflater mInflater;
    protected OnClickPlayBackListener mPlayBackListener;
    /**
     * Cursor position of the row being played or paused; -1 means no row is active.
     */
    protected int mCurrentPlaying = -1;
    /**
     * Id of the active voicemail: "-1" before anything plays, and null once allStoped runs.
     */
    protected String mCurrentId = "-1";
    protected Context mCtx;

    /**
     * These formats are built without an explicit locale or time zone, so weekday names and times
     * follow the device defaults, except for mDurationFormat.
     */
    public SimpleDateFormat mDateFormat;
    public SimpleDateFormat mWeekDateFormat;
    public SimpleDateFormat mHourFormat;
    public SimpleDateFormat mDurationFormat;
    
    private CachedContactsProvider mContactsProvider;
    /**
     * Bounds taken from the ic_play_btn image; contact photos are scaled to fit inside them.
     */
    private int mMaxContactWidth;
    private int mMaxContactHeight;

    /**
     * Loads the shared drawables, builds the date formats and measures the play-button image so
     * that bindContact can scale photos.
     */
    public VoicemailCursorAdapter(Context context, Cursor c, boolean autoRequery, OnClickPlayBackListener listener) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
        mPlayBackListener = listener;
        mCtx = context;
        mContactAdd = context.getResources().getDrawable(R.drawable.contact_button_add_selector);
        mContactInfo = context.getResources().getDrawable(R.drawable.contact_button_info_selector);

        mPlayBtn= context.getResources().getDrawable(R.drawable.ic_played_selector);
        mStopBtn= context.getResources().getDrawable(R.drawable.ic_pause_selector);
        mNewPlayBtn= context.getResources().getDrawable(R.drawable.ic_play_selector);
        mNewStopBtn= mStopBtn;

        mDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        mWeekDateFormat = new SimpleDateFormat("EEEE HH:mm");
        mHourFormat = new SimpleDateFormat(" HH:mm");

        mDurationFormat = new SimpleDateFormat("m:ss");
        mDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // The cast needs the factory to return a CachedContactsProvider for HTTP_CACHED; any other
        // type throws ClassCastException here.
        mContactsProvider = (CachedContactsProvider)ContactsFactory.getFactory(Provider.HTTP_CACHED);
        mContactsProvider.loadCache();
        
        // Contact photos are scaled to fit the size of the play button image
        Bitmap image2 = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_play_btn);
        mMaxContactWidth = image2.getWidth();
        mMaxContactHeight = image2.getHeight(); 
        
    }

    
    /**
     * The last row is a "more results" row when the data count is a multiple of NUM_MAX_RESULTS.
     */
    @Override
    public int getItemViewType(int position) {
        // Only the extra index past the last cursor row is a loading row. For example, 40 cursor
        // rows give getCount 41, so position 40 yields MORE_RESULTS_VIEW and positions 0 to 39
        // yield 0.
        int result=0;
        if (mMoreRowEnable) {
            int size = super.getCount();
            if(size>0 && position!=0)
                if (position==size      
                        && size%NUM_MAX_RESULTS==0)
                    result=MORE_RESULTS_VIEW;
        }
        return result;
    }

    public void enableMoreRow(boolean enable) {
        mMoreRowEnable = enable;
    }

    public boolean getMoreRowEnabled() {
        return mMoreRowEnable;
    }

    @Override
    public int getViewTypeCount() {
        // With the more-row enabled the types returned are 0 and 2, so the count must be 3 to
        // cover index 2; with it disabled every row is type 0.
        return mMoreRowEnable ? 3 : 1;
    }

    /**
     * Looks up the caller's name and lookup key, stores them in the ContactInf tag that getView
     * put on the contact image, and shows either the contact's photo or an add or info icon.
     */
    private void bindContact(String phoneNumber, ViewHolder holder, int position) {
        
        String displayName=phoneNumber;
        String lookup_key= "";

        // Only numbers that PhoneNumberUtils accepts as global numbers are looked up; any other
        // number shows as is and gets the add-contact icon.
        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber))
        {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            ContentResolver cr=mCtx.getContentResolver();
            Cursor c= cr.query(lookupUri, new String[] { 
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.LOOKUP_KEY },
                    null, null, null);
            if(c!=null) {
                // Only the first matching contact is used; with no match the raw number stays as
                // the name and the lookup key stays empty.
                if (c.moveToNext()) {
                    displayName=c.getString(0);
                    lookup_key=c.getString(1);
                }
                c.close();
            }   
        }

        holder.lookup=lookup_key;
        holder.inboxNameTextView.setText(displayName);
       
        // This relies on getView having set a fresh ContactInf tag before super.getView calls
        // bindView; a missing tag would throw here.
        ContactInf inf= (ContactInf)holder.inboxContactImg.getTag();
        inf.DisplayName=displayName;
        inf.Lookup=lookup_key;
        inf.Position=position;
         
        // An empty lookup key means the caller is not a contact, so the icon offers to add one,
        // and onClickContact will then create a contact.
        if (StringUtils.isNullOrEmpty(lookup_key)){
        	holder.inboxContactImg.setImageDrawable(mContactAdd);
        }else{

            // Resolves the lookup key to a contact URI and uses its last path segment as the
            // contact id for the photo stream.
            try {
                Uri contactLookupUri= Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup_key);
                Uri res = ContactsContract.Contacts.lookupContact(mCtx.getContentResolver(), contactLookupUri);
                
                String _id =res.getLastPathSegment();
                
                InputStream inputStream= ContactsContract.Contacts.openContactPhotoInputStream(mCtx.getContentResolver(),
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, _id)); 
                
                if(inputStream!=null)
                    {

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    holder.inboxContactImg.setImageBitmap(bitmap);
                    int imgWidth = bitmap.getWidth();
                    int imgHeight = bitmap.getHeight(); 
                
                    // Uses the smaller ratio so that the photo keeps its aspect ratio and fits
                    // both bounds. For example, a 100x50 photo in a 48x48 bound gives min(0.48,
                    // 0.96) = 0.48, so the result is 48x24.
                    float scaleFactor =  Math.min((float)mMaxContactWidth/imgWidth, (float)mMaxContactHeight/imgHeight);
                    Matrix scale = new Matrix();
                    scale.postScale(scaleFactor, scaleFactor);
                    Bitmap scaledImage =  Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, scale, false);

                     holder.inboxContactImg.setImageBitmap(scaledImage);
                    
                    }

                else
                    holder.inboxContactImg.setImageDrawable(mContactInfo);


            } catch (Exception ex) {
                // Any failure while resolving or decoding the photo falls back to the info icon,
                // so the row still shows a contact marker.
                ex.printStackTrace();
                holder.inboxContactImg.setImageDrawable(mContactInfo);
            }
            
        }
    }

    @Override
    public int getCount() {
        // Adds the loading row only for non-zero multiples of the page size: 20 gives 21, 25 stays
        // 25, and 0 stays 0.
        int size = super.getCount();
        if (mMoreRowEnable && (size % NUM_MAX_RESULTS == 0 && size > 0)) {
            size++;
        }
        return size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int view_type = getItemViewType(position);
        // Reuses convertView only when it carries a ViewHolder of the same type. A loading view
        // has no holder set by newViewWithType, and view_type is never assigned, so it keeps its
        // default of 0. As a result, loading and normal views never swap.
        if (convertView == null) {
            convertView = newViewWithType(mCtx, position, getCursor(), parent);
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if(holder == null || holder.view_type != view_type) {
                convertView = newViewWithType(mCtx, position, getCursor(), parent);
            }
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        
        // Tags are refreshed on every call, before binding, so click handlers and bindContact see
        // this row's position and not that of the row that last used the view.
        if(holder!=null) {
            holder.inboxPlayImageView.setTag(new Integer(position));
            holder.inboxContactImg.setTag(new ContactInf("","",position));
            
        }

        // The loading row is returned without binding, because super.getView would need a cursor
        // row at this index and there is none. For other rows convertView is never null here, so
        // CursorAdapter only binds it.
        return (view_type==MORE_RESULTS_VIEW)? convertView: super.getView(position, convertView, parent);
    }


    
    /**
     * Fills a recycled cell from the cursor row at its current position. This position is compared
     * with mCurrentPlaying to pick the play-state icon and name color.
     */
    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        
        VoiceMail item = CursorParser.voicemaiFromCursor(cursor);
        ViewHolder holder=(ViewHolder)convertView.getTag();
        int position=cursor.getPosition();
        
        // When the number equals this fixed marker string (ignoring case), no phone-type label is
        // built, so the subtitle stays empty.
        boolean oculto=item.getContactnumber().equalsIgnoreCase("n\uFFFDmero oculto");
        String contactnumberlabel="";
        if(!oculto)
            contactnumberlabel=Utils.getPhoneTypeLabel(item.getNumberType(),
            mInflater.getContext(), R.string.mobile, R.string.home, R.string.office,  R.string.contact_detail_phone4, R.string.contact_detail_phone5 );
    
        bindContact(item.getContactnumber(),holder,position);
        
          
        // The subtitle reads as a space, the from string, a space and the lowercased label; it is
        // cleared otherwise because recycled views keep their old text.
        if( !StringUtils.isNullOrEmpty(contactnumberlabel))   
            holder.inboxSubtitleTextView.setText(" "+mCtx.getString(R.string.from)+" "+contactnumberlabel.toLowerCase());
        else              
            holder.inboxSubtitleTextView.setText("");
       
       Date date=DateUtils.dateFromString(item.getDatetime());
       String timeText;
       // Today's calls show the label from Utils, trimmed, followed by mHourFormat, which adds its
       // own leading space; commas are then removed. Calls from this week show the weekday and
       // time, and older calls show dd-MM-yyyy.
       if(DateUtils.isToday(date)!=false)
         timeText=(Utils.getDateStringForCallsFormatWithDate( mInflater.getContext(), date, R.string.today, R.string.yesterday)
                                .trim()+mHourFormat.format(date)).replaceAll(",", ""); //HH24:MM
       else
       if(DateUtils.isDayOfThisWeek(date))
         timeText=mWeekDateFormat.format(date);
       else
         timeText=mDateFormat.format(date);
       
       holder.timeTextView.setText(timeText);
       // The duration is formatted as milliseconds in UTC so that the device offset cannot shift
       // the minutes. For example, 95000 becomes "1:35".
       holder.durationTextView.setText(mDurationFormat.format(Long.valueOf(item.getDuration())));
       

       
       //External player may change the mCurrentPLaying, it will affect other CellViews
       if(mCurrentPlaying==position){
            // The active row starts with the stop icon. If playback is paused, the icon is
            // switched back to a play icon.
            if( "1".equalsIgnoreCase(item.getmNew())){
                holder.inboxPlayImageView.setImageDrawable(mNewStopBtn);
            }else{
                holder.inboxPlayImageView.setImageDrawable(mStopBtn);
            }
            if(mPaused){
                if(StringUtils.isOne(item.getmNew())){
                    holder.inboxPlayImageView.setImageDrawable(mNewPlayBtn);
                    holder.inboxNameTextView.setTextColor(mCtx.getResources().getColor(R.color.hi_purple));
                }else{
                    holder.inboxPlayImageView.setImageDrawable(mPlayBtn);
                    holder.inboxNameTextView.setTextColor(mCtx.getResources().getColor(R.color.hi_gray));
                }
            }
            // This line runs after the paused branch as well, so the active row's name always ends
            // up in the navigation color.
            holder.inboxNameTextView.setTextColor(mCtx.getResources().getColor(R.color.hi_navigation));
       }
       else{
            // Other rows show whether the message is new: a new-play icon with a purple name, or a
            // played icon with a gray name.
            if(StringUtils.isOne(item.getmNew())){
                holder.inboxPlayImageView.setImageDrawable(mNewPlayBtn);
                holder.inboxNameTextView.setTextColor(mCtx.getResources().getColor(R.color.hi_purple));
            }else{
                holder.inboxPlayImageView.setImageDrawable(mPlayBtn);
                holder.inboxNameTextView.setTextColor(mCtx.getResources().getColor(R.color.hi_gray));
            }
        }
        
        // The urgent marker shows only for urgent messages that are still new; it is hidden
        // otherwise so that recycled views do not keep it.
        if(item.IsUrgent() && StringUtils.isOne(item.getmNew())){
            holder.urgentImg.setVisibility(View.VISIBLE);	
        }else{
            holder.urgentImg.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates a voicemail cell without a parent, attaches its ViewHolder as the tag, and makes
     * the adapter handle clicks on the contact image.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.voicemail_cell, null);
        ViewHolder holder = new ViewHolder(v);
        
        holder.inboxContactImg.setOnClickListener(this);
        
        v.setTag(holder);
        return v;
    }

    /**
     * Chooses the loading layout or a normal cell by the row type at this position.
     */
    private View newViewWithType(Context context, int position, Cursor cursor, ViewGroup parent) {
        View v;
        if(getItemViewType(position) == MORE_RESULTS_VIEW) {
            v = mInflater.inflate(R.layout.more_results_cell_loading, null);
        } else {
            v = newView(context, cursor, parent);
        }
        return v;
    }

    /**
     * Resets all play state before telling the listener. The listener is told only when a row was
     * active, that is, when the position is 0 or more.
     */
    protected void onClickStop(String id, int position) {
        allStoped();
        if(position >= 0) {
            if (mPlayBackListener != null)
                mPlayBackListener.onClickStop(id, position);
        }
    }

    /**
     * Resuming and pausing change only mPaused, not which row is active, and then redraw the rows
     * so the icons match.
     */
    public void resumed() {
        mPaused = false;
        notifyDataSetChanged();
    }
    public void paused() {
        mPaused = true;
        notifyDataSetChanged();
    }
    /**
     * Clears the active row and redraws it, so that no row shows the stop icon.
     */
    public void allStoped() {
        mPaused = false;
        mCurrentPlaying = -1;
        mCurrentId = null;
        notifyDataSetChanged();
    }
    
    /**
     * Records the new active row before notifying, so the redraw and the listener agree on which
     * row is playing.
     */
    protected void onClickPlay(String id, int position) {
        mPaused = false;
        mCurrentId = id;
        mCurrentPlaying = position;
        notifyDataSetChanged();
        if (mPlayBackListener != null)
            mPlayBackListener.onClickPlay(id, position);
    }
    
    /**
     * Only sets the flag and tells the listener; the rows are not redrawn here.
     */
    protected void onClickPause(String id, int position) {
        mPaused = true;
        if(position >= 0) {
            if (mPlayBackListener != null)
                mPlayBackListener.onClickPause(id, position);
        }
    }
    
    /**
     * Entry point for an external player or caller, using a list position instead of a tagged
     * view.
     */
    public void onClickPlayButton(int position) {
        
        if(position <= getCount()-1) {
            Cursor c = (Cursor)getItem(position); 
            VoiceMail it = CursorParser.voicemaiFromCursor(c);
            // Tapping the active row while it plays pauses it. Any other tap, including one on the
            // paused active row, stops the current row and plays the tapped one. For example, with
            // row 3 paused, tapping row 3 sends onClickStop for row 3 and then onClickPlay for row
            // 3.
            if(mCurrentPlaying == position && !mPaused) {
                onClickPause(it.getId(), position);
            } else {
                if(Utils.isNetworkReachable(mCtx)) {
                    // mCurrentId and mCurrentPlaying are read before onClickStop clears them, so
                    // the listener receives the previous row.
                    onClickStop(mCurrentId, mCurrentPlaying);
                    onClickPlay(it.getId(), position);
                } else {
                    Toast.makeText(mCtx, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    
    /**
     * Same decision as the position-based version, with the row taken from the Integer tag that
     * getView set on the play image.
     */
    private void onClickPlayButton(View v){
        
        int currentClick = ((Integer)v.getTag()).intValue(); 
        
        Cursor c = (Cursor)getItem(currentClick);
        VoiceMail it = CursorParser.voicemaiFromCursor(c);
        if(mCurrentPlaying == currentClick && !mPaused) {
            onClickPause(v, it.getId(), currentClick);
        } else {
            if(Utils.isNetworkReachable(mCtx)) {
                onClickStop(v, mCurrentId, mCurrentPlaying);
                onClickPlay(v, it.getId(), currentClick);
    
            } else {
                Toast.makeText(mCtx, R.string.no_internet_conn_error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public int getCurrentPlay() {
        return mCurrentPlaying;
    }

    protected void onClickPlay(View v, String id, int position) {
        
        mPaused = false;
        mCurrentId = id;
        mCurrentPlaying = position;
        notifyDataSetChanged();
        if (mPlayBackListener != null)
            mPlayBackListener.onClickPlay(id, position);
    }
    
    protected void onClickPause(View v, String id, int position) {
        
        mPaused = true;
        if(position >= 0) {
            if (mPlayBackListener != null)
                mPlayBackListener.onClickPause(id, position);
        }
    }
    
    protected void onClickStop(View v, String id, int position) {
        
        allStoped();
        if(position >= 0) {
            if (mPlayBackListener != null)
                mPlayBackListener.onClickStop(id, position);
        }
    }

    
    
    /**
     * Stops any playback first, then creates a new contact when the row has no lookup key, or
     * opens the stored contact.
     */
    private void onClickContact(View v) {
        
        ContactInf info = (ContactInf)v.getTag();
        onClickStop(v, mCurrentId, mCurrentPlaying);
        
        // The number comes from the cursor row at the tagged position because the ContactInf tag
        // holds only the display name and the lookup key.
        if(StringUtils.isNullOrEmpty(info.Lookup)){
            Cursor c = (Cursor)getItem(info.Position);
            VoiceMail it = CursorParser.voicemaiFromCursor(c);
            doCreateNativeContact(it.getContactnumber());
        }
        else{
            doOpenContact(info.DisplayName , info.Lookup);
        }
        
    }
    
    
    /**
     * Records a tracking event and asks the contacts app to show or create a contact for the
     * number. mCtx must be an Activity with a parent Activity, or the cast or the launch fails.
     */
    private void doCreateNativeContact(String phoneNumber){
        TrackingFactory.getProvider().onAddContactFromVoicemail();
        Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",  Uri.parse("tel:" + phoneNumber));
        intent.putExtra("com.android.contacts.action.FORCE_CREATE", true); 
        ((Activity)mCtx).getParent().startActivity(intent);
    }

    /**
     * Resolves the lookup key to the current contact URI and opens the in-app detail screen
     * through the parent Activity. This has the same precondition on mCtx as
     * doCreateNativeContact.
     */
    private void doOpenContact(String displayName, String lookup_key){
        
        Uri lookupUri= Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_LOOKUP_URI,lookup_key);
        Uri res = android.provider.ContactsContract.Contacts.lookupContact(mCtx.getContentResolver(), lookupUri);
        
        Intent intent =  new Intent(mCtx, ContactAndroidDetailActivity.class);
        intent.putExtra("_id", res.getLastPathSegment());
        intent.putExtra("display_name", displayName);
        intent.putExtra("lookup", lookup_key);
        ((Activity)mCtx).getParent().startActivity(intent);
    
    }
    
    
    
    
    @Override
    public void onClick(View v) {

        // Dispatches by view id, since the adapter is the click listener for the cell's image
        // views.
        switch (v.getId()) {
        case R.id.inboxPlayImageView:
            onClickPlayButton(v);
            break;
        case R.id.inboxContactImg:
            onClickContact(v);
            break;
        default:
            break;

        }
    }

    /**
     * Callbacks receive the voicemail id and the adapter position of the affected row.
     */
    public interface OnClickPlayBackListener {

        public void onClickStop(String id, int position);
        public void onClickPlay(String id, int position);
        public void onClickPause(String id, int position);
    }

    /**
     * Cached child views of one voicemail cell, stored as the cell's tag so that binding avoids
     * findViewById.
     */
    class ViewHolder
    {
        public TextView inboxNameTextView;
        public TextView inboxSubtitleTextView;
        public TextView timeTextView;
        public TextView durationTextView;
        public ImageView inboxPlayImageView;
        public ImageView inboxContactImg;
        public ImageView urgentImg;
        public ImageView platformImg;

        public String lookup;
        public int position;
        public int view_type;
        
        public ViewHolder(View v ){
            
            inboxNameTextView = (TextView) v.findViewById(R.id.inboxNameTextView);
            inboxSubtitleTextView = (TextView) v.findViewById(R.id.inboxSubtitleTextView);
            timeTextView = (TextView) v.findViewById(R.id.timeTextView);
            durationTextView = (TextView) v.findViewById(R.id.voicemail_cell_duration);
            inboxPlayImageView = (ImageView) v.findViewById(R.id.inboxPlayImageView);
            inboxContactImg = (ImageView) v.findViewById(R.id.inboxContactImg);
            urgentImg = (ImageView) v.findViewById(R.id.voicemail_cell_urgent);
            platformImg = (ImageView)v.findViewById(R.id.voicemail_cell_platform);
        }
    }
    

    /**
     * Per-row tag on the contact image: bindContact fills it in, and onClickContact reads it to
     * decide between creating and opening a contact. The constructor takes the lookup key first.
     */
    class ContactInf
    {
        public int Position; 
        public String DisplayName;
        public String Lookup;
        
        public ContactInf(String lookup, String dysplayName, int position) {
            
            this.Lookup=lookup;
            this.DisplayName=dysplayName;
            this.Position=position;
        }
    }
}
