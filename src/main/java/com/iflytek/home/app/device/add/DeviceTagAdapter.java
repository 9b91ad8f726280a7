/*
 * Shows a list of DeviceTag rows as plain TextViews built in code, and keeps at most one row
 * highlighted by its index. onCreateViewHolder wires each row's click to do three things in order:
 * store the clicked index, redraw every row, then pass the tag and index to the onItemClick
 * callback. onBindViewHolder reads the shared selectedPosition to choose each row's selected
 * state, colour and text size. A click therefore restyles both the old and the new highlighted
 * row.
 */
package com.iflytek.home.app.device.add;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.extensions.NumberExtensionsKt;
import com.iflytek.home.app.model.DeviceTag;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;

public final class DeviceTagAdapter extends RecyclerView.Adapter<DeviceTagAdapter.TagHolder> {
    /**
     * Kept by reference, not copied, so later changes the caller makes to this list are read on
     * the next bind or count.
     */
    private final ArrayList<DeviceTag> items;
    private final Function2<DeviceTag, Integer, Unit> onItemClick;
    /**
     * Index of the highlighted row. It is never range-checked, so a value outside the list simply
     * leaves no row highlighted.
     */
    private int selectedPosition;
    private final int selectedColor;
    private final int normalColor;

    /**
     * Builds the row view without a layout file. The selector background reacts to the selected
     * flag set in onBindViewHolder, dp2Px turns the 16 and 14 dp padding into pixels, and
     * MATCH_PARENT width lets each tag fill its cell.
     */
    private TextView createTextView(Context context) {
        TextView view = new TextView(context);
        view.setBackgroundResource(R.drawable.bg_device_tag_selector);
        view.setPadding(NumberExtensionsKt.dp2Px(16), NumberExtensionsKt.dp2Px(14), NumberExtensionsKt.dp2Px(16),
                NumberExtensionsKt.dp2Px(14));
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * notifyDataSetChanged rebinds every row, which is what clears the highlight from the row
     * selected before.
     */
    private void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return items.size();
    }

    public void onBindViewHolder(TagHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        DeviceTag tag = items.get(position);
        holder.getTextView().setText(tag.getName());

        // Drives the selector background's selected state. Rows are recycled, so it is set on
        // every bind, not only when true.
        holder.getTextView().setSelected(selectedPosition == position);

        Resources resources = holder.getTextView().getContext().getResources();
        if (selectedPosition == position) {
            holder.getTextView().setTextColor(selectedColor);
            // getDimensionPixelSize already returns pixels, so the size is given in
            // COMPLEX_UNIT_PX to avoid scaling it a second time.
            holder.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.selected_tag_text_size));
        } else {
            holder.getTextView().setTextColor(normalColor);
            holder.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.normal_tag_text_size));
        }
    }

    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        Context ctx = parent.getContext();
        Intrinsics.checkExpressionValueIsNotNull(ctx, "parent.context");
        TextView view = createTextView(ctx);
        final TagHolder holder = new TagHolder(view);
        holder.getTextView().setOnClickListener(new View.OnClickListener() {
            public final void onClick(View clicked) {
                // The position is read at click time rather than captured at creation, because
                // holders are recycled. NO_POSITION means the row is no longer bound, and the
                // click is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                DeviceTag deviceTag = items.get(position);
                // Selection is updated before the callback runs, so the callback already sees the
                // new highlight.
                setSelectedPosition(position);
                onItemClick.invoke(deviceTag, position);
            }
        });
        return holder;
    }

    public DeviceTagAdapter(ArrayList<DeviceTag> items, Function2<? super DeviceTag, ? super Integer, Unit> onItemClick) {
        super();
        Intrinsics.checkParameterIsNotNull(items, "items");
        Intrinsics.checkParameterIsNotNull(onItemClick, "onItemClick");
        this.items = items;
        this.onItemClick = ((Function2) onItemClick);
        // Starts with index 1, the second tag, highlighted. With fewer than two tags, no row is
        // highlighted until a click.
        this.selectedPosition = 1;
        this.selectedColor = Color.parseColor("#5280FF");
        this.normalColor = Color.parseColor("#212121");
    }

    public final class TagHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public final TextView getTextView() {
            return textView;
        }

        public TagHolder(TextView textView) {
            super((View) textView);
            Intrinsics.checkParameterIsNotNull(textView, "textView");
            this.textView = textView;
        }
    }
}
