package com.melridex.terbaru;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;
import java.util.regex.Pattern;

/**
 * What Market205471 needs to open the app's store page. The sub-link (R.string.Market205471_sublink)
 * is either a Google Play sub-address such as "details?id=com.example.app", or, for any other
 * store, a full address with its own scheme such as "https://store.example.com/app/123".
 */
public final class MarketHelper {
  private static final Pattern PACKAGE_NAME =
      Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
  private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*");

  /**
   * True on devices made by Amazon (Fire tablets and TVs), which have the Amazon Appstore.
   */
  public static boolean isAmazon() {
    return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * The package name the sub-link's id parameter names: "details?id=com.example.app" gives
   * "com.example.app". "" when there is none, e.g. for "dev?id=123", a developer page.
   */
  public static String getAmazonAppId(String subId) {
    int query = subId.indexOf('?');
    if (query >= 0) {
      for (String parameter : subId.substring(query + 1).split("&")) {
        if (parameter.startsWith("id=")) {
          String id = parameter.substring("id=".length()).trim();
          return PACKAGE_NAME.matcher(id).matches() ? id : "";
        }
      }
    }
    return "";
  }

  /**
   * True when the sub-link is a full address of its own (it has a scheme), so it points at a
   * store other than Google Play. Uri takes whatever precedes the first ':' as the scheme, so
   * "developer?id=Name:X" is told apart by the characters a scheme may have.
   */
  public static boolean isCustomStore(String subId) {
    String scheme = Uri.parse(subId.trim()).getScheme();
    return scheme != null && SCHEME.matcher(scheme).matches();
  }

  /**
   * The address to open for a custom-store sub-link, which is the sub-link itself; "" when the
   * sub-link is not a full address. The context is not needed to read it.
   */
  public static String getCustomStoreLink(Context context, String subId) {
    return isCustomStore(subId) ? subId.trim() : "";
  }

  /**
   * Opens uri in the app that handles it (the store app); when no app does, opens webUrl (the
   * store's web page) instead, and when that cannot be opened either, says so in a toast.
   */
  public static void openMarket(Context context, String uri, String webUrl) {
    try {
      context.startActivity(viewIntent(context, uri));
    } catch (ActivityNotFoundException noStoreApp) {
      try {
        context.startActivity(viewIntent(context, webUrl));
      } catch (ActivityNotFoundException noBrowser) {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static Intent viewIntent(Context context, String address) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
    // Started from a context that is not an activity, the store needs a task of its own.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }
}
