/*
 * Binds MailData items to rows of a mail list, showing sender, subject, date and status icons.
 * getView inflates a row on first use, caches its child views in a ViewHolder tag and captures the
 * icon drawables into fields. On every call it re-applies read state, texts and icon visibility,
 * so recycled rows show only the current mail's marks. enableAdapter controls bInvisible, which
 * lets rows be returned without data. changeAdapter swaps the whole item list.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/*
 * MailAdapter is an ArrayAdapter for Mail list view
 */
public class MailAdapter extends ArrayAdapter<MailData> {

    private String LOG_TAG = "MailAdpater";
    private static final boolean localLOGV = false;

    public static final int EAS_MESSAGE_CLASS_INT_IPM_Schedule_Meeting_Request = 6;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private int mLayoutRes;
    /**
     * While true, getView returns rows without binding data; it starts true and is set directly
     * from enableAdapter's argument.
     */
    private boolean bInvisible = true;
   
    public MailAdapter(Context context, int res) {
        super(context, res);
        mContext = context;
        mLayoutRes = res;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView unreadView;
        TextView subjectView;
        TextView fromView;
        TextView dateView;
        ImageView attachView;
        ImageView calendarView;
        ToggleButton flagView;
        ImageView replyView;
        ImageView fowardView;
        ImageView lowpriView;
        ImageView highpriView;
        ImageView spaceView;
    }
    
    /**
     * Holds the holder of the most recent getView call, not of a particular row; release() clears
     * that one.
     */
    private ViewHolder holder;
    /**
     * Taken from the views of each newly inflated row and reused when binding any row.
     */
    private Drawable mUnread;
    private Drawable mReply;
    private Drawable mFlag;
    private Drawable mForward;
    private Drawable mAttachment;
    private Drawable mCalendar;
    
    /**
     * Drops the references held by the last used holder, then the holder itself.
     */
    public void release() {
        holder.attachView = null;
        holder.calendarView = null;
        holder.dateView = null;
        holder.flagView = null;
        holder.fowardView = null;
        holder.fromView = null;
        holder.highpriView = null;
        holder.lowpriView = null;
        holder.replyView = null;
        holder.spaceView = null;
        holder.subjectView = null;
        holder.unreadView = null;
        holder = null;
    }
    
    /**
     * Passing true makes later getView calls skip binding; false turns binding on.
     */
    public void enableAdapter(boolean enable) {
        bInvisible = enable;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MailData mail = getItem(position);
        
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutRes, parent, false);                

            holder = new ViewHolder();
            holder.unreadView = (ImageView) convertView.findViewById(R.id.unread);
            holder.fromView = (TextView) convertView.findViewById(R.id.from);
            holder.subjectView = (TextView) convertView.findViewById(R.id.subject);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.attachView = (ImageView) convertView.findViewById(R.id.attach);
            holder.calendarView = (ImageView) convertView.findViewById(R.id.schedule);
            holder.replyView = (ImageView) convertView.findViewById(R.id.reply);
            holder.fowardView = (ImageView) convertView.findViewById(R.id.forward);
            holder.lowpriView = (ImageView) convertView.findViewById(R.id.low);
            holder.highpriView = (ImageView) convertView.findViewById(R.id.high);
            holder.flagView = (ToggleButton) convertView.findViewById(R.id.flag);

            // Icons are set on the new row's views and their drawables kept; the calendar drawable
            // is whatever the layout itself supplies.
            holder.attachView.setImageResource(R.drawable.mail_widget_indicator_attachment);
            mAttachment = holder.attachView.getDrawable();
            mCalendar = holder.calendarView.getDrawable();
            
            holder.flagView.setBackgroundResource(33686742);

            mFlag =  holder.flagView.getBackground(); 

            holder.fowardView.setImageResource(R.drawable.mail_widget_indicator_forward);
            mForward = holder.fowardView.getDrawable();

            holder.replyView.setImageResource(R.drawable.mail_widget_indicator_reply);
            mReply = holder.replyView.getDrawable();

            holder.unreadView.setImageResource(33686490);            
            mUnread = holder.unreadView.getDrawable();

            // adjust size for various density
           
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.unreadView.getLayoutParams();
            // The unread icon's width and height come from integer resources, so they can differ
            // per density.
            params.height = mContext.getResources().getInteger(R.integer.list_unread_height);
            params.width = mContext.getResources().getInteger(R.integer.list_unread_width);
            holder.unreadView.setLayoutParams(params);
            // subject ellipse
            holder.subjectView.setEllipsize(null);
            holder.subjectView.setHorizontalFadingEdgeEnabled(true);
            // from ellipse
            holder.fromView.setEllipsize(null);
            holder.fromView.setHorizontalFadingEdgeEnabled(true);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The check comes after the tag is set, so even unbound rows can be recycled later.
        if (bInvisible)
        	return convertView;

        // Set the status mark (Read/UnRead)
        if (mail.mIsUnread) {
            // Unread mails get the unread icon, a bold sender in white, and subject and date in
            // 0xfff0f0f0. Read mails get no icon and colour state lists from resources.
            holder.unreadView.setImageDrawable(mUnread);
            holder.fromView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.subjectView.setTypeface(Typeface.DEFAULT);
            holder.dateView.setTypeface(Typeface.DEFAULT);
            holder.fromView.setTextColor(Color.WHITE);
            holder.subjectView.setTextColor(0xfff0f0f0);
            holder.dateView.setTextColor(0xfff0f0f0);
        } else {
            holder.unreadView.setImageDrawable(null);
            holder.fromView.setTypeface(Typeface.DEFAULT);
            holder.subjectView.setTypeface(Typeface.DEFAULT);
            holder.dateView.setTypeface(Typeface.DEFAULT);
            holder.fromView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_sender_color));
            holder.subjectView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_color));
            holder.dateView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_text_color));
        }
        // Set From Text
        holder.fromView.setText(((mail.mFrom != null && mail.mFrom.length() > 0) ? mail.mFrom : mail.mFromEmail));
        // Set Subject Text
        	holder.subjectView.setText(mail.mSubject);
        // Set Date Text 
        holder.dateView.setText(mail.mDateString);    	        

        // The sender text falls back to mFromEmail when mFrom is null or empty. Attachment,
        // calendar and flag icons are then cleared and hidden before each is re-decided below.
        holder.attachView.setVisibility(View.INVISIBLE);
        holder.attachView.setImageDrawable(null);
        holder.calendarView.setVisibility(View.INVISIBLE);
        holder.calendarView.setImageDrawable(null);
        holder.flagView.setVisibility(View.INVISIBLE);
        holder.flagView.setBackgroundDrawable(null);        
        // Set Importance mark
        switch (mail.mImportance) {
            // mImportance 0 shows the low-priority mark, 1 shows neither mark, and 2 shows the
            // high-priority mark; any other value leaves both as the recycled row had them.
            case 0:                
                holder.highpriView.setVisibility(View.GONE); // disappear
                holder.lowpriView.setVisibility(View.VISIBLE);                
                break;
            case 1:                
                holder.highpriView.setVisibility(View.GONE); // disappear
                holder.lowpriView.setVisibility(View.GONE);               
                break;
            case 2:                
                holder.lowpriView.setVisibility(View.GONE);
                holder.highpriView.setVisibility(View.VISIBLE);                
                break;
        }
        // Set Mail action mark
        switch (mail.mMailAct) {
            // mMailAct 0 hides both marks, 1 shows reply and 2 shows forward; other values leave
            // both unchanged.
            case 0:
                holder.replyView.setVisibility(View.GONE);
                holder.fowardView.setVisibility(View.GONE);
                break;
            case 1:
                holder.replyView.setVisibility(View.VISIBLE);
                holder.replyView.setImageDrawable(mReply);

                holder.fowardView.setVisibility(View.GONE);
                break;
            case 2:
                holder.replyView.setVisibility(View.GONE);
                holder.fowardView.setVisibility(View.VISIBLE);
                holder.fowardView.setImageDrawable(mForward);
                break;
        }
        // Set Attachment mark
        if (mail.mAttachment > 0) {
            // Any positive attachment count shows the icon; otherwise the view is GONE and takes
            // no space.
            holder.attachView.setVisibility(View.VISIBLE);           
            holder.attachView.setImageDrawable(mAttachment);
        } else { // no Attachment
            holder.attachView.setVisibility(View.GONE);
        }
        // Set Flag icon
        if (mail.mFlag > 0 && mail.mProtocol == 4) {
            // The flag is shown only for protocol 4 with mFlag exactly 0x02. With protocol 4 and
            // mFlag 1 it stays INVISIBLE from the reset and keeps its space; with protocol 3 it is
            // GONE.
            if (mail.mFlag == 0x02) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.flagView.setBackgroundDrawable(mFlag);
            }
        } else { // not Flag
            holder.flagView.setVisibility(View.GONE);
        }
        // Set iCal icon
        if (mail.mCalendar > 0) {
            // A positive mCalendar shows the calendar icon; otherwise the view is removed from
            // layout.
            holder.calendarView.setVisibility(View.VISIBLE);
            holder.calendarView.setImageDrawable(mCalendar);
        } else { // not iCal
            holder.calendarView.setVisibility(View.GONE);
        }


        return convertView;
    }
    
    /**
     * A null or empty list clears the adapter and invalidates it; otherwise the contents are
     * replaced with a clone of the given list and observers are told the data changed.
     */
    @SuppressWarnings("unchecked")
    public void changeAdapter(ArrayList<MailData> results) {        
        if (results != null && results.size() > 0) {
            clear();
            addAll((List<MailData>) results.clone());
            notifyDataSetChanged();
        } else {
            clear();
            notifyDataSetInvalidated();
        }
    }
}
