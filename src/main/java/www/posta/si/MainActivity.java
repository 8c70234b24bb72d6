/*
 * Hosts the Capacitor web bridge, registers the GoogleAuth plugin when created and clears
 * notifications on each resume.
 */
package www.posta.si;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // Clear all notifications whenever the app comes to the foreground
  @Override
  public void onResume() {
    super.onResume();
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // cancelAll removes only the notifications this app posted, including any the user has not yet
    // opened.
    notificationManager.cancelAll();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    registerPlugin(GoogleAuth.class);
  }
}
