/*
 * Builds a settings screen whose values are kept in an INI file storage in the directory given by
 * the configDirectory intent extra. Static factories pair each parameter and its default with the
 * key it is saved under. onCreate turns the server, DefHost and debug level parameters into
 * labelled fields and registers Desktop and com with the storage only. The save button validates
 * every field, commits them all, saves everything and closes the screen when saving succeeds.
 * Stored values are loaded once, after every parameter has been registered.
 */
package com.alterel.trhems;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alterel.common.settings.ConstantString;
import com.alterel.common.settings.DebugEnum;
import com.alterel.common.settings.IParameter;
import com.alterel.common.settings.ListParameter;
import com.alterel.common.settings.ServerParameter;
import com.alterel.common.settings.activity.SettingsActivity;
import com.alterel.common.settings.field.IParameterField;
import com.alterel.common.settings.storage.IniFileStorage;

import java.util.Iterator;

public class HemsSettings extends SettingsActivity {
    public static final String LOG_TAG = "HemsSettings";

    /**
     * Pairs a parameter with the key it is stored under, so each default and its key are defined
     * together in one factory.
     */
    public static class ParameterTemplate {
        public IParameter parameter;
        public String saveName;

        public ParameterTemplate(final IParameter parameter, final String saveName) {
            this.parameter = parameter;
            this.saveName = saveName;
        }
    }

    /**
     * Both server factories build the same kind of ServerParameter and differ only in the key,
     * server or DefHost, so two separate address, port and timeout sets are stored.
     */
    public static ParameterTemplate createServerParameter(final String defaultIp, final int defaultPort, final int defaultTimeout) {
        return new ParameterTemplate(
                new ServerParameter(defaultIp, defaultPort, defaultTimeout),
                "server"
        );
    }

    public static ParameterTemplate createDefHostParameter(final String defaultIp, final int defaultPort, final int defaultTimeout) {
        return new ParameterTemplate(
                new ServerParameter(defaultIp, defaultPort, defaultTimeout),
                "DefHost"
        );
    }

    /**
     * Desktop and com hold ConstantString values, and onCreate registers them with the storage
     * only, so they are saved to the file but get no editable field.
     */
    public static ParameterTemplate createDesktopParameter() {
        return new ParameterTemplate(
                new ConstantString("kassa"),
                "Desktop"
        );
    }

    public static ParameterTemplate createComParameter() {
        return new ParameterTemplate(
                new ConstantString("/bluetooth; 115200; 8n1; 0; 200"),
                "com"
        );
    }

    /**
     * Offers every DebugEnum constant as a choice, with the given one preselected.
     */
    public static ParameterTemplate createDebugParameter(final DebugEnum debug) {
        return new ParameterTemplate(
                new ListParameter(DebugEnum.values(), debug),
                "debugLevel"
        );
    }

    public HemsSettings() {
        super(null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The storage must exist before the direct parameterStorage.addParameter calls below use
        // it.
        parameterStorage = new IniFileStorage(getIntent().getStringExtra("configDirectory"));

        setTitle(getString(R.string.com_alterel_trhems_trhems_name) + " " + getString(R.string.com_alterel_common_action_settings));

        final ParameterTemplate serverParameter = createServerParameter("127.0.0.1", 20500, 0);
        addParameter(serverParameter.parameter, getString(R.string.com_alterel_trhems_settings_default_server), serverParameter.saveName);

        final ParameterTemplate defHostParameter = createDefHostParameter("127.0.0.1", 800, 30);
        addParameter(defHostParameter.parameter, getString(R.string.com_alterel_trhems_settings_default_host), defHostParameter.saveName);

        // These two go straight to the storage with no label, so no field is shown for them.
        final ParameterTemplate DesktopParameter = createDesktopParameter();
        parameterStorage.addParameter(DesktopParameter.parameter, DesktopParameter.saveName);

        final ParameterTemplate comParameter = createComParameter();
        parameterStorage.addParameter(comParameter.parameter, comParameter.saveName);

        final ParameterTemplate levelParameter = createDebugParameter(DebugEnum.INFO);
        addParameter(levelParameter.parameter, getString(R.string.com_alterel_common_settings_debug_level), levelParameter.saveName);

        mainLayout.addView(controlLayout);

        controlLayout.getSaveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                // validation stops at the first invalid field
                boolean valid = true;
                for (final IParameterField field : parameterFields) {
                    valid = valid && field.validate();
                }

                if (valid) {
                    // Commits run only after every field has validated, so a failed save never
                    // leaves some fields committed and others not.
                    for (final IParameterField field : parameterFields) {
                        field.commit();
                    }
                    ((Button)button).setError(null);

                    // If saveAll reports failure, the screen stays open and no error is shown.
                    if (parameterStorage.saveAll()) {
                        finish();
                    }
                } else {
                    ((Button)button).setError(getString(R.string.com_alterel_common_settings_save_error));
                }
            }
        });

        // Loading comes last, so the stored values reach parameters that are all registered by
        // this point.
        parameterStorage.loadAll();

        Log.d(LOG_TAG, "Hems settings opened");
    }
}
