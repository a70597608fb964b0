/*
 * Shows the account's IP list from a bound VPN service and lets the user check, sort, switch,
 * reset and inspect IPs. onStart binds to OpenVPNService and onStop unregisters the callback and
 * unbinds; once connected, mConnection registers mCallback and, if the VPN is up, loads the
 * current IP, the timer, the checked list and asks for the IP list. The service talks back through
 * mCallback, whose methods rebuild or patch the IpListAdapter rows on the UI thread and keep
 * current_use_ip in step. User actions wired in onViewCreated call mService, each skipping the
 * call while it is null. service_type, read from ConfigManager, picks the row kind (dynamic,
 * premium or static) and whether the use-time reset button shows.
 */
package com.beldanix.haiip.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.haiip.R;
import com.beldanix.haiip.activities.IPListItem;
import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.IOpenVPNServiceInternal;
import com.beldanix.haiip.core.IOpenVPNServiceInternalCallback;
import com.beldanix.haiip.core.OpenVPNService;
import com.beldanix.haiip.core.Util;
import com.beldanix.haiip.databinding.FragmentIpUseBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Also receives row-button clicks from IpListAdapter through ListBtnClickListener, handled in
 * onListBtnClick.
 */
public class IpUseFragment extends BaseFragment<FragmentIpUseBinding> implements IpListAdapter.ListBtnClickListener {

    /**
     * Binder proxy to the service; set in onServiceConnected and cleared in onServiceDisconnected,
     * so every caller checks it for null first.
     */
    private IOpenVPNServiceInternal mService;


    /**
     * Local mirror of the checked IPs as dotted strings; after every change the whole list is sent
     * to the service with setCheckedIPList, and on connection it is replaced by the service's
     * copy.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<String>();
    /**
     * Created in onViewCreated; callbacks that arrive before that return early on the null check.
     */
    private IpListAdapter ip_list_adapter = null;
    private TextView current_service_type = null;
    private TextView current_vpn_start_time = null;
    /**
     * Read once in onViewCreated and compared case-insensitively against "dynamic",
     * "dynamic_premium" and "premium"; any other value is treated as the static layout.
     */
    private String service_type = "";
    /**
     * IP currently in use as text; setIPList and use_ip_success compare rows against it to choose
     * the in-use label, and manageClosed resets it to empty.
     */
    private String current_use_ip = "";

    @Override
    protected FragmentIpUseBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // Passing false leaves attaching the inflated root to the container to the caller.
        return FragmentIpUseBinding.inflate(inflater, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart pairs with the unbind in onStop, so the connection lives only while
        // the fragment is visible; BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering before unbindService keeps the binder usable for this call; a null
        // mService means the connection never completed and there is no callback to remove.
        if (mService != null) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        getActivity().unbindService(mConnection);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConfigManager cm = ConfigManager.getInstance(getActivity().getApplicationContext());
        service_type = cm.getServiceType();

        // The adapter gets service_type so it can build the matching row kind, and this fragment
        // as the row-button listener.
        ip_list_adapter = new IpListAdapter(getContext(), service_type, this);
        binding.ipList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        binding.ipList.setAdapter(ip_list_adapter);

        binding.ipList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Long-pressing a row asks the service to switch to that IP, converted with Util.ip2long;
        // the call runs on a new thread so the binder round trip stays off the UI thread, and the
        // outcome comes back through use_ip_success.
        binding.ipList.setOnItemLongClickListener((parent, view1, position, id) -> {
            String ip = ((IPListItem) (ip_list_adapter.getItem(position))).getIp();
            Thread thread = new Thread(() -> {
                if (mService != null) {
                    try {
                        mService.manage_requestUseIP(Util.ip2long(ip));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

            return false;
        });

        // Copies the row checkbox state into both the adapter and checked_ip_list; the contains
        // check keeps an IP from being listed twice, and remove drops it when unchecked.
        binding.ipList.setOnItemClickListener((parent, view1, position, id) -> {
            CheckBox cb = view1.findViewById(R.id.ip_chk);
            if (cb.isChecked()) {
                ip_list_adapter.setCheckItem(position, true);
                String ip = ((IPListItem) (ip_list_adapter.getItem(position))).getIp();
                if (!checked_ip_list.contains(ip)) {
                    checked_ip_list.add(ip);
                }
            } else {
                ip_list_adapter.setCheckItem(position, false);
                String ip = ((IPListItem) (ip_list_adapter.getItem(position))).getIp();
                checked_ip_list.remove(ip);
            }
            // The full list is sent each time rather than the single change, so the service always
            // holds the same set as the screen.
            if (mService != null) {
                try {
                    mService.setCheckedIPList(checked_ip_list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        binding.allSelectBtn.setOnClickListener(view1 -> {
            // Checking the button clears the list before refilling it from every row, so it ends
            // up with exactly one entry per row; unchecking empties it and clears every row.
            if (binding.allSelectBtn.isChecked()) {
                checked_ip_list.clear();
                for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                    checked_ip_list.add(item.getIp());
                    ip_list_adapter.setCheckItem(i, true);
                }
                // The label flips to the opposite action, so a checked button offers deselect-all
                // and an unchecked one offers select-all.
                binding.allSelectBtn.setText("모두해제");
            } else {
                checked_ip_list.clear();
                for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                    ip_list_adapter.setCheckItem(i, false);
                }
                binding.allSelectBtn.setText("모두선택");
            }

            // Refreshes the list view so the new checkbox states from setCheckItem are drawn.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ip_list_adapter.notifyDataSetChanged();
                }
            });

            if (mService != null) {
                try {
                    mService.setCheckedIPList(checked_ip_list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });


        binding.ipChangeBtn.setOnClickListener(view1 -> {
            // Only asks for a switch when there are at least two rows; with one or zero rows the
            // tap does nothing.
            if (ip_list_adapter.getCount() > 1) {
                if (mService != null) {
                    try {
                        mService.checked_ip_change_request();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The use-time reset button exists only for the two dynamic service types; for other types
        // it is hidden but still takes its space.
        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
            binding.useTimeInitBtn.setVisibility(View.VISIBLE);
            binding.useTimeInitBtn.setOnClickListener(view12 -> {
                // Clears the history on the service side first, then blanks each row's use time
                // locally so the screen matches without waiting for a new list.
                if (mService != null) {
                    try {
                        mService.setClearUseHistory();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < ip_list_adapter.getCount(); i++) {
                    IPListItem item = (IPListItem) ip_list_adapter.getItem(i);
                    item.setUse_time("");
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ip_list_adapter.notifyDataSetChanged();
                    }
                });

            });
        } else {
            binding.useTimeInitBtn.setVisibility(View.INVISIBLE);
        }

        binding.sortMenuBtn.setOnClickListener(view1 -> {
            PopupMenu popupMenu = new PopupMenu(getContext(), view1);
            popupMenu.getMenuInflater().inflate(R.menu.sort_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each menu entry maps to one service sort request; the sorted rows arrive
                    // later through setIPList. Returning true marks the item handled, and unknown
                    // ids return false.
                    if (item.getItemId() == R.id.random_sort) {
                        try {
                            if (mService != null) mService.request_random_SetIPList();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if (item.getItemId() == R.id.asc_sort) {
                        try {
                            if (mService != null) mService.request_asc_SetIPList();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if (item.getItemId() == R.id.desc_sort) {
                        try {
                            if (mService != null) mService.request_desc_SetIPList();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });

            popupMenu.show();
        });

        binding.autoChangeSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-change dialog is owned by MainActivity, so this fragment only works
                // when hosted there.
                MainActivity main = (MainActivity) getActivity();
                main.view_auto_change_dialog();
            }
        });

        binding.infoViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Defaults are 0 or empty so the dialog still opens when the service is unbound;
                // if a call throws, the values read before it are kept and the rest stay at their
                // defaults.
                long dynamic_end_time = 0;
                long log_start_time = 0;
                long log_elapse_time = 0;
                String currentIP = "";
                // This local shadows the field and holds the service's own service type for the
                // dialog.
                String service_type = "";
                String dynamic_product_name = "";
                String dynamic_product = "";

                if (mService != null) {
                    try {
                        log_start_time = mService.getVpnStartTime();
                        log_elapse_time = mService.getVpnElapseTime();
                        currentIP = mService.getCurrentUseIP();
                        dynamic_product = mService.getDynamicProduct();
                        dynamic_end_time = mService.getVpnDynamicExpireTime();
                        service_type = mService.getServiceType();
                        dynamic_product_name = mService.getDynamicProductName();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                MainActivity main = (MainActivity) getActivity();
                main.view_info_dialog(log_start_time, log_elapse_time, currentIP, service_type, dynamic_product, dynamic_product_name, dynamic_end_time);
            }
        });

        binding.logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService != null) {
                    try {
                        // Stops the VPN through the service; the screen is cleared later when the
                        // service calls manageClosed.
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Turns the binder into a proxy, registers mCallback and, when the VPN is already connected,
     * restores the screen state from the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = IOpenVPNServiceInternal.Stub.asInterface(service);

            try {
                mService.registerCallback(mCallback);

                if (mService != null) {
                    if (mService.isVPNConnected()) {
                        current_use_ip = mService.getCurrentUseIP();
                        if (current_use_ip != null && !current_use_ip.isEmpty()) {
                            // The label is only set when the service reports a non-empty IP, so a
                            // blank value keeps the previous text.
                            binding.currentIpView.setText("현재사용IP : " + current_use_ip);
                        }
                        // The timer continues from the service's value instead of starting from
                        // zero on each rebind.
                        binding.connectedTimeView.setBase(mService.getVpnElapseTime());
                        binding.connectedTimeView.start();
                        if (current_vpn_start_time != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            current_vpn_start_time.setText(sdf.format(mService.getVpnStartTime()));
                        }
                        // Replaces the local checked list with the service's copy so later
                        // checkbox edits start from what the service already holds.
                        checked_ip_list = (ArrayList<String>) mService.getCheckedIPList();
                        // Only asks for the list; the rows themselves are built when setIPList
                        // arrives on mCallback.
                        mService.requestSetIPList();
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // Clears the proxy after trying to unregister, so later user actions skip their
                // service calls.
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mService = null;
        }
    };

    /**
     * Receives pushes from the service. Each method returns early if the fragment has no activity,
     * and posts view changes through runOnUiThread so they run on the UI thread.
     */
    IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub() {

        @Override
        public void setIPList(List iplist) throws RemoteException {
            if (getActivity() == null) return;
            if (ip_list_adapter == null) return;

            ArrayList<HashMap> ip_maps = (ArrayList<HashMap>) iplist;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is emptied first, so the list always shows only the latest push,
                    // in the order the service sent it.
                    ip_list_adapter.clearItem();
                    boolean is_checked = false;
                    for (HashMap map : ip_maps) {
                        String ip = Util.long2ip(Long.parseLong(map.get("ip").toString()));

                        if (map.get("checked") != null) {
                            if (Integer.parseInt(map.get("checked").toString()) > 0) {
                                is_checked = true;
                            } else {
                                is_checked = false;
                            }
                        } else {
                            is_checked = false;
                        }

                        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                            long use_time = 0;
                            if (map.get("use_time") != null) use_time = Long.parseLong(map.get("use_time").toString());
                            String use_time_str = "";
                            // A use_time of 0 or a missing key leaves the time column blank;
                            // otherwise it is formatted as local date and time from epoch
                            // milliseconds.
                            if (use_time > 0) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                use_time_str = sdf.format(use_time);
                            }

                            // The row matching current_use_ip gets the in-use label and every
                            // other dynamic row gets the standby label.
                            if (current_use_ip.equalsIgnoreCase(ip)) {
                                ip_list_adapter.addDynamicItem(is_checked, ip, "사용중", use_time_str);
                            } else {
                                ip_list_adapter.addDynamicItem(is_checked, ip, "대기", use_time_str);
                            }
                        } else if (service_type.equalsIgnoreCase("premium")) {
                            // Premium maps must carry sub_id, status and remain_day, because
                            // toString is called on them directly; only computer may be missing.
                            String sub_id = map.get("sub_id").toString();
                            int iStatus = Integer.parseInt(map.get("status").toString());
                            String status = "";
                            // Status 0, 1 and 2 map to unavailable, standby and in use; any other
                            // value leaves the status blank.
                            if (iStatus == 0) status = "불가";
                            if (iStatus == 1) status = "대기";
                            if (iStatus == 2) status = "사용중";
                            long remain_day = Long.parseLong(map.get("remain_day").toString());
                            String remain_time_str = "";

                            if (remain_day == 0) {
                                // hours left until midnight
                                Calendar c = Calendar.getInstance();
                                long millis_now = c.getTimeInMillis();
                                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
                                long millis_last = c.getTime().getTime();
                                // Integer division truncates, so at 21:30 the gap to midnight is
                                // 2.5 hours and the row shows 2 hours; just after 23:00 it shows
                                // 0.
                                long hour = (millis_last - millis_now) / 1000 / 60 / 60;
                                remain_time_str = hour + " 시간";
                            } else {
                                // One or more whole days remaining show as a day count, for
                                // example 3 days.
                                remain_time_str = remain_day + " 일";
                            }
                            String last_computer = "";
                            if (map.get("computer") != null) last_computer = map.get("computer").toString();
                            ip_list_adapter.addPremiumItem(is_checked, ip, sub_id, status, remain_time_str, last_computer);
                        } else {
                            // Static rows use idnum in place of sub_id and otherwise follow the
                            // same status, remaining-time and computer rules as premium rows.
                            int idnum = Integer.parseInt(map.get("idnum").toString());
                            int iStatus = Integer.parseInt(map.get("status").toString());
                            String status = "";
                            if (iStatus == 0) status = "불가";
                            if (iStatus == 1) status = "대기";
                            if (iStatus == 2) status = "사용중";
                            long remain_day = Long.parseLong(map.get("remain_day").toString());
                            String remain_time_str = "";

                            if (remain_day == 0) {
                                Calendar c = Calendar.getInstance();
                                long millis_now = c.getTimeInMillis();
                                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
                                long millis_last = c.getTime().getTime();
                                long hour = (millis_last - millis_now) / 1000 / 60 / 60;
                                remain_time_str = hour + " 시간";
                            } else {
                                remain_time_str = remain_day + " 일";
                            }
                            String last_computer = "";
                            if (map.get("computer") != null) last_computer = map.get("computer").toString();
                            ip_list_adapter.addStaticItem(is_checked, ip, idnum, status, remain_time_str, last_computer);
                        }
                    }
                    ip_list_adapter.notifyDataSetChanged();

                    // Scrolls to the in-use row; searchPosition gives -1 when the IP is not in the
                    // list, and then the list is left where it is.
                    if(current_use_ip != null && !current_use_ip.isEmpty()) {
                        int pos = ip_list_adapter.searchPosition(current_use_ip);
                        if (pos > -1) {
                            binding.ipList.setSelection(pos);
                        }
                    }
                }
            });
        }

        @Override
        public void manageClosed() throws RemoteException {
            if (getActivity() == null) return;
            if (ip_list_adapter == null) return;
            // Forgets the in-use IP before the rows are cleared, so a later list push marks no row
            // as in use.
            current_use_ip = "";
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ip_list_adapter.clearItem();
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void view_message(String msg) throws RemoteException {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the service's text as a short toast.
                    Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void another_use(String str_ip, String str_com) throws RemoteException {

            if (getActivity() == null) return;
            if (ip_list_adapter == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An IP with no row skips the row update, but the toast is still shown.
                    IPListItem ipItem = (IPListItem) ip_list_adapter.getItem(str_ip);
                    if (ipItem != null) {
                        ipItem.setStatus("불가");
                        ipItem.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity().getApplicationContext(), str_ip + "는 다른 PC에서 사용중입니다.", Toast.LENGTH_SHORT).show();

                }
            });

        }

        @Override
        public void ip_disable(String str_ip, String str_com) throws RemoteException {

            if (getActivity() == null) return;
            if (ip_list_adapter == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marks the IP as unavailable and records which computer holds it; unlike
                    // another_use, no toast is shown.
                    IPListItem ipItem = (IPListItem) ip_list_adapter.getItem(str_ip);
                    if (ipItem != null) {
                        ipItem.setStatus("불가");
                        ipItem.setComputer(str_com);
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void ip_enable(String str_ip) throws RemoteException {
            if (getActivity() == null) return;
            if (ip_list_adapter == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Returns the row to standby and clears its computer name.
                    IPListItem ipItem = (IPListItem) ip_list_adapter.getItem(str_ip);
                    if (ipItem != null) {
                        ipItem.setStatus("대기");
                        ipItem.setComputer("");
                    }
                    ip_list_adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void use_ip_success(String str_ip, long param_t) throws RemoteException {
            if (getActivity() == null) return;
            final String msg = str_ip + "로 변경 하였습니다.";

            // The previous IP is kept before current_use_ip is overwritten, so its row can be
            // reset to standby below.
            String old_current_use_ip = current_use_ip;

            // An empty IP is ignored entirely: current_use_ip, the rows and the label stay
            // unchanged and no toast is shown.
            if (str_ip.isEmpty()) return;
            current_use_ip = str_ip;

            if (ip_list_adapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                            IPListItem nowItem = (IPListItem) ip_list_adapter.getItem(str_ip);
                            if (nowItem != null) {
                                nowItem.setStatus("사용중");
                            }
                            // When switching to a different IP, the old dynamic row goes back to
                            // standby and gets param_t, formatted as local time, as its last use;
                            // switching to the same IP only re-marks it in use.
                            if (!str_ip.equalsIgnoreCase(old_current_use_ip)) {
                                IPListItem oldItem = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                if (oldItem != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String use_time_str = sdf.format(param_t);

                                    oldItem.setStatus("대기");
                                    oldItem.setUse_time(use_time_str);
                                }
                            }
                        } else {
                            IPListItem nowItem = (IPListItem) ip_list_adapter.getItem(str_ip);
                            if (nowItem != null) {
                                nowItem.setStatus("사용중");
                                // Non-dynamic rows record this device as the user, using
                                // Build.MODEL or the word android when the model is empty.
                                if (Build.MODEL != null && !Build.MODEL.isEmpty()) {
                                    nowItem.setComputer(Build.MODEL);
                                } else {
                                    nowItem.setComputer("android");
                                }
                            }
                            if (!str_ip.equalsIgnoreCase(old_current_use_ip)) {
                                IPListItem oldItem = (IPListItem) ip_list_adapter.getItem(old_current_use_ip);
                                if (oldItem != null) {
                                    oldItem.setStatus("대기");
                                    oldItem.setComputer("");
                                }
                            }
                        }
                        ip_list_adapter.notifyDataSetChanged();

                        int pos = ip_list_adapter.searchPosition(current_use_ip);
                        if (pos > -1) {
                            binding.ipList.setSelection(pos);
                        }
                    }
                });

            }

            // The label and toast are posted even when the adapter is missing, so the user still
            // sees the new IP.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    binding.currentIpView.setText("현재사용IP : " + current_use_ip);
                    Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    public void onListBtnClick(int position) {

        String ip = ((IPListItem) (ip_list_adapter.getItem(position))).getIp();
        Thread thread = new Thread(() -> {
            if (mService != null) {
                try {
                    mService.manage_requestUseIP(Util.ip2long(ip));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }
}
