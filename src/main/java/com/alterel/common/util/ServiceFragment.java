package com.alterel.common.util;

import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.common.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a fragment to show a toggle-button to turn a {@link MessengerService} on and off. Most events in this fragment require subclass implementation and listeners need to cooperate with the services to make functionality happen.
 */
public abstract class ServiceFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private boolean mBound = false;
    /**
     * Set while the switch is changed from code, so onCheckedChanged can tell that apart from a
     * user toggle and avoid a start/stop loop.
     */
    private AtomicBoolean mForceStatusChange = new AtomicBoolean(false);
    final MessengerService.Connection connection = new MessengerService.Connection(new Messenger(new IncomingHandler()));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.service_fragment_layout, container, false);
        // The switch listener is attached before the service reports a status, so the initial
        // position is unchecked until a status message arrives.
        Switch service = (Switch) view.findViewById(R.id.switchForService);
        service.setOnCheckedChangeListener(this);
        TextView textView = (TextView) view.findViewById(R.id.service_label);
        textView.setText(getServiceName());
        return view;
    }

    /**
     * Enables or disables the service switch.
     */
    protected void setChangeInProgress(boolean inProgress) {
        ((Switch) getView().findViewById(R.id.switchForService)).setEnabled(!inProgress);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(getLogTag(), "onCheckedChanged(" + buttonView + ");");
        int id = buttonView.getId();
        if (id == R.id.switchForService) {
            if (!mForceStatusChange.get()) {
                if (((Switch) buttonView).isChecked()) { // user changed (not programmatically)
                    startService();
                } else {
                    stopService();
                }
            }
        }
    }

    /**
     * When a service is started, but maybe not by the user or in response to a successful change already initiated by the user
     */
    private void setServiceStatus(Boolean running) {
        Switch switchForService = ((Switch) getView().findViewById(R.id.switchForService));
        if (switchForService != null && (switchForService.isChecked() != running)) {
            // The flag has to be set before setChecked, because the listener runs synchronously
            // inside that call.
            mForceStatusChange.set(true);
            switchForService.setChecked(running); // This will trigger onCheckedChanged(); that's why we have the flag
            mForceStatusChange.set(false);
        }
    }

    /**
     * Handler for incoming messages from the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the view is destroyed are ignored, since every branch
            // touches the view or the activity.
            if (getView() != null) {
                String messageText = null;
                switch (msg.what) {
                    case MessengerService.MSG_STATUS_CHANGED:
                        // A code not defined in Status gives null, which skips both the toast and
                        // the switch updates.
                        final MessengerService.Status status = MessengerService.Status.valueOf(msg.arg1);
                        if (status != null) {
                            messageText = getString(status.getTextId());
                        }
                        if (status != null) {
                            switch (status) {
                                case STOPPED:
                                    setChangeInProgress(false);
                                    setServiceStatus(false);
                                    break;
                                case STARTED:
                                    setChangeInProgress(false);
                                    setServiceStatus(true);
                                    break;
                                case STARTING:
                                case STOPPING:
                                    setChangeInProgress(true);
                                    break;
                            }
                        }
                        break;
                    case MessengerService.MSG_CONNECT_ESTABLISHED:
                        final MessengerService.Status connectionStatus = MessengerService.Status.valueOf(msg.arg1);
                        if (connectionStatus == MessengerService.Status.STOPPED) {
                            startService(); // I just connected and the service doesn't exist yet. Start it for the first time.
                            // No toast for this case; the STARTING and STARTED broadcasts that
                            // follow report progress instead.
                            messageText = null;
                        } else if (connectionStatus == MessengerService.Status.STARTED) { // whoa. the service was running before we connected to it.
                            setServiceStatus(true);
                            messageText = getString(R.string.com_alterel_common_service_running);
                        } else if (connectionStatus != null) {
                            messageText = getString(connectionStatus.getTextId());
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
                if (messageText != null) {
                    Toast.makeText(getActivity(), getServiceName() + " " + messageText, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected void connectToService() {
        Log.d(getLogTag(), "connectToService();");
        Context activity = getActivity();
        Intent serviceIntent = new Intent(activity, getServiceClass());
        // mBound keeps bindService from being called twice; unbindService is only valid after a
        // successful bind.
        if (!mBound) {
            activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    private void disconnectService() {
        Log.d(getLogTag(), "disconnectService();");
        // The unregister is sent even when not bound; Connection drops it if the service messenger
        // is null.
        connection.sendUnregisterMessage();
        if (mBound) {
            Context activity = getActivity();
            activity.unbindService(connection);
            mBound = false;
        }
    }

    protected void startService() {
        Log.d(getLogTag(), "startService();");
        Context activity = getActivity();
        activity.startService(new Intent(activity, getServiceClass()));
    }

    /**
     * Call {@link ServiceFragment#setServiceStatus(Boolean)} as well!!
     */
    private void stopService() {
        Log.d(getLogTag(), "stopService();");
        // Sent before stopService so the service can report STOPPING to clients while it is still
        // connected.
        connection.sendMessage(MessengerService.MSG_STOP_SERVICE);// tell the service to stop first
        Context activity = getActivity();
        activity.stopService(new Intent(activity, getServiceClass()));
    }

    @Override
    public void onDestroy() {
        disconnectService();
        super.onDestroy();
    }

    /**
     * @return a String for log tracing purposes
     */
    protected abstract String getLogTag();

    protected abstract String getServiceName();

    protected abstract Class<? extends Service> getServiceClass();
}
