/*
 * Lets the caller pick a mail account and hands it back as the activity result. Each pick is
 * returned with RESULT_OK as ACCOUNT_ID, ACCOUNT_NAME, ACCOUNT_PROTOCOL and ACCOUNT_DEFAULTFOLDER
 * extras on the launching intent. onCreate loads accounts through MailUtils.getAccounts. With
 * none, it returns a placeholder account at once. When bSense20 is false it returns the only
 * account or shows a picker dialog; when true it fills a list whose first row starts account
 * creation in the mail app. In list mode mAccountInfo is shared by onCreate, the click listener
 * and DataHandler, which rebuilds it on each onResume after setup.
 */
package com.htc.htcmailwidgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.htcmailwidgets.MailUtils.Account;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.List;

public class MailAccountOption extends Activity {
    private static final int MSG_BASE = 0x5000;
    /**
     * Evaluates to 0x5001 and is the only message DataHandler acts on.
     */
    private static final int MSG_REQUERY_ACCOUNT_INFO = MSG_BASE + 0x01;
    private int mOption = 0;
    private Activity mAccountActivity = null;
    /**
     * Backing rows for the list. In list mode index 0 is a placeholder with id -9, so row i (i >=
     * 1) is mAccounts[i - 1]; with two accounts the rows are placeholder, mAccounts[0],
     * mAccounts[1].
     */
    private ArrayList<MailUtils.Account> mAccountInfo = new ArrayList<MailUtils.Account>();
    private Intent mIntent = null;
    private HtcListView mAccountList;
    private AccountAdapter mAccountAdapter;
    private Account[] mAccounts;
    /**
     * True only when MailUtils.getSenseVersion() returns 3; it selects the list layout instead of
     * the dialog path.
     */
    private boolean bSense20 = false;
    /**
     * Set only after the list and adapter exist, so onResume never requeries before the adapter is
     * built.
     */
    private boolean bInitialize = false;
    private String[] mAccountDescs;
    /**
     * Written by launchNewAccount and read by onActivityResult to decide whether a result code of
     * 200 is forwarded.
     */
    private boolean singleProvider;
    private DataHandler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        bSense20 = MailUtils.getSenseVersion() == 3;

        // The handler exists only in list mode, which is why onResume and onDestroy null-check it.
        if (bSense20) {
            setContentView(R.layout.select_account_activity);
            if (mHandler == null) {
                mHandler = new DataHandler();
            }
        }

        mIntent = getIntent();
        mAccountActivity = this;
        mAccounts = MailUtils.getAccounts(this);

        // With no accounts nothing is shown; the activity returns the placeholder result and
        // finishes.
        if (mAccounts == null || mAccounts.length == 0) 
            chooseEmptyAccount();
        else {
            if (bSense20) {
                // add a special entry whoes id=-9
                Account newaccount = new Account();
                newaccount.id = -9;                
                newaccount.desc = this.getResources().getString(R.string.new_account);
                newaccount.email = "";
                mAccountInfo.add(newaccount);                
            }
            int size = mAccounts.length;
            for (int i = 0; i < size; i++) {
                Account account = new Account();
                account = mAccounts[i];
                mAccountInfo.add(account);
            }
            // Dialog mode keeps no placeholder, so picker indexes map directly onto mAccounts.
            if (!bSense20)
                chooseOption();
            else {
                TextView title = (TextView) findViewById(R.id.title);
                TextView title_shadow = (TextView) findViewById(R.id.title_shadow);                
                if (title != null && title_shadow != null)
                {
                    title.setText(R.string.option_title);
                    title_shadow.setText(R.string.option_title);
                }

                mAccountList = (HtcListView)findViewById(R.id.accountlist);
                // initial content to list view
                mAccountList.setTextFilterEnabled(true);
                mAccountList.setFastScrollEnabled(true);
                mAccountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mAccountAdapter = new AccountAdapter(mAccountActivity, 33751119);
                mAccountList.setAdapter(mAccountAdapter);
                mAccountList.setLongClickable(true);
                // Row clicks go through mOnItemClickListener; the adapter is filled from
                // mAccountInfo only after all listeners are set.
                mAccountList.setOnItemClickListener(mOnItemClickListener);
                mAccountAdapter.changeAdapter(mAccountInfo);
                bInitialize = true;
            }
        }
    }

    /**
     * Called from onDestroy; after it mAccountInfo is null, so no requery message may be handled
     * afterwards.
     */
    private void releaseData() {
    	if (mAccountInfo != null) {
        	mAccountInfo.clear();
    	}
    	mAccountInfo = null;
    }

    /**
     * With exactly one account it returns that account and finishes without showing anything.
     * Otherwise it lists each account's desc in a dialog and returns the tapped one; dialog index
     * which is the same index into mAccounts.
     */
    private int chooseOption() {
        int index = 0;

        if (mAccounts.length == 1) {
            index = 0;
            mOption = index;
            // return account id to targets
            Intent intent = getIntent();
            intent.putExtra("ACCOUNT_ID", mAccounts[0].id);
            intent.putExtra("ACCOUNT_NAME", mAccounts[0].desc);
            intent.putExtra("ACCOUNT_PROTOCOL", mAccounts[0].protocol);
            intent.putExtra("ACCOUNT_DEFAULTFOLDER", mAccounts[0].defaultfolderid);
            setResult(RESULT_OK, intent);
            finish();
        } else {

            mAccountDescs = new String[mAccounts.length];
            for (int i = 0; i < mAccounts.length; i++) {
                mAccountDescs[i] = mAccounts[i].desc;
            }

            HtcAlertDialog dlg = new HtcAlertDialog.Builder(this)
                    .setIcon(0).setTitle(R.string.option_title)
                    .setItems(mAccountDescs, new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int which) {
                            mOption = which;
                            // return account id to targets
                            Intent intent = getIntent();
                            intent.putExtra("ACCOUNT_ID", mAccounts[which].id);
                            intent.putExtra("ACCOUNT_NAME", mAccounts[which].desc);
                            intent.putExtra("ACCOUNT_PROTOCOL", mAccounts[which].protocol);
                            intent.putExtra("ACCOUNT_DEFAULTFOLDER", mAccounts[which].defaultfolderid);
                            setResult(RESULT_OK, intent);
                            dialog.cancel();
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }).create();

            if (dlg.getWindow() != null) {
                // Touches outside do not cancel, so only a pick or a cancel such as Back closes
                // the dialog.
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
            index = mOption;
        }

        return index;
    }

    /**
     * Sends id -9, the same id the new-account row uses, with an empty name and fixed protocol and
     * folder strings.
     */
    private void chooseEmptyAccount() {
        Intent intent = getIntent();
        intent.putExtra("ACCOUNT_ID", -9L);
        intent.putExtra("ACCOUNT_NAME", "");
        intent.putExtra("ACCOUNT_PROTOCOL", "0");
        intent.putExtra("ACCOUNT_DEFAULTFOLDER", "1");               
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Picks where to send the user to create an account. When the existence query matches any
     * undeleted account, one provider value is filtered out of the provider rows. Exactly one
     * remaining provider opens the setup screen directly with that provider's name, domain and id;
     * any other count opens the provider list. Both use request code 1.
     */
    private void launchNewAccount() {
        // determine if there exists any Exchange account
        String WhereStringExistEx = new String("_provider = 'Exchange' and _del!=1");
        Cursor result = null;
        if (MailUtils.IsAccountExisted(this, WhereStringExistEx)) {
            result = managedQuery(MailUtils.sProvidersURI, null, "_provider != 'Exchange ActiveSync'",
                    null, null);
        } else {
            result = managedQuery(MailUtils.sProvidersURI, null, null, null, null);
        }

        if (result != null && result.getCount() == 1) {
            singleProvider = true;
            if (result.moveToFirst()) {
                String strProvider = result.getString(result.getColumnIndexOrThrow("_provider"));
                Intent intent = new Intent();
                intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ecNewAccount");
                intent.putExtra("provider", strProvider);
                intent.putExtra("_domain", result.getString(result.getColumnIndexOrThrow("_domain")));
                intent.putExtra("_providerid", result.getLong(result.getColumnIndexOrThrow("_id")));
                // The caller's CallingActivity extra, or -1 when absent, is passed on to the setup
                // screen.
                int callAcvitity = getIntent().getIntExtra("CallingActivity", -1);
                intent.putExtra("CallingActivity", callAcvitity);
                startActivityForResult(intent, 1);
            }
        } else {
            singleProvider = false;
            Intent intent = new Intent();
            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ProviderListScreen");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Forwards the child's result as this activity's own result but does not finish; the caller
     * receives it when this activity later ends. Code 200 is dropped unless the single-provider
     * path was used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Option", "requestCode:" + requestCode + ", resultCode" + resultCode
                + ", is singleProvider:" + singleProvider);

        /*
         * result code 200 means an account was created; it is only passed on
         * when there is a single provider
         */
        if (resultCode == 200 && !singleProvider)
            return;
        else
            setResult(resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Requeries only in list mode after setup, so an account created through launchNewAccount
        // shows up when this activity returns to the foreground.
        if (mHandler != null && bInitialize && bSense20) {
            mHandler.sendEmptyMessage(MSG_REQUERY_ACCOUNT_INFO);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        releaseData();

        // Dropping a pending requery keeps handleMessage from clearing mAccountInfo after
        // releaseData set it to null.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_REQUERY_ACCOUNT_INFO);
        }
        mHandler = null;

        super.onDestroy();
    }

    /**
     * With an ArrayAdapter the row id equals the position. Id 0 is therefore the placeholder row,
     * which starts account creation, and rows with id -1 are ignored.
     */
    private HtcAdapterView.OnItemClickListener mOnItemClickListener = new HtcAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(HtcAdapterView parent, View view, int position, long id) {
            if (id != -1) { // click on the item
                if (id == 0) {
                    launchNewAccount();
                } else {
                    // The position indexes mAccountInfo including the placeholder; position 2
                    // returns mAccounts[1].
                    mOption = position;
                    // return account id to targets
                    if (mIntent == null)
                        mIntent = getIntent();

                    Intent intent = mIntent;
                    intent.putExtra("ACCOUNT_ID", mAccountInfo.get(position).id);
                    intent.putExtra("ACCOUNT_NAME", mAccountInfo.get(position).desc);
                    intent.putExtra("ACCOUNT_PROTOCOL", mAccountInfo.get(position).protocol);
                    intent.putExtra("ACCOUNT_DEFAULTFOLDER", mAccountInfo.get(position).defaultfolderid);
                    setResult(RESULT_OK, intent);
                   
                    finish();
                }
            }
        }
    };

    /**
     * Runs on the looper of the thread that created it in onCreate. It rebuilds mAccountInfo the
     * same way onCreate does: the placeholder first, then the current accounts.
     */
    private class DataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REQUERY_ACCOUNT_INFO: {
                    // Reloads accounts so additions or removals made while this activity was
                    // paused are reflected.
                    mAccounts = MailUtils.getAccounts(mAccountActivity);
                    mAccountInfo.clear(); 
                    
                    // add a special entry whoes id=-9
                    Account newaccount = new Account();
                    newaccount.id = -9;                
                    newaccount.desc = getResources().getString(R.string.new_account);
                    newaccount.email = "";
                    mAccountInfo.add(newaccount);
                    
                    int size = mAccounts.length;
                    for (int i = 0; i < size; i++) {
                        Account account = new Account();
                        account = mAccounts[i];
                        mAccountInfo.add(account);
                    }
                    //Make sure change list adapter in UI thread!!!
                    runOnUiThread(new Runnable()
	                    {
							public void run()
							{
			                    if (mAccountAdapter != null)
			                        mAccountAdapter.changeAdapter(mAccountInfo);
							}
	                    });
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders mAccountInfo rows. Position 0 always shows the new-account label, and any other row
     * shows the account's desc and email.
     */
    private class AccountAdapter extends ArrayAdapter<MailUtils.Account> {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private int mLayoutRes;
        private class ViewHolder {
            TextView accountView;
            ImageView barView;
            TextView addressView;
            TextView countView;
            TextView defaultView;
        }

        public AccountAdapter(Context context, int res) {
            super(context, res);

            mContext = context;
            mLayoutRes = res;
            // The layout resource is inflated per row in getView; the inflater is taken once from
            // the context.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount())
                return getView(position, convertView, parent);

            final MailUtils.Account data = getItem(position);
            if (data == null)
                return getView(position, convertView, parent);

            ViewHolder holder;

            // Fresh rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutRes, parent, false);

                holder = new ViewHolder();
                holder.accountView = (TextView) convertView.findViewById(R.id.account);
                holder.addressView = (TextView) convertView.findViewById(R.id.account_address);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                holder.defaultView = (TextView) convertView.findViewById(R.id.defaultmark);
                holder.barView = (ImageView) convertView.findViewById(R.id.color_bar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled rows are reset each time so a previous row's typeface, bar, count or
            // default mark does not carry over.
            holder.accountView.setTypeface(Typeface.DEFAULT);
            holder.barView.setVisibility(View.INVISIBLE);

            holder.countView.setVisibility(View.GONE);
            holder.defaultView.setVisibility(View.GONE);

            // The first row hides the address and separator; other rows show them again, since a
            // recycled first row may have hidden them.
            if (position == 0) {
                holder.accountView.setText(getResources().getString(R.string.new_account));
                holder.addressView.setVisibility(View.GONE);
                View grayboundary = convertView.findViewById(R.id.grey_seperator_bar); 
                if (grayboundary != null)
                	grayboundary.setVisibility(View.GONE);
            } else {
                holder.accountView.setText(data.desc);
                holder.addressView.setText(data.email);
                holder.addressView.setVisibility(View.VISIBLE);
                View grayboundary = convertView.findViewById(R.id.grey_seperator_bar);
                if (grayboundary != null)
                	grayboundary.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * A null or empty list clears the adapter and invalidates it; otherwise the adapter's
         * contents are replaced with a clone of the given list and observers are told the data
         * changed.
         */
        @SuppressWarnings("unchecked")
        public void changeAdapter(ArrayList<MailUtils.Account> results) {           
            if (results != null && results.size() > 0) {
                clear();
                addAll((List<MailUtils.Account>) results.clone());
                notifyDataSetChanged();
            } else {
                clear();
                notifyDataSetInvalidated();
            }
        }
    }
}
