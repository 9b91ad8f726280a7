/*
 * Shows a confirmation screen before opening ScanActivity. It first sets up the status bar, a back
 * image that finishes the activity, and a checkbox that enables or disables Done. Then it reads
 * the Product extra and picks a model by the connectWay extra. The model fills the checkbox label,
 * bind hint and device image. Done opens ScanActivity with the product, and the problem button
 * opens HelpActivity with the product and connect way 2.
 */
package com.iflytek.home.app.device.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.anzewei.parallaxbacklayout.ParallaxBack;
import com.iflytek.home.app.R;
import com.iflytek.home.app.device.help.HelpActivity;
import com.iflytek.home.app.model.Model;
import com.iflytek.home.app.model.Product;
import com.iflytek.home.app.view.CircleCheckBox;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

@ParallaxBack
public final class WaitDeviceScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        Intrinsics.checkExpressionValueIsNotNull(window, "window");
        View decorView = window.getDecorView();
        Intrinsics.checkExpressionValueIsNotNull(decorView, "window.decorView");
        // Sets a fixed system UI flag value; the API 23 branch below ORs the light status bar flag
        // onto it.
        decorView.setSystemUiVisibility(1280);
        // The light status bar flag exists from API 23; ORed so the earlier flags stay set.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window2 = getWindow();
            Intrinsics.checkExpressionValueIsNotNull(window2, "window");
            View decorView2 = window2.getDecorView();
            Intrinsics.checkExpressionValueIsNotNull(decorView2, "window.decorView");
            Window window3 = getWindow();
            Intrinsics.checkExpressionValueIsNotNull(window3, "window");
            View decorView3 = window3.getDecorView();
            Intrinsics.checkExpressionValueIsNotNull(decorView3, "window.decorView");
            decorView2.setSystemUiVisibility(decorView3.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_wait_device_scan);

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This back image is the only way back handled in this class; no options-menu
                // handling exists here.
                finish();
            }
        });

        Button done = findViewById(R.id.done);
        Intrinsics.checkExpressionValueIsNotNull(done, "done");
        // Done starts in the checkbox's current state, so a box that is already checked lets the
        // user continue at once.
        done.setEnabled(((CircleCheckBox) findViewById(R.id.checkbox)).isChecked());
        ((CircleCheckBox) findViewById(R.id.checkbox)).setOnCheckedChangeListener(

                new kotlin.jvm.functions.Function2() {
                    @Override
                    public Object invoke(Object receiver, Object p2) {
                        invoke((CircleCheckBox) receiver, ((Boolean) p2).booleanValue());
                        return Unit.INSTANCE;
                    }

                    public final void invoke(CircleCheckBox receiver, boolean isChecked) {
                        Intrinsics.checkParameterIsNotNull(receiver, "<anonymous parameter 0>");

                        // Uses the done local captured from onCreate rather than finding the view
                        // again.
                        Intrinsics.checkExpressionValueIsNotNull(done, "done");
                        done.setEnabled(isChecked);
                    }
                }
        );
        // Without an intent, setup stops here: the checkbox still toggles Done, but the hints,
        // image, problem button and Done's click handler are never set.
        if (getIntent() == null) {
            return;
        }

        Parcelable parcelableExtra = getIntent().getParcelableExtra("product");
        // A missing product extra makes this check throw.
        Intrinsics.checkExpressionValueIsNotNull(parcelableExtra, "intent.getParcelableExtra(\"product\")");
        Product product = (Product) parcelableExtra;
        Intent intent2 = getIntent();
        Integer connectWay = intent2 != null ? Integer.valueOf(intent2.getIntExtra("connectWay", -1)) : null;
        Model model = null;
        if (connectWay != null && connectWay == -1) {
            // With no connectWay extra the first model is used; an empty models array throws here.
            model = product.getModels()[0];
        } else {
            Model[] models = product.getModels();
            int length = models.length;
            // There is no break, so the last model whose connect way matches is kept, and none
            // matching leaves model null.
            for (int i = 0; i < length; ++i) {
                Model bModel = models[i];
                int modeWay = bModel.getConnectWay();
                if (connectWay != null && modeWay == connectWay) {
                    model = bModel;
                }


            }


        }

        // Falls back to an empty label when there is no model or hint.
        String checkBoxHint = model != null ? model.getCheckBoxHint() : null;
        ((CircleCheckBox) findViewById(R.id.checkbox)).setText(checkBoxHint != null ? checkBoxHint : "");

        TextView bind_hint = findViewById(R.id.bind_hint);
        Intrinsics.checkExpressionValueIsNotNull(bind_hint, "bind_hint");
        // A null model sets null text, leaving the hint blank.
        bind_hint.setText(model != null ? model.getBindHint() : null);


        // The URI is null when there is no model or image, so the view loads nothing; animations
        // autoplay once loaded.
        AbstractDraweeControllerBuilder request = Fresco.newDraweeControllerBuilder()
                .setUri(model != null && model.getBindImage() != null ? Uri.parse(model.getBindImage()) : null);
        request.setAutoPlayAnimations(true);
        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) request).build();
        SimpleDraweeView img_device = findViewById(R.id.img_device);
        Intrinsics.checkExpressionValueIsNotNull(img_device, "img_device");
        img_device.setController(controller);


        findViewById(R.id.btn_problem).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        Intent intent = new Intent(WaitDeviceScanActivity.this, HelpActivity.class);
                        intent.putExtra("product", product);
                        // Help always receives connect way 2 here, whatever connectWay this screen
                        // got.
                        intent.putExtra("connectWay", 2);
                        startActivity(intent);
                    }
                }
        );

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // ScanActivity gets only the product; unlike the help button, no connectWay extra
                // is sent.
                Intent intent = new Intent(WaitDeviceScanActivity.this, ScanActivity.class);
                intent.putExtra("product", product);
                startActivity(intent);
            }
        });
    }
}
