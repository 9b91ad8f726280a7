/*
 * Lists the user's saved addresses and lets them be added, renamed, edited and deleted.
 * findAddressData fetches the list through AddressApi, and parseData sorts it. The entry whose
 * alias matches the home string fills the home row, the one matching the company string fills the
 * company row, and the rest go into favPoiItems, which FavoriteAddressAdapter shows. Adding and
 * editing open FindAddressActivity for a result, and a returned result code of 10008 reloads the
 * list. Rename and delete call the server directly and reload on success. selectedAddress carries
 * the tapped favorite from the adapter callbacks to editAddress("other").
 */
package com.iflytek.home.app.main.account.address;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.anzewei.parallaxbacklayout.ParallaxBack;
import com.github.nukc.stateview.StateView;
import com.iflytek.home.app.HomeApplication;
import com.iflytek.home.app.R;
import com.iflytek.home.app.api.AddressApi;
import com.iflytek.home.app.model.Address;
import com.iflytek.home.app.utils.ErrorResponse;
import com.iflytek.home.app.utils.ImmersionBarUtils;
import com.iflytek.home.app.utils.KeyboardUtils;
import com.iflytek.home.app.utils.NetworkUtils;
import com.iflytek.home.app.utils.ScreenUtils;
import com.iflytek.home.app.widget.HigToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@ParallaxBack
public class AddressSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code used for every FindAddressActivity launch; onActivityResult checks only the
     * result code, not this value.
     */
    private static final int REQUEST_CODE = 10007;

    /**
     * Sent as the "type" extra for the home and company slots; TABLE_ADDRESS is sent for every
     * other favorite.
     */
    public static final String TABLE_HOME_COMPANY = "home_company";
    public static final String TABLE_ADDRESS = "address";

    private AddressApi addressApi;
    /**
     * The adapter holds this same list, so parseData must clear and refill it in place, then
     * notify the adapter, rather than assign a new list.
     */
    private List<Address> favPoiItems = new ArrayList<>();
    private FavoriteAddressAdapter adapter;
    /**
     * Set by parseData to the address whose alias is the home string, or null when there is none;
     * sent to FindAddressActivity as poi_data.
     */
    private Address homeAddress;
    private TextView homeAddressTv;
    /**
     * Made visible only when parseData finds a home address, so onClick reads its visibility as
     * "home already set".
     */
    private ImageView homeMore;
    private Address companyAddress;
    private TextView companyAddressTv;
    private ImageView companyMore;
    private StateView stateView;
    /**
     * Alias of the home address, sent as the "title" extra; null when no home address exists.
     */
    private String homeTitle;
    private String companyTitle;
    private RelativeLayout container;

    /**
     * The favorite last tapped or opened through its more button; editAddress("other") sends it as
     * poi_data.
     */
    private Address selectedAddress;

    /**
     * Opens FindAddressActivity for a new favorite with update false and no poi_data; any saved
     * result comes back through onActivityResult.
     */
    private void addNewAddress() {
        Intent intent = new Intent(this, FindAddressActivity.class);
        intent.putExtra("type", TABLE_ADDRESS);
        intent.putExtra("category", "other");
        intent.putExtra("update", false);

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Shows a rename dialog whose hint is the current alias. Saving hands the field and the
     * address to updateServerAddress, and cancelling does nothing.
     */
    private void createEditDialog(final Address address, final String type) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_address, container, false);
        final EditText edit = view.findViewById(R.id.edit_address);
        edit.setHint(address.alias);

        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_address)
                .setView(view)
                .setPositiveButton(R.string.save_address, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateServerAddress(edit, address);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        // Waits 300 ms so that the keyboard call runs after show() has put the dialog and its
        // field on screen.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.openKeyboard(edit);
            }
        }, 300);
    }

    /**
     * Builds the row menu. Favorites ("other") get a rename entry first, so their positions are 0
     * rename, 1 edit and 2 delete. Home and company get only edit at 0 and delete at 1. The switch
     * below must follow the same order as the entries added here.
     */
    private void createPopupMenu(final Address address, View anchor, final String type) {
        final ContextualMenu menu = new ContextualMenu(this);

        List<MenuItemEntry> menuItemEntries = new ArrayList<>();
        if (type.equals("other")) {
            menuItemEntries.add(new MenuItemEntry(R.drawable.ic_edit_black_24dp, "重命名"));
        }
        menuItemEntries.add(new MenuItemEntry(R.drawable.ic_edit_address, "编辑地址"));
        menuItemEntries.add(new MenuItemEntry(R.drawable.ic_delete_black_24dp, "删除"));

        menu.setMenuItemEntries(menuItemEntries);
        menu.setOnItemClickListener(new ContextualMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                menu.dismiss();
                switch (type) {
                    case "other":
                        switch (position) {
                            case 0:
                                createEditDialog(address, type);
                                break;
                            case 1:
                                editAddress(type);
                                break;
                            case 2:
                                deleteAddress(address);
                                break;
                        }
                        break;
                    case "home":
                        switch (position) {
                            case 0:
                                editAddress(type);
                                break;
                            case 1:
                                deleteAddress(address);
                                break;
                        }
                        break;
                    case "company":
                        switch (position) {
                            case 0:
                                editAddress(type);
                                break;
                            case 1:
                                deleteAddress(address);
                                break;
                        }
                        break;
                }
            }
        });

        // The negative y offset lifts the menu by the anchor's height plus 16 dp, so its top sits
        // 16 dp above the anchor's top rather than below it. Gravity.END aligns it to the anchor's
        // end edge.
        menu.showAsDropDown(anchor, 0, -anchor.getHeight() - ScreenUtils.dpToPx(16), Gravity.END);
    }

    /**
     * Deletes by id on the server. On success the whole list is fetched again rather than edited
     * locally, so the home, company and favorite rows all redraw from the server's state. An error
     * response shows the server's error body, and a transport failure shows the network toast.
     */
    private void deleteAddress(final Address address) {
        final Call<Void> deleteAddressCall = addressApi.deleteAddress(address.id);
        deleteAddressCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    findAddressData();
                } else {
                    try {
                        ErrorResponse.Companion.showMessage(AddressSettingsActivity.this, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                toastError();
            }
        });
    }

    /**
     * Opens FindAddressActivity in edit mode for one of three slots. Home and company send their
     * stored address with TABLE_HOME_COMPANY, and "other" sends selectedAddress with
     * TABLE_ADDRESS. Any other type still starts the activity, but without type, poi_data or
     * category extras.
     */
    private void editAddress(String type) {
        Intent intent = new Intent(this, FindAddressActivity.class);
        intent.putExtra("edit_address", true);

        switch (type) {
            case "home":
                intent.putExtra("type", TABLE_HOME_COMPANY);
                intent.putExtra("poi_data", homeAddress);
                intent.putExtra("category", "home");
                break;
            case "company":
                intent.putExtra("type", TABLE_HOME_COMPANY);
                intent.putExtra("poi_data", companyAddress);
                intent.putExtra("category", "company");
                break;
            case "other":
                intent.putExtra("type", TABLE_ADDRESS);
                intent.putExtra("poi_data", selectedAddress);
                intent.putExtra("category", "other");
                break;
        }

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Fetches every address asynchronously. Success shows the content view and passes a non-null
     * body to parseData, while an error response or a failure shows the retry view. It also sets
     * the adapter's click listener on each call, so the adapter must exist before the first call.
     */
    private void findAddressData() {
        Call<List<Address>> findAddressesCall = addressApi.loadAddress();
        findAddressesCall.enqueue(new Callback<List<Address>>() {
            @Override
            public void onResponse(Call<List<Address>> call, Response<List<Address>> response) {
                if (response.isSuccessful()) {
                    stateView.showContent();
                    List<Address> addressList = response.body();
                    // A null body leaves the previous rows in place while the content view is
                    // shown.
                    if (addressList != null) {
                        parseData(addressList);
                    }
                } else {
                    stateView.showRetry();
                    try {
                        ErrorResponse.Companion.showMessage(AddressSettingsActivity.this, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Address>> call, Throwable t) {
                stateView.showRetry();
            }
        });

        adapter.setOnItemClickListener(new FavoriteAddressAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Address poiItem) {
                // Stores the tapped favorite first, because editAddress reads it from this field
                // rather than from an argument.
                selectedAddress = poiItem;
                editAddress("other");
            }

            @Override
            public void onShowMore(final View view, Address poiItem) {
                selectedAddress = poiItem;
                createPopupMenu(selectedAddress, view, "other");
            }
        });
    }

    /**
     * Resets the home, company and favorite rows to their empty state before scanning, so an
     * address removed on the server disappears instead of lingering. Matching compares each alias
     * exactly against the home and company strings, and a later match replaces an earlier one.
     * Example: aliases [H, gym, H], where H is the home string, leave the second H in the home row
     * and only gym in favPoiItems.
     */
    private void parseData(List<Address> poiItems) {
        final String home = getString(R.string.home);
        final String company = getString(R.string.company);
        favPoiItems.clear();
        homeAddress = null;
        companyAddress = null;
        homeTitle = null;
        companyTitle = null;
        homeMore.setVisibility(View.GONE);
        companyMore.setVisibility(View.GONE);
        homeAddressTv.setText(getString(R.string.set_home_address));
        companyAddressTv.setText(getString(R.string.set_company_address));
        for (Address poiItem : poiItems) {
            if (TextUtils.equals(poiItem.alias, home)) {
                homeAddress = poiItem;
                homeTitle = poiItem.alias;
                homeMore.setVisibility(View.VISIBLE);
                homeAddressTv.setText(poiItem.addr);
            } else if (TextUtils.equals(poiItem.alias, company)) {
                companyAddress = poiItem;
                companyTitle = poiItem.alias;
                companyMore.setVisibility(View.VISIBLE);
                companyAddressTv.setText(poiItem.addr);
            } else {
                favPoiItems.add(poiItem);
            }
        }
        // One full refresh, since entries may have moved, appeared or vanished at any position.
        adapter.notifyDataSetChanged();
    }

    /**
     * Launcher for the home and company rows. It puts every extra even when title and poiItem are
     * null for a slot that is not set.
     */
    private void startFindAddressActivity(String title, String type, String category, boolean update, Address poiItem, boolean editAddress) {
        Intent intent = new Intent(this, FindAddressActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("category", category);
        intent.putExtra("update", update);
        intent.putExtra("title", title);
        intent.putExtra("poi_data", poiItem);
        intent.putExtra("edit_address", editAddress);

        startActivityForResult(intent, REQUEST_CODE);
    }

    private void toastError() {
        Toast.makeText(AddressSettingsActivity.this, getString(R.string.network_no_response), Toast.LENGTH_LONG).show();
    }

    /**
     * Renames optimistically. The alias on the shared Address, which is also held in favPoiItems,
     * is changed before the request and restored to lastAlias on an error response or a failure,
     * so a rejected name does not stay on the object. On success the list is reloaded from the
     * server.
     */
    private void updateServerAddress(EditText edit, Address address) {
        final String lastAlias = address.alias;
        address.alias = edit.getText().toString();
        Call<Address> updateAddressCall = addressApi.updateAddress(address.id, address);
        updateAddressCall.enqueue(new Callback<Address>() {
            @Override
            public void onResponse(Call<Address> call, Response<Address> response) {
                if (response.isSuccessful()) {
                    findAddressData();
                } else {
                    try {
                        // Restored before the error body is read, so the alias reverts even if
                        // reading throws IOException.
                        address.alias = lastAlias;
                        ErrorResponse.Companion.showMessage(AddressSettingsActivity.this, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t) {
                address.alias = lastAlias;
                toastError();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code set by FindAddressActivity when an address was saved
        if (resultCode == 10008) {
            // Any launch that returns 10008 triggers a full reload; other result codes leave the
            // list as it is.
            findAddressData();
        }
    }

    @Override
    public void onClick(View view) {
        boolean update;
        Address poiItem;
        String type;
        String title;
        switch (view.getId()) {
            case R.id.company_more:
                createPopupMenu(companyAddress, view, "company");
                break;
            case R.id.company_address_content:
                title = companyTitle;
                poiItem = companyAddress;
                // The more icon is shown only when parseData found the address,
                // so its visibility doubles as "already set". The same flag is passed as both
                // update and edit_address.
                update = companyMore.getVisibility() == View.VISIBLE;
                type = "company";
                // Example: with no company address, update is false, so FindAddressActivity
                // receives false for update and edit_address, and null for title and poi_data.
                startFindAddressActivity(title, TABLE_HOME_COMPANY, type, update, poiItem, update);
                break;
            case R.id.home_address_content:
                title = homeTitle;
                poiItem = homeAddress;
                update = homeMore.getVisibility() == View.VISIBLE;
                type = "home";
                startFindAddressActivity(title, TABLE_HOME_COMPANY, type, update, poiItem, update);
                break;
            case R.id.home_more:
                createPopupMenu(homeAddress, view, "home");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the content draw under the status bar with a stable layout; the transparent status
        // bar color set below lets that content show through.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23. OR-ing it with the current
        // flags keeps the two flags set above.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(ImmersionBarUtils.getStatusBarTransparentColor());

        setContentView(R.layout.activity_address_settings);
        // Must be created before findAddressData, which uses it for the first request.
        addressApi = HomeApplication.Companion.from(this).createApi(AddressApi.class);

        HigToolbar higToolbar = findViewById(R.id.home_tool_bar);
        higToolbar.setupActivity(this, false, true);

        stateView = findViewById(R.id.state_view);

        RecyclerView recyclerView = findViewById(R.id.address_list);
        container = findViewById(R.id.container);

        RelativeLayout homeContent = findViewById(R.id.home_address_content);
        homeContent.setOnClickListener(this);

        RelativeLayout companyContent = findViewById(R.id.company_address_content);
        companyContent.setOnClickListener(this);

        homeAddressTv = findViewById(R.id.home_address);
        companyAddressTv = findViewById(R.id.company_address);

        homeMore = findViewById(R.id.home_more);
        homeMore.setOnClickListener(this);

        companyMore = findViewById(R.id.company_more);
        companyMore.setOnClickListener(this);

        // The adapter wraps favPoiItems itself, which is how parseData's in-place changes reach
        // the list.
        adapter = new FavoriteAddressAdapter(this, favPoiItems);
        recyclerView.setAdapter(adapter);

        // Runs only after every view field and the adapter are assigned, because its callbacks and
        // parseData use them. enqueue returns at once, so the inflate listener below is registered
        // before any result arrives.
        findAddressData();

        stateView.setOnInflateListener((layoutId, view) -> {
            switch (layoutId) {
                // retry layout
                case 1:
                    View retry = view.findViewById(R.id.errorRetry);
                    retry.setOnClickListener(v -> {
                        // With no network the tap does nothing and the retry layout stays on
                        // screen.
                        if (NetworkUtils.isAvailable(AddressSettingsActivity.this)) {
                            stateView.showLoading();
                            findAddressData();
                        }
                    });
                    break;
            }
        });

        findViewById(R.id.add_action).setOnClickListener(v -> {
            addNewAddress();
        });
    }
}
