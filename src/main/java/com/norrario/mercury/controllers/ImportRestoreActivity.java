/*
 * Lets the user pick a sync direction, "mobile2hi" or "hi2mobile", behind a confirmation dialog.
 * Each direction button opens the same titled alert, and only its OK button calls onSync, which
 * starts WellcomeActivity with "sync" set to true and the chosen "sync_type" and then finishes.
 * The header back button and the import_account_cancel id both end the activity with
 * RESULT_CANCELED.
 */
package com.norrario.mercury.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrario.mercury.R;
import com.norrario.mercury.beta.WellcomeActivity;

public class ImportRestoreActivity extends Activity implements View.OnClickListener{
    private Button mFromMobileBtn, mFromHiBtn;
    /**
     * Read from the launching intent, but onSync always sends "sync" as true regardless of it.
     */
    boolean mOnlySync;
    private TextView mHeaderText;
    private ImageButton mBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_restore_account);

        mOnlySync = getIntent().getBooleanExtra("sync", false);

        mFromMobileBtn = (Button) findViewById(R.id.import_restore_from_mobile);
        mFromMobileBtn.setOnClickListener(this);
        mFromHiBtn = (Button) findViewById(R.id.import_restore_from_hi);
        mFromHiBtn.setOnClickListener(this);
        mBackBtn = (ImageButton) findViewById(R.id.backButton);
        mBackBtn.setOnClickListener(this);
        mHeaderText = (TextView) findViewById(R.id.headerText);
        mHeaderText.setText(getTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled each time the screen comes back to the foreground.
        mBackBtn.setEnabled(true);
    }

    private void onClickCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onClickFromMobile() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        // Cancelable, so Back closes the dialog without syncing, just like the negative button.
        alertbox.setCancelable(true);
        alertbox.setMessage(R.string.import_restore_dlg_text);
        alertbox.setIcon(android.R.drawable.ic_dialog_alert);
        alertbox.setTitle(R.string.import_restore_dlg_title);

        // Seteamos el dialogbox con el boton OK y un onClick listener
        alertbox.setPositiveButton(R.string.import_restore_dlg_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Dismissed first so the dialog window is not left attached to the
                        // activity that onSync finishes.
                        onSync("mobile2hi");
                    }
                });

        alertbox.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    // Nothing to do: the dialog closes by itself on a button tap and no sync is
                    // started.
                    public void onClick(DialogInterface dialog, int id) {
                        // CANCEL
                    }
                });
        alertbox.show();

    }

    private void onClickFromHi() {

        // Same dialog as onClickFromMobile; only the sync type passed on OK differs.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        alertbox.setCancelable(true);
        alertbox.setMessage(R.string.import_restore_dlg_text);
        alertbox.setIcon(android.R.drawable.ic_dialog_alert);
        alertbox.setTitle(R.string.import_restore_dlg_title);

        // Seteamos el dialogbox con el boton OK y un onClick listener
        alertbox.setPositiveButton(R.string.import_restore_dlg_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        onSync("hi2mobile");
                    }
                });

        alertbox.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // CANCEL
                    }
                });
        alertbox.show();

    }

    /**
     * sync_type comes from one of the two dialogs; this activity is finished so Back from
     * WellcomeActivity does not return here.
     */
    private void onSync(String sync_type) {
        Intent intent = new Intent(ImportRestoreActivity.this,
                WellcomeActivity.class);
        intent.putExtra("sync", true);
        intent.putExtra("sync_type", sync_type);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.import_restore_from_mobile:
            onClickFromMobile();
            break;
        // Routed to the same cancel as the header back button.
        case R.id.import_account_cancel:
            onClickCancel();
            break;
        case R.id.backButton:
            onClickCancel();
            break;
        case R.id.import_restore_from_hi:
            onClickFromHi();
            break;
        }
    }
}
