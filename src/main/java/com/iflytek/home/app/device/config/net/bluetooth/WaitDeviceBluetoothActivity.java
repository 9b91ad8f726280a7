/*
 * Shows a screen the user must confirm before device scanning. It reads a required Product from
 * the launching intent and picks one of its models by the optional connectWay extra. That model
 * supplies the device image, the bind hint and the checkbox label. The Done button stays disabled
 * until the checkbox is ticked. Done opens DeviceScanActivity and the problem button opens
 * HelpActivity, and both pass the product on with connect way 3. The toolbar's up arrow acts as
 * back.
 */
package com.iflytek.home.app.device.config.net.bluetooth;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.home.app.R;
import com.iflytek.home.app.device.help.HelpActivity;
import com.iflytek.home.app.model.Model;
import com.iflytek.home.app.model.Product;
import com.iflytek.home.app.view.CircleCheckBox;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * Holds no fields; the product is a local of onCreate captured by the two click listeners, and all
 * other state lives in the views.
 */
public final class WaitDeviceBluetoothActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Kotlin's Intrinsics check throws with the given name when the value is null, so a
        // missing window or view fails at the check rather than later.
        Intrinsics.checkExpressionValueIsNotNull(window, "window");
        View decorView = window.getDecorView();
        Intrinsics.checkExpressionValueIsNotNull(decorView, "window.decorView");
        // Replaces the decor view's system UI flags with this fixed value; the API 23 branch below
        // adds to it rather than overwriting it.
        decorView.setSystemUiVisibility(1280);
        // The light status bar flag exists from API 23; it is ORed in so the flags set
        // above are kept.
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
        setContentView(R.layout.activity_wait_bluetooth);
        Button done = findViewById(R.id.done);
        Intrinsics.checkExpressionValueIsNotNull(done, "done");
        // Done starts disabled whatever the checkbox state is, and only the checkbox listener
        // below enables it.
        done.setEnabled(false);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        // The action bar is null-checked before use; the empty title leaves the toolbar showing no
        // text.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            Intrinsics.checkExpressionValueIsNotNull(supportActionBar, "it");
            supportActionBar.setTitle("");
        }
        ((CircleCheckBox) findViewById(R.id.checkbox)).setOnCheckedChangeListener(new Function2() {
                    @Override
                    public Object invoke(Object receiver, Object p2) {
                        invoke((CircleCheckBox) receiver, ((Boolean) p2).booleanValue());
                        return Unit.INSTANCE;
                    }

                    public final void invoke(CircleCheckBox receiver, boolean isChecked) {
                        Intrinsics.checkParameterIsNotNull(receiver, "<anonymous parameter 0>");
                        // Looks the button up again on every change; checked enables Done and
                        // unchecked disables it.
                        Button done = findViewById(R.id.done);
                        Intrinsics.checkExpressionValueIsNotNull(done, "done");
                        done.setEnabled(isChecked);
                    }
                }
        );
        // The product extra is required: if it is missing, the not-null check throws at once.
        Parcelable parcelableExtra = getIntent().getParcelableExtra("product");
        Intrinsics.checkExpressionValueIsNotNull(parcelableExtra, "intent.getParcelableExtra(\"product\")");
        Product product = (Product) parcelableExtra;
        Intent intent2 = getIntent();
        // getIntExtra yields -1 when the caller sent no connectWay, which selects the first-model
        // branch below.
        Integer connectWay = intent2 != null ? Integer.valueOf(intent2.getIntExtra("connectWay", -1)) : null;
        Model model = null;

        // With no connect way given, the first model is used; an empty models array throws here.
        if (connectWay != null && connectWay == -1) {
            model = product.getModels()[0];
        } else {
            Model[] models = product.getModels();
            int length = models.length;
            // The loop never breaks, so the last matching model wins: models with connect ways 2,
            // 3, 3 and connectWay 3 select the third one. If nothing matches, model stays null.
            for (int i = 0; i < length; ++i) {
                Model bModel = models[i];
                int modeWay = bModel.getConnectWay();
                if (connectWay != null && modeWay == connectWay) {
                    model = bModel;
                }
            }
        }


        // A null model or image gives a null URI, so nothing loads; animated images start playing
        // by themselves once loaded.
        AbstractDraweeControllerBuilder request = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                        .setUri(model != null && model.getBindImage() != null ? Uri.parse(model.getBindImage()) : null);
        request.setAutoPlayAnimations(true);
        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) request).build();
        SimpleDraweeView device_image = findViewById(R.id.device_image);
        Intrinsics.checkExpressionValueIsNotNull(device_image, "device_image");
        device_image.setController(controller);

        TextView bind_hint = findViewById(R.id.bind_hint);
        Intrinsics.checkExpressionValueIsNotNull(bind_hint, "bind_hint");
        // With no model the hint text is set to null, which leaves the view empty.
        bind_hint.setText(model != null ? model.getBindHint() : null);

        // A missing model or hint gives an empty checkbox label instead of null.
        String checkBoxHint = model != null ? model.getCheckBoxHint() : null;
        ((CircleCheckBox) findViewById(R.id.checkbox)).setText(checkBoxHint != null ? checkBoxHint : "");

        findViewById(R.id.btn_problem).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        Intent intent = new Intent(WaitDeviceBluetoothActivity.this, HelpActivity.class);
                        intent.putExtra("product", product);
                        // Always sends connect way 3, whatever connectWay this screen was started
                        // with.
                        intent.putExtra("connectWay", 3);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // Reached only after the checkbox has enabled Done; passes the same
                        // product and fixed connect way on to DeviceScanActivity.
                        Intent intent = new Intent(WaitDeviceBluetoothActivity.this, DeviceScanActivity.class);
                        intent.putExtra("product", product);
                        intent.putExtra("connectWay", 3);
                        startActivity(intent);
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer valueOf = item != null ? Integer.valueOf(item.getItemId()) : null;
        // Only the toolbar's up arrow is handled here; super still runs afterwards for every item,
        // home included.
        if (valueOf != null && valueOf == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
