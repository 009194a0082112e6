/*
 * Shows the settings from R.xml.settings and keeps the queue and megachat sound checkboxes enabled
 * only while the main sound checkbox is checked. onCreate sets that starting state and fills the
 * AVL address and port summaries from the current company. While the fragment is resumed it
 * listens to the shared preferences and updates the two checkboxes whenever the sound key changes.
 */
package belmeria.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import dalrotro.xtaxi.R;

public class PrefsFragment1 extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	private CheckBoxPreference prefSound;
	private CheckBoxPreference prefSoundQueues;
	private CheckBoxPreference prefSoundMegachat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// findPreference works here because super.onCreate has already called onCreatePreferences,
		// which loads the XML; getCompany is dereferenced without a check, so setCompany must have
		// run first.
		Preference prefAvl = getPreferenceManager().findPreference(PrefsActivity.PREFS_IP_ADDRESS);
		prefAvl.setTitle("AVL IP Address");
		prefAvl.setSummary(CompanyInfo.getCompany().getAvlIpAddress());
		
		prefAvl = getPreferenceManager().findPreference(PrefsActivity.PREFS_PORT);
		prefAvl.setTitle("AVL Port");
		prefAvl.setSummary(CompanyInfo.getCompany().getAvlPort());

		prefSound = (CheckBoxPreference) getPreferenceManager().findPreference(PrefsActivity.PREFS_ENABLE_SOUND);
		prefSoundQueues = (CheckBoxPreference) getPreferenceManager().findPreference(PrefsActivity.PREFS_ENABLE_QUEUE_SOUND);
		prefSoundMegachat = (CheckBoxPreference) getPreferenceManager().findPreference(PrefsActivity.PREFS_ENABLE_MEGACHAT_SOUND);
		
		if(prefSound.isChecked())
		{
			prefSoundQueues.setEnabled(true);
			prefSoundMegachat.setEnabled(true);
		}		
		else
		{
			prefSoundQueues.setEnabled(false);
			prefSoundMegachat.setEnabled(false);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	{
		setPreferencesFromResource(R.xml.settings, rootKey);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with the unregister in onPause so the listener is active only while resumed; the
		// checkbox fields it uses were already set in onCreate.
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause()
	{
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		super.onPause();	
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{		
		// Changes to any other key are ignored.
		if(key.equals(PrefsActivity.PREFS_ENABLE_SOUND))
		{
			prefSoundQueues.setEnabled(prefSound.isChecked());
			prefSoundMegachat.setEnabled(prefSound.isChecked());
		}
			
	}
}
