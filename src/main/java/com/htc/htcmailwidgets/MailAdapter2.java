/*
 * Binds a list of MailData items to inflated rows of a mail list. It reuses rows through a
 * ViewHolder kept in each row's tag. getView inflates a row only when no recycled view is given,
 * caches the row's child views and captures indicator drawables that later rows share. Unless
 * binding is switched off through enableAdapter, it then sets photo, unread styling, text,
 * priority, reply/forward marks and up to three status icons from the item. changeAdapter swaps in
 * a copy of a new list and notifies observers, so the list calls getView again.
 */
package com.htc.htcmailwidgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MailAdapter2 extends ArrayAdapter<MailData> { 
    @SuppressWarnings("unused")
    public static final int
        EAS_MESSAGE_CLASS_INT_IPM_Schedule_Meeting_Request = 6;

    private String LOG_TAG = "MailAdpater";
    private static final boolean localLOGV = true;
    
    /**
     * Layout inflated for every new row; it is also given to the ArrayAdapter constructor.
     */
    private int mLayoutRes;
    /**
     * When true, getView returns rows without binding any item data. It starts true, so nothing is
     * bound until enableAdapter(false) is called.
     */
    private boolean bInvisible = true;
        
    /**
     * Indicator drawables captured from the most recently inflated row and reused for every row
     * bound afterwards. They are null until getView has inflated at least one row.
     */
    private Drawable mAttachment, mCalendar, mFlag, mUnread, mReply, mForward;

    private final Context mContext;

    private final LayoutInflater mInflater;
    
    /**
     * Holder of the row being bound; it is reassigned on every getView call, so it means something
     * only within one call.
     */
    private ViewHolder holder;
    
    /**
     * Child views of one row, looked up once at inflation so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView photoView;
        ImageView spaceView;
        TextView fromView;
        ImageView unreadView;
        TextView subjectView;
        TextView dateView;
        TextView bodyView;
        ImageView attachView;
        ImageView calendarView;
        ImageView flagView;
        ImageView replyView;
        ImageView forwardView;
        ImageView lowpriView;
        ImageView highpriView;
    }

    /**
     * The context is kept to read colour state lists for read mail; the inflater is fetched once
     * here.
     */
    public MailAdapter2(Context context, int layoutRes) {
        super(context, layoutRes);
        mContext = context;
        mLayoutRes = layoutRes;
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * The flag is stored as given, so true turns binding off and false turns it on.
     */
    public void enableAdapter(boolean enable) {
        bInvisible = enable;
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The item is fetched before the binding check, so position must be valid even when
        // binding is off.
        MailData mail = getItem(position);
        
        if (v == null) {
            // attachToRoot is false: the parent supplies only layout params, and the list adds the
            // row itself.
            v = mInflater.inflate(mLayoutRes, parent, false);
            
            // Cache the children
            holder = new ViewHolder();
            holder.unreadView = (ImageView) v.findViewById(R.id.unread);
            holder.photoView = (ImageView) v.findViewById(R.id.from_photo);
            holder.spaceView = (ImageView) v.findViewById(R.id.space);
            holder.fromView = (TextView) v.findViewById(R.id.from);
            holder.subjectView = (TextView) v.findViewById(R.id.subject);
            holder.dateView = (TextView) v.findViewById(R.id.time);
            holder.lowpriView = (ImageView) v.findViewById(R.id.lowpriority);
            holder.highpriView = (ImageView) v.findViewById(R.id.highpriority);
            holder.replyView = (ImageView) v.findViewById(R.id.reply);
            holder.forwardView = (ImageView) v.findViewById(R.id.forward);
            holder.attachView = (ImageView) v.findViewById(R.id.attach);
            holder.calendarView = (ImageView) v.findViewById(R.id.calendar);
            holder.flagView = (ImageView) v.findViewById(R.id.flag);            
            holder.bodyView = (TextView) v.findViewById(R.id.body); 
                      
            // Setups
            holder.attachView.setImageResource(R.drawable.mail_widget_indicator_attachment);
            // Each capture reads the drawable just set on its view, so the set call must come
            // first; calendar and flag are not set here, so their drawables are whatever the
            // inflated layout gives them.
            mAttachment = holder.attachView.getDrawable();
            mCalendar = holder.calendarView.getDrawable();
            mFlag = holder.flagView.getDrawable(); 
            // Unread indicator from the system (framework) resources
            holder.unreadView.setImageResource(33686439);
            mUnread = holder.unreadView.getDrawable();
            holder.forwardView.setImageResource(R.drawable.mail_widget_indicator_forward);
            mForward = holder.forwardView.getDrawable();
            holder.replyView.setImageResource(R.drawable.mail_widget_indicator_reply);
            mReply = holder.replyView.getDrawable();
            
            // The tag lets the else branch get the holder back when this view is recycled.
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }
        
        if ( bInvisible == false ) {
            // Container
            if (mail.mPhoto == null) {
                // Without a photo, the photo keeps its space (INVISIBLE) while the spacer is
                // removed (GONE). Both drawables are cleared so a recycled row cannot show an
                // earlier photo.
                holder.photoView.setVisibility(View.INVISIBLE);
                holder.photoView.setImageDrawable( null );
                holder.spaceView.setVisibility(View.GONE);
                holder.spaceView.setImageDrawable( null );
            } else {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.photoView.setImageBitmap(mail.mPhoto);
                holder.spaceView.setVisibility(View.VISIBLE);
                holder.spaceView.setImageResource(R.drawable.space);
            }
            
            // Both branches set every typeface and colour, so a recycled row never keeps the other
            // read state. Unread rows get the icon, a bold sender and fixed light colours; read
            // rows clear the icon and use resource colour state lists.
            if (mail.mIsUnread == true) {
                holder.unreadView.setImageDrawable(mUnread);
                holder.fromView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.subjectView.setTypeface(Typeface.DEFAULT);
                holder.dateView.setTypeface(Typeface.DEFAULT);
                holder.bodyView.setTypeface(Typeface.DEFAULT);

                holder.fromView.setTextColor(Color.WHITE);
                holder.subjectView.setTextColor(0xFFF0F0F0);
                holder.dateView.setTextColor(0xFFF0F0F0);
                holder.bodyView.setTextColor(0xFFF0F0F0);
                
            } else {

                holder.unreadView.setImageDrawable(null);
                holder.fromView.setTypeface(Typeface.DEFAULT);
                holder.subjectView.setTypeface(Typeface.DEFAULT);
                holder.dateView.setTypeface(Typeface.DEFAULT);
                holder.bodyView.setTypeface(Typeface.DEFAULT);
                
                holder.fromView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_sender_color));
                holder.subjectView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_color));
                holder.dateView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_color));
                holder.bodyView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_color));
                
            }
            // Falls back to the email address when the friendly name is null or empty.
            holder.fromView.setText((mail.mFrom != null && mail.mFrom.length() > 0) ? mail.mFrom : mail.mFromEmail);
            holder.subjectView.setText(mail.mSubject);
            holder.dateView.setText(mail.mDateString);
            
            // A null or empty body removes the body line (GONE), so the row collapses to its
            // header.
            if (mail.mBody == null || mail.mBody.length() == 0) {
                holder.bodyView.setVisibility(View.GONE);
            } else {
                holder.bodyView.setVisibility(View.VISIBLE);
                holder.bodyView.setText(mail.mBody);
            }
            
            //Title
            holder.attachView.setVisibility(View.INVISIBLE);
            // All three icon slots are hidden and cleared first; the block below fills them in
            // order, so unused slots stay hidden.
            holder.attachView.setImageDrawable( null );
            holder.calendarView.setVisibility(View.INVISIBLE);
            holder.calendarView.setImageDrawable( null );
            holder.flagView.setVisibility(View.INVISIBLE);
            holder.flagView.setImageDrawable( null );
            // Importance 0 shows the low mark, 1 shows neither, 2 shows the high mark; any other
            // value leaves both as the recycled row had them.
            switch(mail.mImportance) {
                case 0:
                    holder.highpriView.setVisibility(View.GONE);
                    holder.lowpriView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.highpriView.setVisibility(View.GONE);
                    holder.lowpriView.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.lowpriView.setVisibility(View.GONE);
                    holder.highpriView.setVisibility(View.VISIBLE);
                    break;
            }

            // Action 0 hides both marks, 1 shows reply, 2 shows forward; other values leave the
            // recycled row's state.
            switch(mail.mMailAct) {
                case 0:
                    holder.replyView.setVisibility(View.GONE);
                    holder.forwardView.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.replyView.setVisibility(View.VISIBLE);
                    holder.replyView.setImageDrawable(mReply);
                    holder.forwardView.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.replyView.setVisibility(View.GONE);
                    holder.forwardView.setVisibility(View.VISIBLE);
                    holder.forwardView.setImageDrawable(mForward);
                    break;
            }

            // The three views act as positions, not fixed meanings: attachment, calendar and flag
            // each take the next free slot. The flag needs mFlag > 0 and mProtocol 4. Example:
            // attachment 0, calendar 1, flag 1, protocol 4 gives calendar then flag; attachment 1,
            // calendar 0, flag 1, protocol 4 gives attachment then flag.
            if (mail.mAttachment == 0) {
                if (mail.mCalendar == 0) {
                    if (mail.mFlag > 0 && mail.mProtocol == 4) {
                        holder.attachView.setVisibility(View.VISIBLE);
                        holder.attachView.setImageDrawable(mFlag);
                    }
                } else {
                    holder.attachView.setVisibility(View.VISIBLE);
                    holder.attachView.setImageDrawable(mCalendar);
                    if (mail.mFlag > 0 && mail.mProtocol == 4) {
                        holder.calendarView.setVisibility(View.VISIBLE);
                        holder.calendarView.setImageDrawable( mFlag );
                    }
                }
            } else {
                  holder.attachView.setVisibility(View.VISIBLE);
                  holder.attachView.setImageDrawable(mAttachment);
                  if (mail.mCalendar == 0) { // we make flag icon on the second position
                      if (mail.mFlag > 0 && mail.mProtocol == 4) {
                        holder.calendarView.setVisibility(View.VISIBLE);
                        holder.calendarView.setImageDrawable(mFlag);
                    }
                } else {
                      holder.calendarView.setVisibility(View.VISIBLE);
                      holder.calendarView.setImageDrawable(mCalendar);
                    if (mail.mFlag > 0 && mail.mProtocol == 4) {
                          holder.flagView.setVisibility(View.VISIBLE);
                          holder.flagView.setImageDrawable(mFlag);
                    }
                }
            }
        }

        return v;
    }

    /**
     * A non-empty list is copied with ArrayList.clone, so later edits to the caller's list leave
     * the adapter's list alone, though the MailData objects stay shared. A null or empty list
     * clears the source and invalidates the data instead of reporting a change.
     */
    public void changeAdapter(ArrayList<MailData> changedMailData){
        if(changedMailData != null && changedMailData.size() > 0){
            clear();
            addAll((List<MailData>)changedMailData.clone());
            notifyDataSetChanged();
        } else {
            clear();
            notifyDataSetInvalidated();
        }
    }
}
