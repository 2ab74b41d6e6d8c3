/*
 * Shows only an exit dialog whose message includes the app name. Confirming it, or pressing back
 * or search while it is open, calls BaseActivity.destroysActivities(true) and then kills the app's
 * own process.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;

public class ErrorActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DialogView dialogView = new DialogView();
        Resources res = ErrorActivity.this.getResources();
        final String exitMsg = res.getString(R.string.message_exit_usb,res.getString(R.string.app_name));
        dialogView.createDialog(ErrorActivity.this, (byte) 6, res.getString(R.string.title_exit_usb), exitMsg,
                new DialogHandler() {
            @Override
            public void handleDialog(byte dialogCode, byte dialogEventCode, int... extraInformation) {
                // Only dialog event code 11 exits; other events are ignored.
                if(dialogEventCode == (byte) 11) {
                    BaseActivity.destroysActivities(true);
                    Process.killProcess(Process.myPid());
                }
            }
        },
        null, null, false, res.getString(R.string.exit_label));
        dialogView.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both keys exit and are consumed; any other key goes to the dialog's default
                // handling.
                if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH){
                    BaseActivity.destroysActivities(true);
                    Process.killProcess(Process.myPid());
                    return true;
                }
                return false;
            }
        });
    }
}
