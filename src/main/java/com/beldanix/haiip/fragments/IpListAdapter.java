/*
 * Backs a ListView of IP rows whose layout and shown fields depend on a service-type string fixed
 * at construction. Callers fill the list with addDynamicItem, addStaticItem or addPremiumItem and
 * empty it with clearItem. getView inflates one of three row layouts, caches its child views in a
 * ViewHolder kept in the view tag, and picks the background and the change button's visibility
 * from each item's status. A tap on a row's change button reaches this adapter's onClick, which
 * passes the row position stored in the button tag on to the ListBtnClickListener given to the
 * constructor.
 */
package com.beldanix.haiip.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beldanix.haiip.R;
import com.beldanix.haiip.activities.IPListItem;
import com.beldanix.haiip.core.HaiipClientApplication;

import java.util.ArrayList;

class IpListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext = null;

    private ListBtnClickListener listBtnClickListener;

    /**
     * Compared case-insensitively: "dynamic" and "dynamic_premium" share one layout, "premium" has
     * its own, and any other value, including the default empty string, uses the static layout.
     */
    private String service_type = "";

    /**
     * Rows in display order; positions in getView, setCheckItem and the button tags all index into
     * this list.
     */
    private ArrayList<IPListItem> ip_list_arr = new ArrayList<IPListItem>();

    /**
     * Receives the position of the row whose change button was tapped.
     */
    public interface ListBtnClickListener {
        void onListBtnClick(int position);
    }

    public IpListAdapter(Context mContext, String mService_type, ListBtnClickListener clickListener) {
        super();
        this.mContext = mContext;
        this.service_type = mService_type;
        this.listBtnClickListener = clickListener;
    }


    @Override
    public int getCount() {
        return ip_list_arr.size();
    }

    @Override
    public Object getItem(int position) {
        return ip_list_arr.get(position);
    }

    /**
     * Looks the row up through searchPosition and returns null when no IP matches.
     */
    public Object getItem(String ip) {
        int pos = searchPosition(ip);

        if (pos >=0) {
            return ip_list_arr.get(pos);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item object's hashCode, not from its position.
        return ip_list_arr.get(position).hashCode();
    }

    /**
     * Linear scan comparing IPs case-insensitively; duplicates resolve to the lowest index, and no
     * match (including a null argument) gives -1.
     */
    public int searchPosition(String ip)  {
        for (int i = 0; i < ip_list_arr.size(); i++) {
            String rIp = ip_list_arr.get(i).getIp();
            if (rIp.equalsIgnoreCase(ip)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only updates the model flag; the checkbox changes when getView next binds that row.
     */
    public void setCheckItem(int position, boolean isChecked) {
        IPListItem item = ip_list_arr.get(position);
        if (item != null) item.setSelected(isChecked);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IPListItem item = ip_list_arr.get(position);
        ViewHolder holder;

        // A recycled view keeps the holder for the layout it was first inflated with and is never
        // re-inflated, so this relies on service_type staying fixed.
        if (view == null) {
            holder = new ViewHolder();

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                view = layoutInflater.inflate(R.layout.iplist_dynamic_item, null);
                holder.chkbox = view.findViewById(R.id.ip_chk);
                holder.ip = view.findViewById(R.id.ip);
                holder.status = view.findViewById(R.id.status);
                holder.use_time = view.findViewById(R.id.use_time);
                holder.ip_change_btn = view.findViewById(R.id.ip_change_btn);
            } else if (service_type.equalsIgnoreCase("premium")) {
                view = layoutInflater.inflate(R.layout.iplist_premium_item, null);
                holder.chkbox = view.findViewById(R.id.ip_chk);
                holder.ip = view.findViewById(R.id.ip);
                holder.sub_id = view.findViewById(R.id.sub_id);
                holder.status = view.findViewById(R.id.status);
                holder.remain_day = view.findViewById(R.id.remain_day);
                holder.computer = view.findViewById(R.id.computer);
                holder.ip_change_btn = view.findViewById(R.id.ip_change_btn);
            } else {    // 스태틱 및 그 외 서비스
                view = layoutInflater.inflate(R.layout.iplist_static_item, null);
                holder.chkbox = view.findViewById(R.id.ip_chk);
                holder.ip = view.findViewById(R.id.ip);
                holder.idnum = view.findViewById(R.id.idnum);
                holder.status = view.findViewById(R.id.status);
                holder.remain_day = view.findViewById(R.id.remain_day);
                holder.computer = view.findViewById(R.id.computer);
                holder.ip_change_btn = view.findViewById(R.id.ip_change_btn);
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The checkbox takes no focus or clicks so taps reach the list row; its state is driven
        // from the item and mirrored into the ListView's own check state, which needs parent to be
        // a ListView.
        holder.chkbox.setFocusable(false);
        holder.chkbox.setClickable(false);
        ((ListView) parent).setItemChecked(position, item.isSelected());
        holder.chkbox.setChecked(item.isSelected());

        holder.ip.setText(item.getIp());
        holder.status.setText(item.getStatus());

        // One listener serves every row, so the position travels in the tag; it is reset on each
        // bind because recycled views move between positions.
        holder.ip_change_btn.setTag(position);
        holder.ip_change_btn.setFocusable(false);
        holder.ip_change_btn.setOnClickListener(this);

        // Clears the colour left by a previous binding of a recycled view before the status rules
        // below set a new one.
        view.setBackgroundColor(0);

        //update visibility
        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
            holder.use_time.setText(item.getUse_time());

            // Any row with a non-empty use time gets the old_used background.
            if ( item.getUse_time().isEmpty() == false) view.setBackgroundResource(R.color.old_used);

            holder.ip_change_btn.setVisibility(View.VISIBLE);

            // The change button is hidden for rows whose status is "사용중".
            if (item.getStatus().equalsIgnoreCase("사용중")) {
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        } else if (service_type.equalsIgnoreCase("premium")) {
            holder.sub_id.setText(item.getSub_id());
            holder.remain_day.setText(item.getRemain_day());
            holder.computer.setText(item.getComputer());

            holder.ip_change_btn.setVisibility(View.VISIBLE);

            // A "불가" status both hides the button and marks the row old_used; "사용중" only hides the
            // button.
            if (item.getStatus().equalsIgnoreCase("불가")) {
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
                view.setBackgroundResource(R.color.old_used);
            } else if (item.getStatus().equalsIgnoreCase("사용중")) {
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        } else {
            // The label is a fixed string for each named service type; any other type shows the
            // item's numeric idnum prefixed with "@".
            if (service_type.equalsIgnoreCase("premium")) {
                holder.idnum.setText("KT고정IP");
            } else if (service_type.equalsIgnoreCase("china")) {
                holder.idnum.setText("하이온차이나");
            } else if (service_type.equalsIgnoreCase("vietnam")) {
                holder.idnum.setText("하이온베트남");
            } else if (service_type.equalsIgnoreCase("secu")) {
                holder.idnum.setText("시큐아이피");
            } else if (service_type.equalsIgnoreCase("phil")) {
                holder.idnum.setText("하이온필리핀");
            } else if (service_type.equalsIgnoreCase("seasia")) {
                holder.idnum.setText("하이온동남아");
            } else if (service_type.equalsIgnoreCase("india")) {
                holder.idnum.setText("하이온인도");
            } else if (service_type.equalsIgnoreCase("indonesia")) {
                holder.idnum.setText("하이온인도네시아");
            } else if (service_type.equalsIgnoreCase("global")) {
                holder.idnum.setText("하이온글로벌");
            } else {
                holder.idnum.setText("@" + item.getIdnum());
            }
            holder.remain_day.setText(item.getRemain_day());
            holder.computer.setText(item.getComputer());

            holder.ip_change_btn.setVisibility(View.VISIBLE);

            if (item.getStatus().equalsIgnoreCase("불가")) {
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
                view.setBackgroundResource(R.color.old_used);
            } else if (item.getStatus().equalsIgnoreCase("사용중")) {
                holder.ip_change_btn.setVisibility(View.INVISIBLE);
            }
        }

        // Runs after the per-type rules, so current_used overrides any old_used background set
        // above for the same row.
        if (item.getStatus().equalsIgnoreCase("사용중")) {
            view.setBackgroundResource(R.color.current_used);
        }

        // Applied last, so when the application reports runningOnAndroidTV the button is hidden
        // whatever the status.
        HaiipClientApplication application = (HaiipClientApplication) view.getContext().getApplicationContext();
        if (application.runningOnAndroidTV()) {
            holder.ip_change_btn.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in getView; with no listener the click is ignored.
        if(listBtnClickListener != null){ listBtnClickListener.onListBtnClick((Integer)v.getTag()); }
    }

    /**
     * Appends without notifying observers, so the list shows new rows only after the adapter's
     * data-change notification.
     */
    public void addDynamicItem(boolean _chk, String _ip, String _status, String _usetime) {
        IPListItem item = new IPListItem();
        item.setSelected(_chk);
        item.setIp(_ip);
        item.setStatus(_status);
        item.setUse_time(_usetime);
        ip_list_arr.add(item);
    }

    /**
     * idnum is read only by the static layout's fallback label.
     */
    public void addStaticItem(boolean _chk, String _ip, int _idnum, String _status, String _remain, String _computer) {
        IPListItem item = new IPListItem();
        item.setSelected(_chk);
        item.setIp(_ip);
        item.setIdnum(_idnum);
        item.setStatus(_status);
        item.setRemain_day(_remain);
        item.setComputer(_computer);
        ip_list_arr.add(item);
    }

    public void addPremiumItem(boolean _chk, String _ip, String _sub_id, String _status, String _remain, String _computer) {
        IPListItem item = new IPListItem();
        item.setSelected(_chk);
        item.setIp(_ip);
        item.setSub_id(_sub_id);
        item.setStatus(_status);
        item.setRemain_day(_remain);
        item.setComputer(_computer);
        ip_list_arr.add(item);
    }

    /**
     * Like the add methods, sends no change notification.
     */
    public void clearItem() {
        ip_list_arr.clear();
    }
}
