package com.LantaVex.Ripple.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.LantaVex.Ripple.R;
import com.universalImagedownloader.ImageLoader;

/**
 * The app's shared dialogs: a plain alert, a full-screen image, and the Terms and Privacy texts.
 */
public class RippleDialog {

    /**
     * Must be an Activity when displayAlert is used with finishOnOk, because OK casts it to one.
     */
    private Context context;

    public RippleDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows an alert with an OK button; when finishOnOk is true, OK also finishes the activity
     * the dialog was made for.
     */
    public void displayAlert(String title, String message, final boolean finishOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before finishing, so the dialog is closed before its activity goes.
                dialog.dismiss();
                if (finishOnOk) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the image at url full screen, the stub first until it is loaded; a tap closes it.
     */
    public void showImageDialog(String url, ImageLoader imgLoader) {
        // A full-screen theme with no title bar, so the image covers the whole screen.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_full_image);

        ImageView fullImage = (ImageView) dialog.findViewById(R.id.full_image);
        // The loader shows the stub at once and sets the real image later, only if this view still
        // wants this url.
        imgLoader.DisplayImage(url, R.drawable.stub_img, fullImage);
        fullImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showTermsDialog() {
        showTextDialog(R.string.terms_dialog_title, R.string.terms_dialog_text);
    }

    public void showPrivacyDialog() {
        showTextDialog(R.string.privacy_dialog_title, R.string.privacy_dialog_text);
    }

    /**
     * Takes string resource ids, not texts, for both title and message.
     */
    private void showTextDialog(int titleResId, int textResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleResId);
        builder.setMessage(textResId);
        // A null listener: the button only closes the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
