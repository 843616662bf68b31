/*
 * Unity activity that sets PaymentKit's launch mode on creation and gives PaymentKit the first
 * chance at each activity result.
 */
package jp.co.gu3.alchemist;

import android.content.Intent;
import android.os.Bundle;

import com.prime31.UnityPlayerNativeActivity;

import jp.co.gu3.payment.PaymentKit;

public class AppActivity extends UnityPlayerNativeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_MAIN_ACTIVITY);
		
	}
	
   @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // The superclass sees a result only when PaymentKit returns false, meaning it did not
       // handle it.
       if (!PaymentKit.handleActivityResult(requestCode, resultCode, data)) {
           super.onActivityResult(requestCode, resultCode, data);
       }
    }
}
