/*
 * The switch listener turns a user change into a request. It shows a progress dialog and calls
 * activeAndRegister or deactivate. On success the dialog is hidden and the switch is set again
 * from the manager, and enabling also runs onLoggedInHandler. On failure showError resets the
 * switch before the error dialog, and onResume resets it as well.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Welcome text and a switch that enables alerts (activeAndRegister) or disables them (deactivate).
 * The switch always shows isLoggedIn().
 */
public class SettingsFragment extends Fragment {

    /**
     * Optional hook run after alerts are enabled successfully; null means there is none.
     */
    private CompletionHandler onLoggedInHandler;
    private SwitchCompat alertsSwitch;
    /**
     * The open progress dialog, or null; hideProgress dismisses and clears it, so a second call
     * does nothing.
     */
    private ProgressDialog progress;

    public void setOnLoggedInHandler(CompletionHandler onLoggedInHandler) {
        this.onLoggedInHandler = onLoggedInHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView welcomeTextView = (TextView) view.findViewById(R.id.settings_welcome_text_view);
        welcomeTextView.setTextColor(FontColorManager.getInstance(getActivity()).settingsWelcomeTextViewColor);
        welcomeTextView.setTypeface(FontColorManager.getInstance(getActivity()).settingsWelcomeTextViewFont);

        TextView enableAlertsTextView = (TextView) view.findViewById(R.id.settings_enable_alerts_text_view);
        enableAlertsTextView.setTextColor(FontColorManager.getInstance(getActivity()).settingsEnableAlertsTextViewColor);
        enableAlertsTextView.setTypeface(FontColorManager.getInstance(getActivity()).settingsEnableAlertsTextViewFont);

        alertsSwitch = (SwitchCompat) view.findViewById(R.id.settings_alerts_switch);
        alertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final NotificationsManager nm = NotificationsManager.getInstance(getActivity());
                // Also reached when updateUI puts the switch back, which needs no request.
                if (isChecked == nm.isLoggedIn()) {
                    return;
                }
                // The switch already shows the new state while the request runs; a failure puts it
                // back through showError.
                showProgress();
                if (isChecked) {
                    nm.activeAndRegister(new CompletionHandler() {
                        @Override
                        public void handle() {
                            hideProgress();
                            // Reads isLoggedIn() after the change, so the switch shows what the
                            // manager now reports rather than what was tapped.
                            updateUI();
                            if (onLoggedInHandler != null) {
                                onLoggedInHandler.handle();
                            }
                        }
                    }, new CompletionHandler() {
                        @Override
                        public void handle() {
                            hideProgress();
                            showError("There was a problem enabling alerts.");
                        }
                    });
                } else {
                    // Disabling has no hook; only a successful enable runs onLoggedInHandler.
                    nm.deactivate(new CompletionHandler() {
                        @Override
                        public void handle() {
                            hideProgress();
                            updateUI();
                        }
                    }, new CompletionHandler() {
                        @Override
                        public void handle() {
                            hideProgress();
                            showError("There was a problem disabling alerts.");
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    private void updateUI() {
        // Called from onResume, each success handler and showError; it needs onCreateView to have
        // run, because alertsSwitch is set there.
        alertsSwitch.setChecked(NotificationsManager.getInstance(getActivity()).isLoggedIn());
    }

    private void showError(String message) {
        // Resetting first puts the switch back before the dialog opens; after a failed enable, for
        // example, it shows off again.
        updateUI();
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // OK only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void showProgress() {
        // Uses the hosting activity as context, so the fragment must be attached when a change
        // starts a request.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.show();
    }
}
