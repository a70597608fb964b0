/*
 * Builds the navigation actions that can be taken from any screen in the graph. The four plain
 * factories wrap an action id in an ActionOnlyNavDirections, which carries no arguments. The
 * connecting and disconnecting factories return their own NavDirections classes instead. Their
 * getArguments fills a new Bundle with a message text under param1 and a state name under param2,
 * so the destination can tell which of the two actions opened it.
 */
package com.beldanix.haiip;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/** Static factories for the nav graph's global actions. */
public class NavGraphDirections {
  /**
   * Private because the class is only used through its static factories.
   */
  private NavGraphDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalLoginFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_loginFragment);
  }

  @NonNull
  public static NavDirections actionGlobalMyInfoFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_myInfoFragment);
  }

  @NonNull
  public static NavDirections actionGlobalIpUseFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_ipUseFragment);
  }

  @NonNull
  public static NavDirections actionGlobalSingleIpUseFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_singleIpUseFragment);
  }

  @NonNull
  public static ActionGlobalConnectingConnectingFragment actionGlobalConnectingConnectingFragment() {
    return new ActionGlobalConnectingConnectingFragment();
  }

  @NonNull
  public static ActionGlobalDisconnectingConnectingFragment actionGlobalDisconnectingConnectingFragment() {
    return new ActionGlobalDisconnectingConnectingFragment();
  }

  public static class ActionGlobalConnectingConnectingFragment implements NavDirections {
    private ActionGlobalConnectingConnectingFragment() {
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // A fresh Bundle is built on each call, so a caller that changes it does not alter later
      // navigations.
      Bundle __outArguments = new Bundle();
      __outArguments.putString("param1", "VPN에 연결하고 있습니다.");
      __outArguments.putString("param2", "CONNECTING");
      return __outArguments;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_connecting_connectingFragment;
    }
  }

  public static class ActionGlobalDisconnectingConnectingFragment implements NavDirections {
    private ActionGlobalDisconnectingConnectingFragment() {
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // Same keys as the connecting action; only the message and the DISCONNECTING state name
      // differ.
      Bundle __outArguments = new Bundle();
      __outArguments.putString("param1", "VPN 연결을 끊고 있습니다.");
      __outArguments.putString("param2", "DISCONNECTING");
      return __outArguments;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_disconnecting_connectingFragment;
    }
  }
}
