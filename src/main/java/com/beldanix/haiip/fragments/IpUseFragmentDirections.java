/*
 * Builds the navigation actions reachable from the IP-use screen: one local action to the
 * connecting destination, which carries two string arguments, and several global actions that
 * delegate to NavGraphDirections. The local action stores arguments given through its chained
 * setters in a map and turns them into a Bundle in getArguments, filling in a fixed default for
 * either one left unset. Equality and hashing cover both arguments and the action id, so two
 * instances built with the same values compare equal.
 */
package com.beldanix.haiip.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.beldanix.haiip.NavGraphDirections;
import com.beldanix.haiip.R;

import java.util.HashMap;

public class IpUseFragmentDirections {
  /**
   * Private so that only the static factory methods create instances.
   */
  private IpUseFragmentDirections() {
  }

  @NonNull
  public static ActionIpUseFragmentToConnectingFragment actionIpUseFragmentToConnectingFragment() {
    return new ActionIpUseFragmentToConnectingFragment();
  }

  @NonNull
  public static NavDirections actionGlobalLoginFragment() {
    return NavGraphDirections.actionGlobalLoginFragment();
  }

  @NonNull
  public static NavDirections actionGlobalMyInfoFragment() {
    return NavGraphDirections.actionGlobalMyInfoFragment();
  }

  @NonNull
  public static NavDirections actionGlobalIpUseFragment() {
    return NavGraphDirections.actionGlobalIpUseFragment();
  }

  @NonNull
  public static NavDirections actionGlobalSingleIpUseFragment() {
    return NavGraphDirections.actionGlobalSingleIpUseFragment();
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalConnectingConnectingFragment actionGlobalConnectingConnectingFragment(
      ) {
    return NavGraphDirections.actionGlobalConnectingConnectingFragment();
  }

  @NonNull
  public static NavGraphDirections.ActionGlobalDisconnectingConnectingFragment actionGlobalDisconnectingConnectingFragment(
      ) {
    return NavGraphDirections.actionGlobalDisconnectingConnectingFragment();
  }

  /**
   * Immutable only in its id; each setter mutates this instance and returns it for chaining.
   */
  public static class ActionIpUseFragmentToConnectingFragment implements NavDirections {
    /**
     * Holds only arguments that were explicitly set; a missing key is what makes getArguments use
     * a default.
     */
    private final HashMap arguments = new HashMap();

    private ActionIpUseFragmentToConnectingFragment() {
    }

    @NonNull
    public ActionIpUseFragmentToConnectingFragment setParam1(@NonNull String param1) {
      // The annotation is not enforced at runtime, so null is rejected here with an exception
      // instead of being stored.
      if (param1 == null) {
        throw new IllegalArgumentException("Argument \"param1\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("param1", param1);
      return this;
    }

    @NonNull
    public ActionIpUseFragmentToConnectingFragment setParam2(@NonNull String param2) {
      if (param2 == null) {
        throw new IllegalArgumentException("Argument \"param2\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("param2", param2);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outArguments = new Bundle();
      if (arguments.containsKey("param1")) {
        String param1 = (String) arguments.get("param1");
        __outArguments.putString("param1", param1);
      } else {
        // Default for param1 when setParam1 was never called.
        __outArguments.putString("param1", "\ufffd\ubff0\u5bc3\ufffd \ufffd\uac61\ufffd\ub497 \u4ee5\ufffd");
      }
      if (arguments.containsKey("param2")) {
        String param2 = (String) arguments.get("param2");
        __outArguments.putString("param2", param2);
      } else {
        // Without setParam2, the destination receives "DISCONNECTING".
        __outArguments.putString("param2", "DISCONNECTING");
      }
      return __outArguments;
    }

    /**
     * Reads the map directly, so an unset argument returns null here rather than the Bundle
     * default.
     */
    @NonNull
    public String getParam1() {
      return (String) arguments.get("param1");
    }

    @NonNull
    public String getParam2() {
      return (String) arguments.get("param2");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionIpUseFragmentToConnectingFragment that = (ActionIpUseFragmentToConnectingFragment) object;
      // Compares whether each argument was set as well as its value, so an unset argument never
      // equals one set explicitly.
      if (arguments.containsKey("param1") != that.arguments.containsKey("param1")) {
        return false;
      }
      if (getParam1() != null ? !getParam1().equals(that.getParam1()) : that.getParam1() != null) {
        return false;
      }
      if (arguments.containsKey("param2") != that.arguments.containsKey("param2")) {
        return false;
      }
      if (getParam2() != null ? !getParam2().equals(that.getParam2()) : that.getParam2() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Folds each argument's hash (0 when unset) and the action id with multiplier 31; the set
      // flags are left out, but objects equal under equals still hash alike.
      result = 31 * result + (getParam1() != null ? getParam1().hashCode() : 0);
      result = 31 * result + (getParam2() != null ? getParam2().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionIpUseFragmentToConnectingFragment(actionId=" + getActionId() + "){"
          + "param1=" + getParam1()
          + ", param2=" + getParam2()
          + "}";
    }

    @Override
    public int getActionId() {
      // The same id for every instance, so equals and hashCode differ only by arguments.
      return R.id.action_ipUseFragment_to_connectingFragment;
    }
  }
}
