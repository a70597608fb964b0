/*
 * Shows the state of the current single-IP VPN connection and lets the user disconnect it. While
 * the fragment is started it binds to OpenVPNService, registers a callback on the binder and, if
 * already connected, fills the IP, starts the connected-time clock from the service's value and
 * asks the service for its IP list. Pushes to the callback arrive on binder threads and reach the
 * views only through onUi. onStop unregisters the callback, drops mService and unbinds.
 */
package com.beldanix.haiip.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.IOpenVPNServiceInternal;
import com.beldanix.haiip.core.IOpenVPNServiceInternalCallback;
import com.beldanix.haiip.core.OpenVPNService;
import com.beldanix.haiip.core.Util;
import com.beldanix.haiip.databinding.FragmentSingleIpUseBinding;

import java.util.List;
import java.util.Map;

/** The connected screen of a single-IP product: service, IP, remaining days, connected time. */
public class SingleIpUseFragment extends BaseFragment<FragmentSingleIpUseBinding> {

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; while null the logout
     * button does nothing.
     */
    private IOpenVPNServiceInternal mService;

    @Override
    protected FragmentSingleIpUseBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentSingleIpUseBinding.inflate(inflater, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity main = (MainActivity) getActivity();
        // The service name shown comes from the stored service type, not from the live connection.
        binding.serviceType.setText(main.getServiceName(ConfigManager.getInstance(main.getApplicationContext()).getServiceType()));

        binding.logoutBtn.setOnClickListener(v -> {
            if (mService != null) {
                try {
                    // A RemoteException here means the service could not be reached; it is logged
                    // and the tap has no further effect.
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running, so the screen can bind
        // whether or not a connection was started first.
        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Unregisters while the binder is still usable, then unbinds. */
    @Override
    public void onStop() {
        super.onStop();
        // The clock stops with the screen; the next connect sets its base again from the service.
        binding.connectedTimeView.stop();
        if (mService != null) {
            try {
                // Unregistering comes before clearing mService so the binder is still usable for
                // the call; after this no push reaches the fragment.
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mService = null;
        }
        getActivity().unbindService(mConnection);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder gives a null interface, and then nothing is registered.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            if (mService == null) return;
            try {
                mService.registerCallback(mCallback);
                // When not connected the fields stay as they are and only the registered callback
                // can fill them.
                if (mService.isVPNConnected()) {
                    String ip = mService.getCurrentUseIP();
                    if (ip != null && !ip.isEmpty()) {
                        showIp(ip);
                    }
                    binding.connectedTimeView.setBase(mService.getVpnElapseTime());
                    binding.connectedTimeView.start();
                    // Asked only after registering, so any list the service pushes in reply
                    // reaches mCallback.
                    mService.requestSetIPList();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; onStop still unbinds.
            mService = null;
        }
    };

    private void showIp(String ip) {
        binding.currentIpView.setText("현재사용IP : " + ip);
    }

    /** Runs the change on the UI thread while the view exists (callbacks come on binder threads). */
    private void onUi(Runnable change) {
        // A push after the fragment detached is dropped here, and the getView check inside drops
        // one that lands after the view was destroyed.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (getView() != null) change.run();
        });
    }

    private final IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub() {
        @Override
        public void setIPList(List iplist) {
            // Only the first entry is shown: its ip is a number turned into text by Util.long2ip,
            // and a missing remain_day clears the remaining-days field.
            if (iplist == null || iplist.isEmpty()) return;
            Map first = (Map) iplist.get(0);
            if (first.get("ip") == null) return;
            // Both values are read on the binder thread, so the posted runnable only touches
            // views.
            String ip = Util.long2ip(Long.parseLong(first.get("ip").toString()));
            Object remain = first.get("remain_day");
            onUi(() -> {
                showIp(ip);
                binding.remainDay.setText(remain == null ? "" : remain + " 일");
            });
        }

        @Override
        public void manageClosed() {
            // Clears the IP and remaining days but leaves the connected-time clock running as it
            // was.
            onUi(() -> {
                binding.currentIpView.setText("");
                binding.remainDay.setText("");
            });
        }

        @Override
        public void view_message(String msg) {
            onUi(() -> Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
        }

        @Override
        public void another_use(String str_ip, String str_com) {
        }

        @Override
        public void ip_disable(String str_ip, String str_com) {
        }

        @Override
        public void ip_enable(String str_ip) {
        }

        @Override
        public void use_ip_success(String str_ip, long param_t) {
            // An empty IP is ignored so the last shown value stays.
            if (str_ip == null || str_ip.isEmpty()) return;
            onUi(() -> showIp(str_ip));
        }
    };
}
