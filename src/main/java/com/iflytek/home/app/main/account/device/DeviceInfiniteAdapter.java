/*
 * Shows a user's devices as pages of a looping pager, where the item found at index 0 of the list
 * gets an add-device layout and every other item gets a device card. getItemViewType picks the
 * layout from the item's index in devices, inflateView inflates that layout, and bindView fills it
 * in and wires taps back to the four callbacks given to the constructor. A card shows the alias or
 * name, a Glide-loaded picture, online or offline text, the zone, an infrared tag and a mask over
 * devices whose music skill is disabled. Besides the list and the callbacks the adapter keeps no
 * state.
 */
package com.iflytek.home.app.main.account.device;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.iflytek.home.app.R;
import com.iflytek.home.app.extensions.ContextExtensionsKt;
import com.iflytek.home.app.model.Infrared;
import com.iflytek.home.app.model.MusicSkill;
import com.iflytek.home.app.model.UserDeviceV1;

import com.bumptech.glide.RequestBuilder;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.List;

public final class DeviceInfiniteAdapter extends LoopingPagerAdapter<UserDeviceV1> {

    /**
     * Matched against getStatus() with TextUtils.equals, so a null or any other status matches
     * neither constant and skips both status branches in bindView.
     */
    private static final String OFFLINE = "offline";
    private static final String ONLINE = "online";

    public static final Companion Companion = new Companion();
    public static final class Companion {
        private Companion() {
        }
    }
    /**
     * Kept alongside the list handed to the superclass so getItemPosition can look items up by
     * equality.
     */
    private List<UserDeviceV1> devices;
    /**
     * Called with the tapped card's device; the add-device page calls onAddDeviceItemClickListener
     * instead.
     */
    private final Function1<UserDeviceV1, Unit> onItemClickListener;
    private final kotlin.jvm.functions.Function0<Unit> onAddDeviceItemClickListener;
    /**
     * Receives the music skill's redirect URL, which may be null, and the device id when a masked
     * card is tapped.
     */
    private final Function2<String, String , Unit> onMaskIconClickListener;
    private final Function1<UserDeviceV1 , Unit> onItemInfraredClick;

    public DeviceInfiniteAdapter(Context context, List<UserDeviceV1> devices, Function1<? super UserDeviceV1,Unit> onItemClickListener,
                          kotlin.jvm.functions.Function0<Unit> onAddDeviceItemClickListener, Function2<? super String, ? super String, Unit> onMaskIconClickListener, Function1<? super UserDeviceV1, Unit> onItemInfraredClick) {
        // Java requires super to run first, so the list reaches the superclass before the null
        // checks below; the true flag asks the looping pager to wrap from the last page back to
        // the first.
        super(context, devices, true);
        // Each check throws at once on a null argument, so no stored callback is null when a tap
        // fires.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(devices, "devices");
        Intrinsics.checkParameterIsNotNull(onItemClickListener, "onItemClickListener");
        Intrinsics.checkParameterIsNotNull(onAddDeviceItemClickListener, "onAddDeviceItemClickListener");
        Intrinsics.checkParameterIsNotNull(onMaskIconClickListener, "onMaskIconClickListener");
        Intrinsics.checkParameterIsNotNull(onItemInfraredClick, "onItemInfraredClick");
        this.devices = devices;
        // The unchecked casts only narrow the wildcard types; the same function objects are stored
        // and later invoked with UserDeviceV1 and String values.
        this.onItemClickListener = (Function1<UserDeviceV1, Unit>) onItemClickListener;
        this.onAddDeviceItemClickListener = onAddDeviceItemClickListener;
        this.onMaskIconClickListener = (Function2<String, String, Unit>) onMaskIconClickListener;
        this.onItemInfraredClick = (Function1<UserDeviceV1, Unit>) onItemInfraredClick;
    }

    @Override
    protected void bindView(final View convertView, final int listPosition, int viewType) {
        Intrinsics.checkParameterIsNotNull(convertView, "convertView");
        // listPosition indexes the list directly, and the item is captured by the listeners below,
        // so each listener acts on the device bound here.
        final UserDeviceV1 item = getItem(listPosition);
        // viewType is the layout id chosen in getItemViewType, so only the add-device page takes
        // this branch and it needs nothing but its click handler.
        if (viewType == R.layout.fragment_add_device) {
            ((FrameLayout) convertView.findViewById(R.id.item)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onAddDeviceItemClickListener.invoke();
                }
            });
        } else {
            ((FrameLayout) convertView.findViewById(R.id.item)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Function1 listener = onItemClickListener;
                    Intrinsics.checkExpressionValueIsNotNull(item, "item");
                    listener.invoke(item);
                }
            });
            ((TextView) convertView.findViewById(R.id.infrared_tag)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Function1 listener = onItemInfraredClick;
                    Intrinsics.checkExpressionValueIsNotNull(item, "item");
                    listener.invoke(item);
                }
            });
            View findViewById = convertView.findViewById(R.id.device_picture);
            Intrinsics.checkExpressionValueIsNotNull(findViewById, "convertView.findViewById(R.id.device_picture)");
            ImageView devicePicture = (ImageView) findViewById;
            View findViewById2 = convertView.findViewById(R.id.device_name);
            Intrinsics.checkExpressionValueIsNotNull(findViewById2, "convertView.findViewById(R.id.device_name)");
            TextView deviceName = (TextView) findViewById2;
            View findViewById3 = convertView.findViewById(R.id.infrared_tag);
            Intrinsics.checkExpressionValueIsNotNull(findViewById3, "convertView.findViewById(R.id.infrared_tag)");
            TextView infraredTag = (TextView) findViewById3;
            View findViewById4 = convertView.findViewById(R.id.mask_view);
            Intrinsics.checkExpressionValueIsNotNull(findViewById4, "convertView.findViewById(R.id.mask_view)");
            FrameLayout maskLayout = (FrameLayout) findViewById4;
            View findViewById5 = convertView.findViewById(R.id.device_status);
            Intrinsics.checkExpressionValueIsNotNull(findViewById5, "convertView.findViewById(R.id.device_status)");
            TextView deviceStatus = (TextView) findViewById5;
            View findViewById6 = convertView.findViewById(R.id.tv_device_position);
            Intrinsics.checkExpressionValueIsNotNull(findViewById6, "convertView.findViewById(R.id.tv_device_position)");
            TextView devicePosition = (TextView) findViewById6;
            View dividerLine = convertView.findViewById(R.id.devider_line);
            ImageView statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
            // Falls back to the device name only when alias is null; an empty alias is shown as an
            // empty name.
            String alias = item.getAlias();
            if (alias == null) {
                alias = item.getName();
            }
            deviceName.setText(alias);
            String image = item.getImage();
            // Glide ties the request to devicePicture, caches both source and transformed images
            // on disk, and shows the placeholder until the image arrives.
            RequestBuilder builder = com.bumptech.glide.Glide.with(devicePicture).asDrawable();
            builder.load(image);
            RequestBuilder sizedBuilder = (RequestBuilder) builder.diskCacheStrategy(DiskCacheStrategy.ALL);
            com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder options = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
            // With cross-fade enabled the placeholder fades out while the image fades in, rather
            // than the image simply drawing over it.
            options.setCrossFadeEnabled(true);
            sizedBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(options.build()));
            RequestBuilder placeholderBuilder = (RequestBuilder) sizedBuilder.placeholder(R.drawable.ic_placeholder_white_round_12);
            placeholderBuilder.into(devicePicture);
            Infrared infrared = item.getInfrared();
            boolean hasZone = true;
            // The infrared tag is only shown for devices bound to this client
            infraredTag.setVisibility(Intrinsics.areEqual(infrared != null ? infrared.getClientId() : null, "YOUR_INFRARED_CLIENT_ID") ? View.VISIBLE : View.GONE);
            MusicSkill music = item.getMusic();
            // The mask covers a card only when a music skill exists and is disabled; a device with
            // no music skill stays unmasked.
            if (music != null && !music.getEnable()) {
                maskLayout.setVisibility(View.VISIBLE);
            } else {
                maskLayout.setVisibility(View.GONE);
            }
            // Example: status "online" gives the online string in semi_black, "offline" the
            // offline string in grey, and any other value, including null, sets neither text nor
            // colour.
            if (TextUtils.equals(item.getStatus(), ONLINE)) {
                deviceStatus.setText(R.string.online);
                deviceStatus.setTextColor(ContextExtensionsKt.getColorFromRes(this.context, R.color.semi_black));
            } else if (TextUtils.equals(item.getStatus(), OFFLINE)) {
                deviceStatus.setText(R.string.offline);
                deviceStatus.setTextColor(ContextExtensionsKt.getColorFromRes(this.context, R.color.grey));
            }
            Intrinsics.checkExpressionValueIsNotNull(statusIcon, "ivStatus");
            // Uses the same online test, so the icon is selected only for the exact status
            // "online".
            statusIcon.setSelected(TextUtils.equals(item.getStatus(), "online"));
            Intrinsics.checkExpressionValueIsNotNull(dividerLine, "dividerLine");
            CharSequence zone = item.getZone();
            // Example: zone "Kitchen" keeps the divider visible, while null or "" hides it;
            // devicePosition receives the zone either way.
            if (zone == null || zone.length() == 0) {
                hasZone = false;
            }
            dividerLine.setVisibility(hasZone ? View.VISIBLE : View.GONE);
            devicePosition.setText(item.getZone());
            maskLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The music state is read again at tap time, so the callback fires only if the
                    // skill is still disabled then; a null redirect URL is passed on as null.
                    MusicSkill music = item.getMusic();
                    if (music != null && !music.getEnable()) {
                        Function2 listener = onMaskIconClickListener;
                        MusicSkill music2 = item.getMusic();
                        listener.invoke(music2 != null ? music2.getRedirectUrl() : null, item.getDeviceId());
                    }
                }
            });
        }
    }

    @Override
    public int getItemPosition(Object data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        // indexOf compares with equals and returns the first match, or -1 when data is not in
        // devices.
        return CollectionsKt.indexOf((List<?>) this.devices, data);
    }

    @Override
    protected int getItemViewType(int listPosition) {
        Object item = getItem(listPosition);
        Intrinsics.checkExpressionValueIsNotNull(item, "getItem(listPosition)");
        // Layout ids double as view types. Example: devices [a, b, c] gives fragment_add_device
        // for a and fragment_device for b and c; a later item equal to a would also get the
        // add-device layout because indexOf returns the first match.
        return getItemPosition(item) == 0 ? R.layout.fragment_add_device : R.layout.fragment_device;
    }

    @Override
    protected View inflateView(int viewType, ViewGroup container, int listPosition) {
        Intrinsics.checkParameterIsNotNull(container, "container");
        // attachToRoot is false, leaving it to the pager to add the view to container.
        View convertView = viewType == R.layout.fragment_add_device ? LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_add_device, container, false) : LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_device, container, false);
        Intrinsics.checkExpressionValueIsNotNull(convertView, "LayoutInflater.from(cont\u2026device, container, false)");
        return convertView;
    }
}
