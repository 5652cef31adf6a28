/*
 * A checkbox preference that, once attached, looks up a policy Bundle through the context's system
 * service lookup and may lock itself. The first character of the policy string stored under the
 * preference's own key is read as a bit set. Without a Bundle or a value, nothing changes.
 */
package by4a.lsecstor.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import by4a.lsecstor.Policies;

public class PolicyBoundCheckBoxPreference extends CheckBoxPreference {

	public PolicyBoundCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		
		Bundle policies = (Bundle)getContext().getSystemService(Policies.SERVICE_NAME);
		if(policies == null)
			return;
		
		String value = policies.getString(getKey());
		if(value != null && value.length() > 0) {
			// The character's code is the flag word. With both the force and enable bits set, the
			// box is disabled and shown checked; with force alone it is disabled and unchecked.
			int data = value.charAt(0);
			if((data & Policies.CHECKBOX_FLAG_FORCE) != 0) {
				setEnabled(false);
				setChecked((data & Policies.CHECKBOX_FLAG_ENABLE) != 0);
			}
		}
	}

}
