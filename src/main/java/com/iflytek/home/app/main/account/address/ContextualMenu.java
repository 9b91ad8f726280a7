/*
 * A popup menu drawn as an elevated card that holds a RecyclerView of icon and title rows. Callers
 * set the entries and a click listener, then call one of the showAsDropDown overloads. Each
 * overload shows the window and then starts an enter animation once the list has been laid out.
 * MenuAdapter inserts one divider row before the last entry and maps row positions back to entry
 * indexes, so listeners receive entry indexes.
 */
package com.iflytek.home.app.main.account.address;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.utils.ScreenUtils;

import moe.shizuku.preference.simplemenu.CustomBoundsDrawable;

import java.util.List;

public class ContextualMenu extends PopupWindow {

    private RecyclerView recyclerView;

    private OnItemClickListener onItemClickListener;

    /**
     * Read by the adapter through getMenuItemEntries; a null list gives no rows.
     */
    private List<MenuItemEntry> menuItemEntries;

    /**
     * Builds the content once from a FrameLayout, a CardView and a RecyclerView, with clipping off
     * so the shadow and the animation are not cut. With p = 8 dp the card elevation is 4 dp. Its
     * margins are 8 dp on the sides and bottom and 2 dp on top, which leaves room for the shadow
     * inside the window.
     */
    public ContextualMenu(Context context) {
        super(context);

        FrameLayout container = new FrameLayout(context);
        container.setClipToPadding(false);
        container.setClipChildren(false);
        CardView cardView = new CardView(context);
        int p = ScreenUtils.dpToPx(8);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new MenuAdapter());
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        recyclerView.setPadding(0, p, 0, p);

        // Focusable plus outside-touchable lets a tap outside the menu dismiss it. The window's
        // own elevation is zero and its background transparent, so only the card and its white
        // list show.
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setElevation(0);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cardView.setCardElevation(p / 2);
        cardView.addView(recyclerView);

        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(p,p/4,p,p);
        container.addView(cardView, lp);

        setContentView(container);
    }

    /**
     * Posting defers the animation until after the list is laid out, so the measured width and
     * height passed to it are those of the shown menu.
     */
    private void startEnter() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                SimpleMenuAnimation.startEnterAnimation(recyclerView, new CustomBoundsDrawable(recyclerView.getBackground()),
                        recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight(), 0, recyclerView.getMeasuredWidth(),
                        new Rect(0, 0, recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight()),
                        ScreenUtils.dpToPx(48), (int) Math.round(recyclerView.getElevation() * 0.25), 0);
            }
        });
    }

    public List<MenuItemEntry> getMenuItemEntries() {
        return menuItemEntries;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * New entries must go through this setter so that the adapter is notified and the rows redraw.
     */
    public void setMenuItemEntries(List<MenuItemEntry> menuItemEntries) {
        this.menuItemEntries = menuItemEntries;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Each overload starts the enter animation after showing, so callers need no extra step.
     */
    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        startEnter();
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        super.showAsDropDown(anchor, xOff, yOff);
        startEnter();
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {
        super.showAsDropDown(anchor, xOff, yOff, gravity);
        startEnter();
    }

    protected class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final int TYPE_DATA = 0;
        final int TYPE_DIVIDER = 1;

        protected MenuAdapter() {
        }

        @Override
        public int getItemCount() {
            // Adds one row for the divider; a null list gives zero rows.
            return getMenuItemEntries() != null ? getMenuItemEntries().size() + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // With more than one row, the second-to-last row is the divider. For example, 3
            // entries give 4 rows: row 2 is the divider and row 3 shows entry 2. With 2 entries,
            // row 1 is the divider and row 2 shows entry 1.
            if (getItemCount() > 1 && position == getItemCount() - 2) {
                return TYPE_DIVIDER;
            } else {
                return TYPE_DATA;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The last row's position, count - 1, equals the entry list size, one past its end. It
            // is remapped to count - 2, the index of the last entry. Rows before the divider
            // already match their entry index.
            if (getItemViewType(position) == TYPE_DATA && holder instanceof MenuItemHolder) {
                if (position == getItemCount() - 1) {
                    position = getItemCount() - 2;
                }
                ((MenuItemHolder) holder).icon.setImageResource(getMenuItemEntries().get(position).iconRes);
                ((MenuItemHolder) holder).text.setText(getMenuItemEntries().get(position).title);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Only the divider type gets the divider layout; every other view type becomes an
            // entry row.
            if (viewType==TYPE_DIVIDER){
                return new DividerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.divider_menu, parent, false));
            }else {
                return new MenuItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false));
            }
        }

        class MenuItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView icon;
            TextView text;

            public MenuItemHolder(@NonNull View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.icon);
                text = itemView.findViewById(R.id.text);
                itemView.setOnClickListener(this);
            }

            /**
             * Applies the same last-row remapping as onBindViewHolder, so the listener gets an
             * index into the entries. Taps are ignored while no listener is set.
             */
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position == getItemCount() - 1) {
                        position = getItemCount() - 2;
                    }
                    onItemClickListener.onItemClick(v, position);
                }
            }
        }

        /**
         * Divider row with no bound data and no click handling.
         */
        class DividerViewHolder extends RecyclerView.ViewHolder{

            public DividerViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }


    /**
     * Receives the entry index of the tapped row, with the divider row already skipped.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
