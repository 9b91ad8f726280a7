/*
 * Fills one category row of a MultiType list with the group's name, one randomly picked
 * description, a nested RecyclerView of the group's items, and a "more" button that is visible
 * only when hasMore is true. The two callbacks given to the constructor take the clicks: one gets
 * the GroupItem at the tapped position, the other gets the whole Group. onCreateViewHolder
 * inflates item_category_list, and the holder looks up its four views once. onBindViewHolder sets
 * the text, the adapter, the visibility and the click listener again on every bind, so a recycled
 * row does not keep the previous group's content or listeners.
 */
package com.iflytek.home.app.main.music.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.main.music.GroupItemsAdapter;
import com.iflytek.home.app.model.Group;
import com.iflytek.home.app.model.GroupItem;
import com.iflytek.home.app.view.OnItemClickListener;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import me.drakeet.multitype.ItemViewBinder;

import java.util.ArrayList;

public final class CategoryItemListBinder extends ItemViewBinder<CategoryList, CategoryItemListBinder.CategoryItemListHolder> {

    /**
     * Takes the GroupItem tapped in the nested list. The constructor's wildcard type is narrowed
     * to this type by a cast, which works because the function only receives items.
     */
    private final Function1<GroupItem, Unit> onClickListener;

    private final Function1<Group, Unit> onMoreClickListener;

    /**
     * Both callbacks are required, so a null one fails here at construction rather than at the
     * first click.
     */
    public CategoryItemListBinder(Function1<? super GroupItem, Unit> onClickListener, Function1<? super Group, Unit> onMoreClickListener) {
        super();
        Intrinsics.checkParameterIsNotNull(onClickListener, "onClickListener");
        Intrinsics.checkParameterIsNotNull(onMoreClickListener, "onMoreClickListener");
        this.onClickListener = (Function1<GroupItem, Unit>) onClickListener;
        this.onMoreClickListener = (Function1<Group, Unit>) onMoreClickListener;
    }

    @Override
    protected void onBindViewHolder(CategoryItemListHolder holder, CategoryList item) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Held as final so both click listeners below act on the group from this bind, even after
        // the holder is rebound.
        final Group group = item.getGroup();
        TextView title = holder.getTitle();
        Intrinsics.checkExpressionValueIsNotNull(title, "holder.title");
        title.setText(group.getName());
        TextView desc = holder.getDesc();
        // Math.random() is below 1, so the index stays below size; with three descriptions, r =
        // 0.7 gives (int) 2.1 = index 2.
        Intrinsics.checkExpressionValueIsNotNull(desc, "holder.desc");
        // Shows one of the group's descriptions at random
        desc.setText(group.getDescriptions().get((int) (Math.random() * ((double) group.getDescriptions().size()))));
        // A null item list binds as an empty list, so the nested RecyclerView gets an empty
        // adapter instead of keeping a recycled row's items.
        ArrayList<GroupItem> items = group.getItems();
        holder.setList(items != null ? items : new ArrayList<>(), new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View itemView, int position) {
                Intrinsics.checkParameterIsNotNull(parent, "parent");
                Intrinsics.checkParameterIsNotNull(itemView, "itemView");
                // The item list is read again when the click happens, and a null list makes the
                // click do nothing. position indexes the same list that was given to the adapter.
                ArrayList<GroupItem> groupItems = group.getItems();
                if (groupItems != null) {
                    GroupItem groupItem = groupItems.get(position);
                    Intrinsics.checkExpressionValueIsNotNull(groupItem, "it[position]");
                    CategoryItemListBinder.this.onClickListener.invoke(groupItem);
                }
            }
        });
        View moreView = holder.getMoreView();
        Intrinsics.checkExpressionValueIsNotNull(moreView, "holder.moreView");
        // A null hasMore counts as false, because only an exact match
        // with true shows the button.
        moreView.setVisibility(Intrinsics.areEqual(group.getHasMore(), true) ? View.VISIBLE : View.GONE);
        // Set on every bind, even while the button is hidden, so it replaces the listener left by
        // the previous group.
        holder.getMoreView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CategoryItemListBinder.this.onMoreClickListener.invoke(group);
            }
        });
    }

    @Override
    protected CategoryItemListHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself, but the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_list, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        return new CategoryItemListHolder(view);
    }

    public static final class CategoryItemListHolder extends RecyclerView.ViewHolder {
        private final RecyclerView albumList;
        private final TextView desc;
        private final TextView moreView;
        private final TextView title;

        public CategoryItemListHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.title = (TextView) itemView.findViewById(R.id.category_title);
            this.desc = (TextView) itemView.findViewById(R.id.category_desc);
            this.albumList = (RecyclerView) itemView.findViewById(R.id.album_list);
            this.moreView = (TextView) itemView.findViewById(R.id.more);
        }

        public final RecyclerView getAlbumList() {
            return this.albumList;
        }

        public final TextView getDesc() {
            return this.desc;
        }

        public final TextView getMoreView() {
            return this.moreView;
        }

        public final TextView getTitle() {
            return this.title;
        }

        /**
         * Makes a new GroupItemsAdapter on each call and then hands it the click listener, so a
         * click reports a position in this group's list.
         */
        public final void setList(ArrayList<GroupItem> groupItems, OnItemClickListener onItemClickListener) {
            Intrinsics.checkParameterIsNotNull(groupItems, "groupItems");
            Intrinsics.checkParameterIsNotNull(onItemClickListener, "onItemClickListener");
            GroupItemsAdapter adapter = new GroupItemsAdapter(groupItems);
            RecyclerView albumList = this.albumList;
            Intrinsics.checkExpressionValueIsNotNull(albumList, "albumList");
            albumList.setAdapter(adapter);
            adapter.setOnItemClickListener(onItemClickListener);
        }
    }
}
