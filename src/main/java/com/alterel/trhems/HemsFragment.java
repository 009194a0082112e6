/*
 * Screen fragment for the TRHEMS service. It derives the config directory from the
 * "configDirectory" argument, copies the bundled trhems resource into it, and opens HemsSettings
 * from the settings button. Bluetooth must be on before connectToService runs: if it is off, the
 * user is asked first and the connection follows in onActivityResult. startService passes the
 * directory on to HemsService.
 */
package com.alterel.trhems;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.alterel.common.util.ServiceFragment;
import com.alterel.common.util.SettingsFileManager;

public class HemsFragment extends ServiceFragment {

    private static final String LOG_TAG = "HemsFragment";

    private static final int REQUEST_ENABLE_BT = 2;
    private String mConfigDirectory;
    private ImageButton mSettingsButton;

    public String getConfigDir() {
        return mConfigDirectory;
    }

    public String getConfigFilename() {
        return getConfigDir() + Hems.TRHEMS_CONFIG_FILENAME;
    }

    /**
     * The argument must end with a separator, since "hems/config/" is appended directly; the
     * result ends with "/", which Hems relies on when appending trhems.ini.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get init arguments
        mConfigDirectory = getArguments().getString("configDirectory") + "hems/config/";

        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // The button is looked up only when the superclass returned a view, yet
            // onActivityCreated uses it without a check, so the layout must contain
            // service_settings_button.
            mSettingsButton = (ImageButton)v.findViewById(R.id.service_settings_button);
        }

        return v;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Copies the raw trhems resource into the config directory with an ".ini" suffix, so the
        // settings screen and the service can find the file.
        SettingsFileManager.MoveSettingResToInternal(getActivity().getApplication(),R.raw.trhems,getConfigDir(), ".ini");

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HemsSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // Under the same extra name as the service intent, this passes the full file path,
                // not the directory.
                intent.putExtra("configDirectory", getConfigFilename());
                startActivity(intent);
            }
        });

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Проверяем доступность BT на устройстве
        if (mBluetoothAdapter == null) {
            Log.e(LOG_TAG, "Device doesn't support Bluetooth.");
        } else {
            // Проверяем включен ли BT на устройстве
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enabler, REQUEST_ENABLE_BT);
            } else {
                connectToService();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Connects whatever resultCode is, so the service is started even if the user
                // refused to enable Bluetooth.
                connectToService();
                break;
        }
    }




    @Override
    protected void startService() {
        Log.d(getLogTag(), "startService();");
        Context ctx = getActivity();
        Intent intent = new Intent(ctx, getServiceClass());
        // The directory is passed with its trailing slash; HemsService hands it to Hems unchanged.
        intent.putExtra("configDirectory", getConfigDir());
        ctx.startService(intent);
    }

    @Override
    protected String getServiceName() {
        return getString(R.string.com_alterel_trhems_trhems_name);
    }

    @Override
    protected Class<? extends Service> getServiceClass() {
        return HemsService.class;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
