/*
 * Lets the user pick a place on an AMap map and saves it as an Address through AddressApi. The
 * place can come from the device's current fix, from keyword POI search results, or from dragging
 * the map under a centred marker. Intent extras read in onCreate (category, edit flag, existing
 * address) decide the hints, the button label, the alias written and whether updateAddress or
 * saveAddress is called. Typing runs findResult, which starts up to two POI searches whose
 * responses merge in SearchResultAdapter. Choosing a place moves the marker and shows a bottom
 * address panel, and reverse geocoding via setLocationInfo fills the shared poiItem field that the
 * save reads.
 */
package com.iflytek.home.app.main.account.address;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.iflytek.home.app.HomeApplication;
import com.iflytek.home.app.R;
import com.iflytek.home.app.api.AddressApi;
import com.iflytek.home.app.model.Address;
import com.iflytek.home.app.model.ListItemModel;
import com.iflytek.home.app.utils.ErrorResponse;
import com.iflytek.home.app.utils.ImmersionBarUtils;
import com.iflytek.home.app.utils.KeyboardUtils;
import com.iflytek.home.app.utils.ScreenUtils;
import com.iflytek.home.app.widget.PermissionDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own location listener and click listener: the location client delivers fixes to
 * onLocationChanged, and the location card, clear button and back arrow all route to onClick.
 */
public class FindAddressActivity extends AppCompatActivity
    implements AMapLocationListener, View.OnClickListener {

  /**
   * Keys of the intent extras read in onCreate; HOME, COMPANY and OTHER are the values compared
   * against the CATEGORY extra.
   */
  public static final String CATEGORY = "category";
  public static final String HOME = "home";
  public static final String COMPANY = "company";
  public static final String OTHER = "other";
  public static final String POI_DATA = "poi_data";
  public static final String UPDATE = "update";
  public static final String TITLE = "title";
  public static final String TYPE = "type";
  public static final String START_FROM_MAIN = "start_from_main";
  public static final String EDIT_ADDRESS = "edit_address";
  /**
   * Passed to requestPermissions when the user confirms the rationale dialog.
   */
  private static final int LOCATION_REQUEST_CODE = 10007;
  /**
   * Set as the result just before finishing after a successful save or update.
   */
  private static final int SUCCESS_RESULT_CODE = 10008;

  private MapView mapView;
  /**
   * Last fix from the location client; it stays null until the first callback, and until then the
   * location card does nothing and findResult skips the nearby search.
   */
  private AMapLocation location;
  private AMapLocationClient locationClient;
  private TextView locationDesc;
  private EditText edtSearch;
  private CardView locationCardContent;
  private SearchResultAdapter adapter;
  private RecyclerView rvSearchResult;
  private NestedScrollView searchResultContainer;
  /**
   * Address that is eventually sent to the server. It is set from a tapped search result, from the
   * current fix or from reverse geocoding, and later steps mutate it in place.
   */
  private Address poiItem;
  /**
   * Address passed in under POI_DATA for editing; its id and alias are copied onto newly chosen
   * places.
   */
  private Address needUpdatePoiItem;
  private String category;
  /**
   * Alias of the edited address, shown in the panel and formatted into the update label for OTHER.
   */
  private String userAddressTitle;
  private boolean updateData;
  private boolean startFromMain;
  private boolean editAddress;
  /**
   * Bottom address panel currently attached to container, or null before the first showAddress;
   * each showAddress call replaces it.
   */
  private View view;
  private TextView addressTitle;
  private TextView addressDesc;
  private AddressApi addressApi;
  private RelativeLayout container;
  private TextView emptyText;
  private View toolbar;
  /**
   * Non-null only while the settings hint shown after a permanent denial is pending; onResume uses
   * it to detect a return with the permission granted.
   */
  private PermissionDialog permissionDialog = null;
  /**
   * Merges each POI search response into the adapter, then switches between the results list, the
   * empty-result text and the current-location card.
   */
  private AMapAPIHelper.SimpleSearchListener simpleSearchListener =
      new AMapAPIHelper.SimpleSearchListener() {
        @Override
        public void onPoiSearched(PoiResult poiResult, int code) {
          ArrayList<PoiItem> infos = poiResult.getPois();
          List<ListItemModel> items = makeListItemModels(infos);
          // Results of the nearby (bounded) search go behind the city-wide ones
          if (poiResult.getBound() == null || poiResult.getBound().getRange() == 0) {
            adapter.addAhead(poiResult.getQuery().getQueryString(), items);
          } else {
            adapter.addBehind(poiResult.getQuery().getQueryString(), items);
          }
          // Views update only once adapter.isReady() reports true; the empty text appears only
          // when nothing matched and the search box still holds text.
          if (adapter.isReady()) {
            adapter.notifyDataSetChanged();
            if (adapter.getItemCount() == 0 && !TextUtils.isEmpty(edtSearch.getText().toString())) {
              emptyText.setVisibility(View.VISIBLE);
              locationCardContent.setVisibility(View.GONE);
              searchResultContainer.setVisibility(View.GONE);
            } else {
              emptyText.setVisibility(View.GONE);
              adapter.notifyDataSetChanged();
              locationCardContent.setVisibility(View.GONE);
            }
          }
          AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
          showAnimation.setDuration(250);
          AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
          hideAnimation.setDuration(200);

          // With items, the list fades in over 250 ms and the card fades out; with none, the list
          // hides and the card fades back to full alpha.
          if (adapter.getItemCount() > 0) {
            searchResultContainer.setVisibility(View.VISIBLE);
            searchResultContainer.startAnimation(showAnimation);
            searchResultContainer.scrollTo(0, 0);
            if (locationCardContent.getAlpha() != 0f) {
              locationCardContent.animate().alpha(0).setDuration(200).start();
            }
          } else if (adapter.getItemCount() == 0) {
            searchResultContainer.setVisibility(View.INVISIBLE);
            searchResultContainer.startAnimation(hideAnimation);
            if (locationCardContent.getAlpha() != 1f) {
              locationCardContent.animate().alpha(1).setDuration(200).start();
            }
          }
        }
      };
  /**
   * Closes the keyboard on any map touch. On the finger-up event it waits 300 ms, takes the map
   * coordinate under the screen centre (where realSetLocation pins the marker) and reverse
   * geocodes it, so panning picks a new place.
   */
  private AMap.OnMapTouchListener onMapTouchListener =
      event -> {
        KeyboardUtils.closeKeyboard(edtSearch);
        mapView.postDelayed(
            () -> {
              if (event.getAction() == MotionEvent.ACTION_UP) {
                Point point =
                    new Point(
                        ScreenUtils.getWidth(FindAddressActivity.this) / 2,
                        ScreenUtils.getHeight(FindAddressActivity.this) / 2);
                LatLng latLng = mapView.getMap().getProjection().fromScreenLocation(point);
                setLocationInfo(latLng.latitude, latLng.longitude);
              }
            },
            300);
      };

  /**
   * Asks for a name for a new OTHER address. The current alias is only a hint, not prefilled text,
   * and the keyboard opens on the field after 200 ms.
   */
  private void createEditDialog() {
    View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_address, container, false);
    EditText edit = view.findViewById(R.id.edit_address);
    edit.setHint(poiItem.alias);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.address_name);
    builder.setView(view);
    builder.setPositiveButton(
        R.string.save_address,
        (dialog, which) -> {
          createPoiItem(edit);
        });
    builder.setNegativeButton(R.string.cancel, null);
    builder.show();
    edtSearch.postDelayed(() -> KeyboardUtils.openKeyboard(edit), 200);
  }

  /**
   * An empty entry leaves poiItem.alias unchanged; the save goes ahead either way.
   */
  private void createPoiItem(EditText text) {
    String alias = text.getText().toString();
    if (!TextUtils.isEmpty(alias)) {
      poiItem.alias = alias;
    }
    saveAddressData();
  }

  /**
   * For non-empty text, hides the map and panel and runs a city-wide POI search plus, when a fix
   * exists, a nearby search with radius 50000 around it, both reporting to simpleSearchListener.
   * Empty text resets to the location card instead.
   */
  private void findResult(CharSequence charSequence) {
    if (charSequence.length() > 0) {
      mapView.setVisibility(View.GONE);
      mapView.getMap().clear();
      hideView();
      String cityCode = AMapAPIHelper.getInstance().getCityCode();
      // Without a fix only the city-wide search runs, so the adapter receives a single response.
      if (location != null) {
        LatLonPoint near = new LatLonPoint(location.getLatitude(), location.getLongitude());
        AMapAPIHelper.getInstance()
            .searchPOI(
                FindAddressActivity.this,
                charSequence.toString(),
                near,
                50000,
                cityCode,
                simpleSearchListener);
      }
      AMapAPIHelper.getInstance()
          .searchPOI(FindAddressActivity.this, charSequence.toString(), cityCode, simpleSearchListener);
      findViewById(R.id.search_clear).setVisibility(View.VISIBLE);
    } else {
      emptyText.setVisibility(View.GONE);
      locationCardContent.setVisibility(View.VISIBLE);
      List<ListItemModel> items = new ArrayList<>();
      adapter.setListItemModels(items);
      adapter.notifyDataSetChanged();
      AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
      showAnimation.setDuration(250);
      AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
      hideAnimation.setDuration(200);
      searchResultContainer.setVisibility(View.INVISIBLE);
      searchResultContainer.startAnimation(hideAnimation);
      if (locationCardContent.getAlpha() != 1f) {
        locationCardContent.animate().alpha(1).setDuration(200).start();
      }
      findViewById(R.id.search_clear).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Slides the panel down by the screen height rather than removing it; the next showAddress
   * removes it.
   */
  private void hideView() {
    if (view != null) {
      view.animate().translationY(ScreenUtils.getHeight(this)).start();
    }
  }

  /**
   * Creates a high-accuracy client with a 2000 ms interval but does not start it; onResume calls
   * startLocation, and onLocationChanged stops it after the first non-null fix.
   */
  private void initMyLocation() {
    try {
      locationClient = new AMapLocationClient(getApplicationContext());
    } catch (Exception e) {
      // AMap location 10.x throws here until the privacy terms are agreed (updatePrivacyAgree)
      throw new IllegalStateException(e);
    }
    locationClient.setLocationListener(this);
    AMapLocationClientOption option = new AMapLocationClientOption();
    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    option.setInterval(2000);
    locationClient.setLocationOption(option);
  }

  /**
   * Turns each PoiItem into a row with its id, title, snippet as subtitle and a navigation icon.
   * The PoiItem itself goes in tag so item clicks can recover it; an empty input gives an empty
   * list.
   */
  private List<ListItemModel> makeListItemModels(List<PoiItem> infos) {
    List<ListItemModel> items = new ArrayList<>();
    for (PoiItem info : infos) {
      ListItemModel item = new ListItemModel();
      item.id = info.getPoiId();
      item.title = info.getTitle();
      item.subTitle = info.getSnippet();
      item.iconResId = R.drawable.ic_navigation_black_24dp;
      item.tag = info;
      items.add(item);
    }
    return items;
  }

  /**
   * Adds the marker pinned by pixels at the screen centre, so it stays fixed while the map pans
   * beneath it, which is the same point the map-touch listener reads back. It then zooms to level
   * 18, centres on the address and shows the panel with its alias and addr.
   */
  private void realSetLocation(Address poiItem) {
    LatLng latLng = new LatLng(poiItem.lat, poiItem.lng);
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(latLng);
    markerOptions.visible(true);
    markerOptions.icon(
        BitmapDescriptorFactory.fromBitmap(
            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_marker)));
    mapView
        .getMap()
        .addMarker(markerOptions)
        .setPositionByPixels(ScreenUtils.getWidth(this) / 2, ScreenUtils.getHeight(this) / 2);
    mapView.getMap().setOnMapTouchListener(onMapTouchListener);
    mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(18));
    mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(latLng));
    showAddress(poiItem.alias, poiItem.addr);
  }

  /**
   * Shows a fixed rationale message. Only the confirm button triggers the system request;
   * cancelling creates no location client, so no fix ever arrives.
   */
  private void requestDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.request_permission_title);
    builder.setMessage("请求打开定位权限，权限只用于获取当前的位置信息");
    builder.setPositiveButton(
        R.string.ensure,
        (dialog, which) -> {
          ActivityCompat.requestPermissions(
              this,
              new String[] {ACCESS_FINE_LOCATION},
              LOCATION_REQUEST_CODE);
        });
    builder.setNegativeButton(R.string.cancel, null);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Creates the location client at once when permission is already granted; otherwise it asks
   * through the rationale dialog first.
   */
  private void requestLocationPermission() {
    int checkLocationPermission = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
    if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
      requestDialog();
    } else {
      initMyLocation();
    }
  }

  /**
   * Only a new OTHER address asks for a name first; HOME, COMPANY and every edit save straight
   * away.
   */
  private void saveAddress() {
    if (category.equals(OTHER) && !editAddress) {
      createEditDialog();
    } else {
      saveAddressData();
    }
  }

  /**
   * HOME and COMPANY overwrite the alias with fixed localized names, while OTHER keeps its alias.
   * editAddress chooses updateAddress by poiItem.id or saveAddress. Success sets
   * SUCCESS_RESULT_CODE and finishes; an HTTP error shows the server's error body; a network
   * failure shows a toast. In both failure cases the activity stays open.
   */
  private void saveAddressData() {
    if (category.equals(HOME)) {
      poiItem.alias = getString(R.string.home);
    } else if (category.equals(COMPANY)) {
      poiItem.alias = getString(R.string.company);
    }
    Call<Address> call;
    if (editAddress) {
      call = addressApi.updateAddress(poiItem.id, poiItem);
      call.enqueue(
          new Callback<Address>() {
            @Override
            public void onResponse(Call<Address> call, Response<Address> response) {
              if (response.isSuccessful()) {
                setResult(SUCCESS_RESULT_CODE);
                finish();
              } else {
                // Reading the error body can throw IOException, which is only logged, so no
                // message is shown in that case.
                try {
                  ErrorResponse.Companion.showMessage(
                      FindAddressActivity.this, response.errorBody().string());
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t) {
              Toast.makeText(
                      FindAddressActivity.this, getString(R.string.network_no_response), Toast.LENGTH_LONG)
                  .show();
            }
          });
    } else {
      call = addressApi.saveAddress(poiItem);
      call.enqueue(
          new Callback<Address>() {
            @Override
            public void onResponse(Call<Address> call, Response<Address> response) {
              if (response.isSuccessful()) {
                setResult(SUCCESS_RESULT_CODE);
                finish();
              } else {
                try {
                  ErrorResponse.Companion.showMessage(
                      FindAddressActivity.this, response.errorBody().string());
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t) {
              Toast.makeText(
                      FindAddressActivity.this, getString(R.string.network_no_response), Toast.LENGTH_LONG)
                  .show();
            }
          });
    }
  }

  /**
   * Clears old markers and shows the map before placing the new marker.
   */
  private void setLocation(Address poiItem) {
    showLocationAddress();
    realSetLocation(poiItem);
  }

  /**
   * Reverse geocodes the point asynchronously; the callback updates poiItem and the panel, so
   * poiItem can change after the caller has returned.
   */
  private void setLocationInfo(double latitude, double longitude) {
    AMapAPIHelper.getInstance()
        .getLocationInfo(
            this,
            latitude,
            longitude,
            new GeocodeSearch.OnGeocodeSearchListener() {
              @Override
              public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // On a null result the edited address, if any, replaces poiItem entirely.
                if (regeocodeResult == null) {
                  if (needUpdatePoiItem != null) {
                    poiItem = needUpdatePoiItem;
                  }
                } else {
                  RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
                  LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
                  String alias;
                  // A new address is named after its township; an edited one keeps its existing
                  // alias.
                  alias = needUpdatePoiItem == null ? address.getTownship() : needUpdatePoiItem.alias;
                  // poiItem is built from the geocode only when none exists yet; an existing
                  // poiItem keeps its alias, and only its coordinates and, through updateInfoView,
                  // its addr change.
                  if (poiItem == null) {
                    poiItem =
                        new Address(
                            needUpdatePoiItem.id,
                            alias,
                            latLonPoint.getLatitude(),
                            latLonPoint.getLongitude(),
                            address.getFormatAddress(),
                            address.getProvince(),
                            address.getCity(),
                            address.getBuilding());
                  }
                  // Coordinates are overwritten with the queried point, so panning moves the saved
                  // position even when the alias stays the same.
                  poiItem.lat = latLonPoint.getLatitude();
                  poiItem.lng = latLonPoint.getLongitude();
                  // The panel title shows the township even when the alias was kept.
                  updateInfoView(address, address.getTownship());
                }
              }

              @Override
              public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {}
            });
  }

  /**
   * Applies only the transitions: a positive offset at zero elevation sets the window background
   * and toolbar_elevation, and an offset of 0 at non-zero elevation makes the toolbar transparent
   * and flat. For example, scrollY 12 raises it and scrolling back to 0 lowers it; other cases
   * change nothing.
   */
  private void setSearchBarElevation(int verticalOffset) {
    int minElevationAbove =
        getResources().getDimensionPixelOffset(R.dimen.toolbar_elevation);
    if (verticalOffset > 0 && toolbar.getElevation() == 0) {
      toolbar.setBackgroundColor(getResources().getColor(R.color.windowBackground));
      toolbar.setElevation(minElevationAbove);
    } else if (verticalOffset == 0 && toolbar.getElevation() != 0) {
      toolbar.setBackgroundColor(0);
      toolbar.setElevation(0);
    }
  }

  private void setupRecyclerView() {
    adapter = new SearchResultAdapter();
    rvSearchResult.setAdapter(adapter);
    adapter.setOnItemClickListener(
        new SearchResultAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(View view, int position) {
            KeyboardUtils.closeKeyboard(edtSearch);
            // tag holds the PoiItem stored by makeListItemModels.
            PoiItem poiItem =
                (PoiItem) ((ListItemModel) adapter.getListItemModels().get(position)).tag;
            // This constructor takes no id; an id is only copied in below when editing.
            FindAddressActivity.this.poiItem =
                new Address(
                    poiItem.getTitle(),
                    poiItem.getLatLonPoint().getLatitude(),
                    poiItem.getLatLonPoint().getLongitude(),
                    poiItem.getSnippet(),
                    poiItem.getProvinceName(),
                    poiItem.getCityName(),
                    "");
            // The panel is shown here with the POI title, before the edited address's alias and id
            // are copied in, so the saved alias can differ from the title on screen.
            setLocation(FindAddressActivity.this.poiItem);
            setSearchBarElevation(0);
            if (needUpdatePoiItem != null) {
              FindAddressActivity.this.poiItem.alias = needUpdatePoiItem.alias;
              FindAddressActivity.this.poiItem.id = needUpdatePoiItem.id;
            }
            // A POI without a snippet is reverse geocoded to fill its address.
            if (TextUtils.isEmpty(FindAddressActivity.this.poiItem.addr)) {
              setLocationInfo(FindAddressActivity.this.poiItem.lat, FindAddressActivity.this.poiItem.lng);
            }
          }
        });
    // Vertical scrolling is disabled in the list so the enclosing NestedScrollView scrolls
    // instead; its scrollY drives the toolbar elevation.
    LinearLayoutManager lm =
        new LinearLayoutManager(this) {
          @Override
          public boolean canScrollVertically() {
            return false;
          }
        };
    rvSearchResult.setLayoutManager(lm);
    searchResultContainer.setOnScrollChangeListener(
        (NestedScrollView.OnScrollChangeListener)
            (v, scrollX, scrollY, oldScrollX, oldScrollY) -> setSearchBarElevation(scrollY));
  }

  /**
   * Each text change passes the keyword to the adapter and reruns findResult, so every keystroke
   * starts new searches.
   */
  private void setupSearch() {
    edtSearch.addTextChangedListener(
        new TextWatcher() {

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.updateKeyword(s.toString());
            findResult(s);
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });
  }

  /**
   * Replaces any previous panel and picks the button label. Outside edit mode, HOME gets
   * set_home_address, OTHER gets setting_address, and any other category gets set_company_address.
   * In edit mode HOME and COMPANY get their edit texts, and OTHER gets update_address_text with
   * userAddressTitle.
   */
  private void showAddress(String title, String address) {
    if (view != null) {
      container.removeView(view);
    }
    view = LayoutInflater.from(this).inflate(R.layout.layout_address, container, false);
    addressTitle = view.findViewById(R.id.address);
    addressTitle.setText(title);
    addressDesc = view.findViewById(R.id.address_desc);
    addressDesc.setText(address);
    TextView setAddressView = view.findViewById(R.id.set_address);
    String stringText;
    stringText = getString(category.equals(HOME) ? R.string.set_home_address : R.string.set_company_address);
    if (category.equals(OTHER)) {
      stringText = getString(R.string.setting_address);
    }
    if (editAddress) {
      switch (category) {
        case HOME:
          stringText = getString(R.string.set_home_address_text);
          break;
        case COMPANY:
          stringText = getString(R.string.set_company_address_text);
          break;
        case OTHER:
          stringText = getString(R.string.update_address_text, userAddressTitle);
          break;
      }
    }
    setAddressView.setText(stringText);
    setAddressView.setOnClickListener(
        view -> {
          saveAddress();
        });
    container.addView(view);

    // One-shot layout listener: once the panel's height is known, it starts that far below its
    // place and slides up, then removes itself so later layouts do not replay the slide.
    view.getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                view.setTranslationY(view.getHeight());
                view.animate().translationY(0).start();
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
            });
  }

  /**
   * In edit mode, shows the existing address at once and reverse geocodes it; otherwise it opens
   * the keyboard after 200 ms to invite a search.
   */
  private void showCurrentLocation(boolean editAddress) {
    if (editAddress) {
      locationCardContent.setVisibility(View.GONE);
      userAddressTitle = needUpdatePoiItem.alias;
      showAddress(userAddressTitle, needUpdatePoiItem.addr);
      setLocation(needUpdatePoiItem);
      // poiItem is still null at this point, so the geocode callback builds it with
      // needUpdatePoiItem's id and alias.
      setLocationInfo(needUpdatePoiItem.lat, needUpdatePoiItem.lng);
    } else {
      edtSearch.postDelayed(() -> KeyboardUtils.openKeyboard(edtSearch), 200);
    }
  }

  /**
   * Removes all markers, hides the results list and shows the map.
   */
  private void showLocationAddress() {
    mapView.getMap().clear();
    AlphaAnimation animation = new AlphaAnimation(0, 1);
    searchResultContainer.setVisibility(View.GONE);
    searchResultContainer.startAnimation(animation);
    mapView.setVisibility(View.VISIBLE);
  }

  /**
   * Shown when the permission is denied and no rationale may be shown; the field is kept so
   * onResume can dismiss the dialog.
   */
  private void showPermissionDialog() {
    permissionDialog = new PermissionDialog();
    Bundle bundle = new Bundle();
    bundle.putString("message", getString(R.string.location_permission_tips));
    permissionDialog.setArguments(bundle);
    permissionDialog.show(getSupportFragmentManager(), "permission");
  }

  /**
   * The poiItem addr is written only when the panel's text views exist. The layout listener puts
   * the panel back in place at the next layout and then removes itself.
   */
  private void updateInfoView(RegeocodeAddress address, String title) {
    if (addressTitle != null && addressDesc != null) {
      addressTitle.setText(title);
      addressDesc.setText(address.getFormatAddress());
      poiItem.addr = address.getFormatAddress();
    }
    if (view != null) {
      view.getViewTreeObserver()
          .addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  view.setTranslationY(0);
                  view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
              });
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.location_card_content:
        // The card does nothing until a fix has arrived.
        if (location != null) {
          KeyboardUtils.closeKeyboard(edtSearch);
          locationCardContent.setVisibility(View.GONE);
          // An existing poiItem is reused, so after a search result was chosen the card shows that
          // place rather than the fix.
          if (poiItem == null) {
            poiItem =
                new Address(
                    location.getAddress(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getDescription(),
                    location.getProvince(),
                    location.getCity(),
                    location.getBuildingId());
          }
          showLocationAddress();
          realSetLocation(poiItem);
          if (TextUtils.isEmpty(poiItem.addr)) {
            // Only coordinates from the fix are geocoded, even if the reused poiItem came from
            // elsewhere.
            setLocationInfo(location.getLatitude(), location.getLongitude());
          }
        }
        break;
      case R.id.search_clear:
        {
          emptyText.setVisibility(View.GONE);
          searchResultContainer.setVisibility(View.VISIBLE);
          locationCardContent.setVisibility(View.VISIBLE);
          // setText also fires the text watcher, so findResult's empty branch resets the list and
          // the card.
          edtSearch.setText("");
          mapView.getMap().clear();
          mapView.setVisibility(View.GONE);
          hideView();
          locationCardContent.setVisibility(View.VISIBLE);
          if (searchResultContainer.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(200);
            searchResultContainer.setVisibility(View.GONE);
            searchResultContainer.startAnimation(animation);
            setSearchBarElevation(0);
          }
          break;
        }
      case R.id.iv_search_arrow:
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Binds views, forwards onCreate to the MapView and reads the intent extras. It then resolves
   * permission, shows the edited address or opens the keyboard, and wires the search box and
   * result list.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ImmersionBarUtils.setLightStatusBar(getWindow());
    setContentView(R.layout.activity_find_address);
    addressApi = HomeApplication.Companion.from(this).createApi(AddressApi.class);
    container = findViewById(R.id.container);
    searchResultContainer = findViewById(R.id.search_result_container);
    mapView = findViewById(R.id.map_view);
    locationDesc = findViewById(R.id.location_desc);
    edtSearch = findViewById(R.id.et_keyword);
    locationCardContent = findViewById(R.id.location_card_content);
    rvSearchResult = findViewById(R.id.search_result);
    toolbar = findViewById(R.id.toolbar);
    emptyText = findViewById(R.id.empty_result_text);
    findViewById(R.id.location_card_content).setOnClickListener(this);
    ((ImageView) findViewById(R.id.search_clear)).setOnClickListener(this);
    ((ImageView) findViewById(R.id.iv_search_arrow)).setOnClickListener(this);

    // MapView needs its lifecycle forwarded; the onResume, onPause, onDestroy and
    // onSaveInstanceState overrides below do the rest.
    mapView.onCreate(savedInstanceState);
    category = getIntent().getStringExtra(CATEGORY);
    updateData = getIntent().getBooleanExtra(UPDATE, false);
    needUpdatePoiItem = getIntent().getParcelableExtra(POI_DATA);
    editAddress = getIntent().getBooleanExtra(EDIT_ADDRESS, false);
    startFromMain = getIntent().getBooleanExtra(START_FROM_MAIN, false);

    // TextUtils.equals tolerates a missing category; OTHER keeps the layout's default hint.
    if (TextUtils.equals(category, HOME)) {
      edtSearch.setHint(R.string.input_home_address_hint);
    } else if (TextUtils.equals(category, COMPANY)) {
      edtSearch.setHint(R.string.input_company_address_hint);
    }
    requestLocationPermission();
    showCurrentLocation(editAddress);
    setupSearch();
    setupRecyclerView();

    // Top inset goes to the toolbar, bottom inset becomes the result list's margin
    ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
      // For example, a top inset of 24 and a bottom inset of 48 give the toolbar top 24 with
      // bottom 0 and the list a bottom margin of 48; the returned insets keep only the sides.
      int bottom = insets.getSystemWindowInsetBottom();
      int top = insets.getSystemWindowInsetTop();
      int left = insets.getSystemWindowInsetLeft();
      int right = insets.getSystemWindowInsetRight();
      WindowInsetsCompat consumeInsets = new WindowInsetsCompat(insets).replaceSystemWindowInsets(left, top, right, 0);
      ViewCompat.dispatchApplyWindowInsets(toolbar, consumeInsets);
      ((RelativeLayout.LayoutParams) searchResultContainer.getLayoutParams()).bottomMargin = bottom;
      return insets.replaceSystemWindowInsets(left, 0, right, 0);
    });
  }

  /**
   * Releases the map and, when one was created, the location client.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
    if (locationClient != null) {
      locationClient.onDestroy();
    }
  }

  /**
   * Keeps the first non-null fix, shows its address on the card and stops updates, so location
   * holds that single fix until onResume restarts the client.
   */
  @Override
  public void onLocationChanged(AMapLocation aMapLocation) {
    if (aMapLocation != null) {
      location = aMapLocation;
      locationDesc.setText(location.getAddress());
      locationClient.stopLocation();
    }
  }

  /**
   * The toolbar's home item acts as back.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Stops location updates while the activity is paused; onResume starts them again.
   */
  @Override
  protected void onPause() {
    super.onPause();
    mapView.onPause();
    if (locationClient != null) {
      locationClient.stopLocation();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only ACCESS_FINE_LOCATION is requested, so grantResults[0] is its result, and a grant
    // creates the location client.
    for (String permission : permissions) {
      if (permission.equals(ACCESS_FINE_LOCATION)) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          initMyLocation();
        }
      }
    }

    // When the system will no longer show a rationale, as after "don't ask again", the settings
    // hint dialog is shown instead.
    if (grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_DENIED
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean should = ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION);
      if (!should) {
        showPermissionDialog();
      }
    }
  }

  /**
   * If the user returns with the permission granted while the hint dialog is pending, the dialog
   * is dismissed and the client created. Whenever a client exists, location updates restart on
   * every resume.
   */
  @Override
  protected void onResume() {
    super.onResume();
    mapView.onResume();
    int checkPermission = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
    if (checkPermission == PackageManager.PERMISSION_GRANTED && permissionDialog != null) {
      permissionDialog.dismissAllowingStateLoss();
      permissionDialog = null;
      initMyLocation();
    }
    if (locationClient != null) {
      locationClient.startLocation();
    }
  }

  /**
   * Forwards saved state to the MapView, whose onCreate receives it back.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }
}
