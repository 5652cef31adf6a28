/*
 * A preference that, once attached, is disabled when the policy Bundle holds exactly "D" under the
 * rule access key, and enabled for any other or missing value. With no Bundle, its state is left
 * alone.
 */
package by4a.lsecstor.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;

import by4a.lsecstor.Policies;

public class PolicyBoundPreference extends Preference {

	public PolicyBoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		
		Bundle policies = (Bundle)getContext().getSystemService(Policies.SERVICE_NAME);
		if(policies != null)
			setEnabled(!"D".equals(policies.getString(Policies.KEY_FILEWALL_RULEACC)));
	}

}
