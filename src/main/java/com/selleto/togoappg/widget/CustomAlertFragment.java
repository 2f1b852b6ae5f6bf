/*
 * Shows a full-screen, title-less dialog holding a styled message and up to two buttons. The
 * six-argument constructor keeps the texts and style both in fields and in the argument bundle,
 * and onCreateDialog reads them back from the bundle before building the views. The callbacks live
 * only in fields. Each button is shown only when its text is non-null. A click runs its callback,
 * if one is set, and then dismisses the fragment.
 */
package com.selleto.togoappg.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.togoappg.R;

@SuppressLint("ValidFragment")
public class CustomAlertFragment extends DialogFragment {

    Button btnOk;

    @SuppressLint("ValidFragment")
    TextView tvMessage;
    String message = "";
    String okBtnText;
    String koBtnText;
    /**
     * Style resource id, applied to the message as its text appearance.
     */
    int messageStyle;
    CallBack okPress;
    CallBack koPress;

    /**
     * Used by the system to recreate the fragment, as after a rotation: the texts and style come
     * back from the arguments, but the callbacks are lost, so the buttons then only dismiss.
     */
    public CustomAlertFragment() {
    }

    /**
     * Passing null for okBtnText or koBtnText hides that button, and a null callback leaves the
     * button to only dismiss the dialog.
     */
    public CustomAlertFragment(String message, String okBtnText, String koBtnText, CallBack okPress, CallBack koPress, int messageStyle) {
        this.message = message;
        this.okBtnText = okBtnText;
        this.koBtnText = koBtnText;
        this.okPress = okPress;
        this.koPress = koPress;
        this.messageStyle = messageStyle;
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("okBtnText", okBtnText);
        args.putString("koBtnText", koBtnText);
        args.putInt("messageStyle", messageStyle);
        setArguments(args);
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle values overwrite the fields, which is how a recreated instance gets its texts
        // back. With the six-argument constructor, both sources hold the same values.
        if (getArguments() != null) {
            message = getArguments().getString("message");
            okBtnText = getArguments().getString("okBtnText");
            koBtnText = getArguments().getString("koBtnText");
            messageStyle = getArguments().getInt("messageStyle");
        }
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, or Android throws, so this
        // order is required.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.custom_alert_fragment);
        // A transparent window background leaves only the layout's own drawing visible around the
        // message and buttons.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tvMessage = (TextView)dialog.findViewById(R.id.message);
        tvMessage.setTextAppearance(getActivity(), messageStyle);
        tvMessage.setText(message);

        btnOk = (Button) dialog.findViewById(R.id.btnOk);
        if (okBtnText != null) {
            btnOk.setText(okBtnText);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The callback gets null as its argument and runs before the dismissal, while
                    // the fragment is still shown.
                    if (okPress != null)
                        okPress.execute(null);
                    dismiss();
                }
            });
        } else
            btnOk.setVisibility(View.GONE);
        Button btnKo = (Button) dialog.findViewById(R.id.btnKo);
        if (koBtnText != null) {

            btnKo.setText(koBtnText);
            btnKo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (koPress != null)
                        koPress.execute(null);
                    dismiss();
                }
            });
        } else
            btnKo.setVisibility(View.GONE);
        dialog.show();
        return dialog;
    }
}
