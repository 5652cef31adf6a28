package by4a.lsecstor.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class PolicyBoundCheckBoxPreference extends CheckBoxPreference {

	public PolicyBoundCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		
		Bundle policies = (Bundle)getContext().getSystemService("by4a.policies");
		if(policies == null)
			return;
		
		String value = policies.getString(getKey());
		if(value != null && value.length() > 0) {
			int data = value.charAt(0);
			if((data & 0x2) != 0) {
				setEnabled(false);
				setChecked((data & 0x1) != 0);
			}
		}
	}

}
